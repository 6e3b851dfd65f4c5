/*
 * Drives LoginActivity from a cold start against the replacement server. A good login fills DataSp
 * and Global.KEY; the remember and auto-login boxes decide what the next start does; local checks
 * refuse bad input before any request; and server refusals show a dialog. The help links dial the
 * service number, and a different user's login wipes the first user's data but keeps the regions.
 * Each new AppDriver stands for a fresh start on the same stored preferences and database, so what
 * one phase writes is what the next phase reads.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.db.BaseDao;
import com.dalmenia.logistics.db.SearchHistoryDao;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import replacement.Account;
import replacement.Endpoint;

/** J2 log in and J1's auto-login, from the launcher against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private static final String PHONE = "13800000001";
    private static final String PWD = "pass123";

    /**
     * The application context that DataSp and the DAOs read and write through.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        app.server.addAccount(PHONE, PWD);
    }

    /**
     * Starts from the launcher and allows up to 20 seconds to reach the login screen.
     */
    private LoginActivity loginScreen() {
        app.start();
        return app.waitForScreen(LoginActivity.class, 20000);
    }

    /**
     * Types both fields and taps 登录 without waiting for an answer, so each caller waits on its
     * own.
     */
    private void enter(String name, String pwd) {
        Taps.type(app, R.id.login_id_edit, name);
        Taps.type(app, R.id.login_pwd_edit, pwd);
        app.click("登录");
    }

    @Test
    public void logInSavesSettingsAndOpensHome() {
        loginScreen();
        enter(PHONE, PWD);
        app.waitForScreen(MainActivity.class, 10000);

        Account account = app.server.account(PHONE);
        DataSp sp = DataSp.getInstance();
        assertEquals(PHONE, sp.getLoginName());
        assertEquals(PWD, sp.getLoginPwd());
        assertEquals(account.intUserID, sp.getUserId());
        assertEquals("010-00000000", sp.getTel());
        assertEquals(0, sp.getDiffDay()); // a new account is unpaid
        // The session key the server issued at this login.
        assertEquals(account.key, Global.KEY);
        // the profile (cmd 110) is fetched after home opens
        assertTrue(app.waitFor(() -> PHONE.equals(DataSp.getInstance().getCharLoginName()), 10000));
    }

    @Test
    public void withRememberAndAutoLoginTheNextStartLogsInByItself() {
        app.logIn(PHONE, PWD); // both boxes are ticked on a fresh install
        String firstKey = Global.KEY;

        app = new AppDriver();
        app.start();
        app.waitForScreen(MainActivity.class, 20000);
        // "104" requests count logins: the explicit one plus the one the second start made by
        // itself. Without auto-login the count would stay at 1.
        assertEquals(2, app.server.received(Endpoint.EPH, "104").size());
        // Each login gets a new key, so the second start's key is new and matches the server's
        // current one.
        assertFalse(firstKey.equals(Global.KEY));
        assertEquals(app.server.account(PHONE).key, Global.KEY);
    }

    @Test
    public void withoutRememberTheNextStartAsksAgain() {
        LoginActivity login = loginScreen();
        CheckBox remember = login.findViewById(R.id.remember_cbx);
        CheckBox auto = login.findViewById(R.id.autologin_cbx);
        remember.setChecked(false);
        assertFalse(auto.isChecked()); // no auto-login without remember
        enter(PHONE, PWD);
        app.waitForScreen(MainActivity.class, 10000);

        app = new AppDriver();
        login = loginScreen();
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.login_id_edit)).getText().toString());
        // With remember off, the name is kept but the password field comes back empty.
        assertEquals("", ((EditText) login.findViewById(R.id.login_pwd_edit)).getText().toString());
    }

    @Test
    public void refusals() {
        loginScreen();
        // The password length rule is 6 to 20 characters; "12345" (5) and the 21-character input
        // are both refused.
        enter("", PWD);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        enter(PHONE, "12345");
        assertEquals("密码为6-20位字符", ShadowToast.getTextOfLatestToast());
        enter(PHONE, "123456789012345678901");
        assertEquals("密码为6-20位字符", ShadowToast.getTextOfLatestToast());
        // None of the locally refused attempts reached the server.
        assertEquals(0, app.server.received(Endpoint.EPH, "104").size());

        // "wrong12" has 7 characters, so it passes the local check and the server answers with a
        // refusal dialog.
        enter(PHONE, "wrong12");
        assertTrue(app.waitFor(() -> AppDriver.shown("用户名或密码错误") != null, 10000));
        app.click("关闭");
        enter("13800000009", PWD);
        assertTrue(app.waitFor(() -> AppDriver.shown("该用户不存在") != null, 10000));
        app.click("关闭");
        // After both refusals the app stays on the login screen.
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test
    public void helpAndForgotPasswordDialTheServiceNumber() {
        loginScreen();
        // The forgot-password link opens a dialog whose 拨打电话 button starts ACTION_DIAL.
        app.current().findViewById(R.id.findpwd_tv).performClick();
        assertNotNull(AppDriver.shown("忘记密码，请拨打电话010-00000000找回密码"));
        AppDriver.shown("拨打电话").performClick();
        assertDialed("tel:010-00000000");

        AppDriver.shown("客服电话").performClick();
        assertDialed("tel:010-00000000");
    }

    private void assertDialed(String uri) {
        // getNextStartedActivity consumes the recorded intent, so successive calls check the dials
        // in order; it returns null if nothing was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(uri, intent.getDataString());
    }

    @Test
    public void anotherUsersLoginClearsTheFirstUsersDataButKeepsTheRegions() {
        app.server.addAccount("13800000002", "other22");
        loginScreen();
        ((CheckBox) app.current().findViewById(R.id.autologin_cbx)).setChecked(false);
        enter(PHONE, PWD);
        app.waitForScreen(MainActivity.class, 10000);
        // the profile (cmd 110) names the user the next login compares with
        assertTrue(app.waitFor(() -> PHONE.equals(DataSp.getInstance().getCharLoginName()), 10000));
        // the first user's truck and search history
        DataSp sp = DataSp.getInstance();
        // Saves a truck and a search history row belonging to the first user.
        sp.setHasCar(true);
        sp.setCarNo("京A12345");
        sp.save(ctx);
        new SearchHistoryDao(ctx).insert("", "", "", "北京", "上海", "", "1");

        app = new AppDriver();
        loginScreen();
        enter("13800000002", "other22");
        app.waitForScreen(MainActivity.class, 10000);

        sp = DataSp.getInstance();
        // Reloads from the preferences file, so the checks see what was stored and not just what
        // is held in memory.
        sp.load(ctx);
        assertEquals("13800000002", sp.getLoginName());
        assertFalse(sp.isHasCar());
        assertEquals("", sp.getCarNo());
        assertEquals(0, new SearchHistoryDao(ctx).findSearch().size());
        // The region table still answers "-1" with 全国, so clearing the user's data left the
        // regions in place.
        assertEquals("全国", new BaseDao(ctx).GetCity("-1").get(0).getCityName());
    }
}
