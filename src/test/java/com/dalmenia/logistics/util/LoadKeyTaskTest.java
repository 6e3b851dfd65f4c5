/*
 * Tests key renewal (cmd 199) through the password screen, using UserPwdActivityTest's helpers to
 * log in and open it. saveWithStaleKey expires the key on the server, saves once and waits until
 * Global.KEY changes and matches the server's new key. One test checks that the stale call is
 * dropped with no toast and no change, and that a second save with the renewed key goes through.
 * The other checks that after a password change the renewal goes out with an empty charPwd, is
 * refused, and ends the app with exit status 0.
 */
package com.dalmenia.logistics.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.ui.SettingActivityTest.ExitGuard;
import com.dalmenia.logistics.ui.UserPwdActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Endpoint;

/**
 * J3 key refresh: a keyed call answered "-2" runs LoadKeyTask (cmd 199); the call after it goes
 * through with the new key, and a refused renewal ends the app. Driven from the password screen
 * (cmd 102 needs a key).
 */
@RunWith(RobolectricTestRunner.class)
public class LoadKeyTaskTest {
    private static final String PHONE = "13800000001";

    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        app.logIn(PHONE, "old123");
        UserPwdActivityTest.openPasswordScreen(app);
    }

    /** Expires the key on the server, saves once (answered -2) and waits for the renewed key. */
    private void saveWithStaleKey(String oldPwd, String newPwd) {
        app.server.expireKey(PHONE);
        // Captured before saving, so the wait can tell when renewal has replaced the key.
        String stale = Global.KEY;
        UserPwdActivityTest.save(app, oldPwd, newPwd, newPwd);
        assertTrue(app.waitFor(() -> !stale.equals(Global.KEY), 10000));
        // The renewed key must equal the one the server now holds for the account.
        assertEquals(app.server.account(PHONE).key, Global.KEY);
    }

    @Test
    public void aStaleKeyIsRenewedAndTheNextCallGoesThrough() {
        // Cleared so the null check below covers only toasts raised by this save.
        ShadowToast.reset();
        saveWithStaleKey("old123", "new456");
        assertNull(ShadowToast.getTextOfLatestToast()); // the stale call itself is dropped
        // The stale save was not repeated after renewal, so the password is still the old one.
        assertEquals("old123", app.server.account(PHONE).charPwd);

        // The boxes still hold the earlier values, so tapping 保存 again resends the same change,
        // now with the renewed key.
        app.click("保存");
        assertTrue(app.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertEquals("new456", app.server.account(PHONE).charPwd);
    }

    @Test
    public void afterAPasswordChangeTheRenewalIsRefusedAndTheAppEnds() {
        UserPwdActivityTest.save(app, "old123", "new456", "new456");
        assertTrue(app.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        // The change cleared the stored password, which getkey sends.
        app.server.expireKey(PHONE);
        assertEquals(Integer.valueOf(0),
                ExitGuard.exitOf(app, () -> UserPwdActivityTest.save(app, "new456", "new789", "new789")));
        // The first renewal request after the change carried an empty charPwd.
        assertEquals("", app.server.received(Endpoint.EPH, "199").get(0).getString("charPwd"));
        // The change to new789 never took effect, so the server keeps new456.
        assertEquals("new456", app.server.account(PHONE).charPwd);
    }
}
