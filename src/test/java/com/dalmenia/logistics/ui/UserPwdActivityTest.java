/*
 * Drives the change-password screen end to end through AppDriver. setUp resets the server, logs in
 * with the old password and opens the screen through the More tab. openPasswordScreen and save are
 * public and static so other test classes, such as LoadKeyTaskTest, can reach the same screen and
 * submit it the same way. One test saves a new password and checks, after a fresh start, that only
 * the new one logs in. The other checks that local refusals send nothing and that a wrong old
 * password leaves the server's stored password as it was.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Endpoint;

/** J20 change password: More row 修改密码, cmd 102. */
@RunWith(RobolectricTestRunner.class)
public class UserPwdActivityTest {
    /**
     * Used both for the login and for looking up the server's account, so the two must stay the
     * same number.
     */
    private static final String PHONE = "13800000001";

    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        app.logIn(PHONE, "old123");
        openPasswordScreen(app);
    }

    /** From home: the More tab, then its 修改密码 row. */
    public static UserPwdActivity openPasswordScreen(AppDriver app) {
        Taps.moreTab(app);
        Taps.tapRow(app, "修改密码");
        // Waits up to 5000 ms and hands back the screen, so callers that need the activity don't
        // have to look for it again.
        return app.waitForScreen(UserPwdActivity.class, 5000);
    }

    /** Fills the three boxes and taps 保存. */
    public static void save(AppDriver app, String oldPwd, String newPwd, String confirm) {
        Taps.type(app, R.id.old_pwd_edit, oldPwd);
        Taps.type(app, R.id.new_pwd_edit, newPwd);
        Taps.type(app, R.id.confirm_pwd_edit, confirm);
        // Only taps the button; checking the outcome is left to the caller, since local refusals
        // toast at once while server answers arrive later and must be waited for.
        app.click("保存");
    }

    private void logInWith(String pwd) {
        Taps.type(app, R.id.login_id_edit, PHONE);
        Taps.type(app, R.id.login_pwd_edit, pwd);
        app.click("登录");
    }

    @Test
    public void theNewPasswordLogsInAndTheOldOneNoLonger() {
        save(app, "old123", "new456", "new456");
        assertTrue(app.waitFor(() -> "密码修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));

        app = new AppDriver(); // the next start asks for the password again
        app.start();
        app.waitForScreen(LoginActivity.class, 20000);
        logInWith("old123");
        // The wrong-password refusal stays on screen until it is closed with 关闭, which must happen
        // before the boxes are filled for the second try.
        assertTrue(app.waitFor(() -> AppDriver.shown("用户名或密码错误") != null, 10000));
        app.click("关闭");
        logInWith("new456");
        app.waitForScreen(MainActivity.class, 10000);
    }

    @Test
    public void refusals() {
        save(app, "old123", "abcdefghij0123456789x", "abcdefghij0123456789x"); // 21 characters
        // One character over the 20 the message names, so the screen refuses it before any
        // request.
        assertEquals("密码为6-20位的数字、字母及特殊符号的组合", ShadowToast.getTextOfLatestToast());
        save(app, "old123", "new456", "new457");
        // Checked without waiting because both refusals toast straight away, on the main thread.
        assertEquals("确认密码不正确", ShadowToast.getTextOfLatestToast());
        // Proves the two refusals above never reached the server as cmd 102.
        assertEquals(0, app.server.received(Endpoint.EPH, "102").size());

        save(app, "bad123", "new456", "new456");
        // A wrong old password does reach the server, so the toast is waited for rather than read
        // at once.
        assertTrue(app.waitFor(() -> "原密码错误".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The refused change leaves the server's stored password untouched.
        assertEquals("old123", app.server.account(PHONE).charPwd);
    }
}
