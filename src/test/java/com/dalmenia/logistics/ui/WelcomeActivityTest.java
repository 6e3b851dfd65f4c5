/*
 * Drives the start from the launcher through WelcomeActivity. It checks the version label,
 * settling on the login screen after the server-address check, and a second start after no address
 * answered. It also covers the update check (cmd 160) that runs when an account is stored.
 * storedAccount writes a login name into DataSp's settings file and reloads DataSp, so it must run
 * before app.start() for the start to see a stored account.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.UpgradeActivity;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.Endpoint;
import replacement.FreightServer;
import replacement.KeyRule;
import replacement.Reply;

/** J1: the start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    @Test
    public void freshInstallShowsVersionThenSettlesOnLogin() {
        WelcomeActivity welcome = (WelcomeActivity) app.start();
        TextView version = welcome.findViewById(R.id.version_tv);
        assertTrue(version.getText().toString().contains(Global.VERSION_NAME));
        app.waitForScreen(LoginActivity.class, 20000);
        // After a good start, Global.API_URL holds the first address of eph_urls_test.
        assertEquals(Global.API_URL, RuntimeEnvironment.getApplication().getResources()
                .getStringArray(R.array.eph_urls_test)[0]);
    }

    @Test
    public void startsAgainAfterNoAddressAnswered() {
        FreightServer.stop();
        // The first start gives up with the server down; the second, with it running again, must
        // still reach login.
        app.start(); // every address check fails
        FreightServer.start();
        app.start(); // the user opens the app again
        app.waitForScreen(LoginActivity.class, 20000);
    }

    private static void storedAccount() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(DataSp.SETTING_FILE, Context.MODE_PRIVATE).edit()
                .putString("charLoginName", "13800000001").commit();
        DataSp.getInstance().load(ctx);
    }

    /** An update offer that lacks its data goes on to the login screen. */
    @Test
    public void aMalformedUpdateAnswerGoesOnToLogin() {
        storedAccount();
        // The update answer carries only a message and no data; the start must not stall on it but
        // go on to login.
        app.server.on(Endpoint.EPH, "160", KeyRule.IF_SENT, req -> Reply.ok("发现新版本")); // no data
        app.start();
        app.waitForScreen(LoginActivity.class, 20000);
    }

    @Test
    public void storedAccountWithNewerVersionOpensUpdateDialog() {
        storedAccount();
        // The server offers a newer version with this message, which the update dialog shows as
        // its content.
        app.server.offerVersion("2084", "发现新版本");

        app.start();
        UpgradeActivity dialog = app.waitForScreen(UpgradeActivity.class, 20000);
        assertEquals("发现新版本", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
    }
}
