/*
 * Tests registration started from the login screen, against the fake server. setUp resets the
 * server, starts the app, waits for LoginActivity and opens RegisterActivity, so every test starts
 * on an empty form. fillForm enters the required fields through the Taps helpers: keypads for
 * phone and ID, text boxes, and the region picker. The tests then check a successful register
 * returning to login with the phone filled in, the server's refusal of a known phone, the picker's
 * rules on how deep the place must go, and a password length check that sends no cmd 106 request.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Account;
import replacement.Endpoint;

/** J5 register, from the login screen: keypads, the region picker over tb_city, cmd 106. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * PHONE is the number being registered; the other numbers in the test are the contact phone
     * and the recommender.
     */
    private static final String PHONE = "13900000001";

    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // The server is reset before start, so the app's first requests meet an empty server.
        app.start();
        app.waitForScreen(LoginActivity.class, 20000);
        app.click("新用户注册");
        app.waitForScreen(RegisterActivity.class, 5000);
    }

    /** The region picker from the register form: taps the names, then 完成. */
    private void pickPlace(String... names) {
        Taps.tap(app, R.id.reg_place_btn);
        // Each name goes one level deeper in CommCityActivity: province, then city, then district.
        app.waitForScreen(CommCityActivity.class, 5000);
        for (String name : names) {
            Taps.tapRow(app, name);
        }
        app.click("完成");
        // The picker returns to the form even when its choice is refused; a toast and an empty
        // place button show the refusal.
        app.waitForScreen(RegisterActivity.class, 5000);
    }

    private String place() {
        return ((Button) app.current().findViewById(R.id.reg_place_btn)).getText().toString();
    }

    /** The fields the form requires, as a person fills them. */
    private void fillForm(String pwd) {
        Taps.tap(app, R.id.reg_id_btn);
        Taps.keypad(app, PHONE);
        Taps.type(app, R.id.reg_pwd_edit, pwd);
        Taps.type(app, R.id.reg_repwd_edit, pwd);
        Taps.type(app, R.id.reg_contact_edit, "张三");
        pickPlace("河北", "石家庄");
        Taps.tap(app, R.id.reg_question_btn);
        // The ID number typed after reg_question_btn is stored on the server as charQuestion.
        Taps.keypad(app, "11010519491231002X");
    }

    @Test
    public void registersANewPhoneWithAPlaceFromThePicker() {
        fillForm("abc123");
        assertEquals("河北 石家庄", place());
        Taps.tap(app, R.id.reg_contacttel_btn);
        Taps.keypad(app, "13900000002");
        Taps.tap(app, R.id.recomphone_btn);
        Taps.keypad(app, "13900000003");
        // Tapping the agreement text opens its dialog, which is closed again before 注册 is tapped.
        app.click("同意物流中国产品服务协议");
        assertNotNull(AppDriver.shown("物流中国产品服务协议")); // the agreement dialog
        app.click("关闭");

        app.click("注册");
        // On success the app returns to LoginActivity with the new phone already in login_id_edit.
        LoginActivity login = app.waitForScreen(LoginActivity.class, 10000);
        assertEquals("注册成功，请登录", ShadowToast.getTextOfLatestToast());
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.login_id_edit)).getText().toString());
        Account account = app.server.account(PHONE);
        assertNotNull(account);
        assertEquals("abc123", account.charPwd);
        // All stored fields are joined with | so they can be compared in one assert; the picked
        // place is split into charProv and charCity.
        assertEquals("河北|石家庄|张三|13900000002|11010519491231002X|13900000003",
                String.join("|", account.charProv, account.charCity, account.charName,
                        account.charMobile, account.charQuestion, account.recommendUser));
    }

    @Test
    public void aSecondRegistrationOfThePhoneIsRefusedWithTheServersMessage() {
        // The phone already exists with password first1. The unchanged password afterwards shows
        // that the refused registration stored nothing.
        app.server.addAccount(PHONE, "first1");
        fillForm("abc123");
        app.click("注册");
        assertTrue(app.waitFor(() -> "该手机号已注册".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(app.current() instanceof RegisterActivity);
        assertEquals("first1", app.server.account(PHONE).charPwd);
    }

    @Test
    public void thePlaceIsACityOrDistrictNeverTheWholeCountryOrAProvince() {
        // 全国 alone and a province alone are each refused, leaving the place empty; a district
        // below the city is accepted and shown with spaces.
        pickPlace("全国");
        assertEquals("注册地不能为全国", ShadowToast.getTextOfLatestToast());
        assertEquals("", place());
        pickPlace("河北");
        assertEquals("注册地至少选择到市级", ShadowToast.getTextOfLatestToast());
        assertEquals("", place());
        pickPlace("河北", "石家庄", "正定");
        assertEquals("河北 石家庄 正定", place());
    }

    @Test
    public void aPasswordLongerThanLoginAcceptsIsRefused() {
        // 21 characters is one more than the 20 the toast allows. The form refuses it before
        // sending, so the server receives no cmd 106 request.
        fillForm("abcdefghij0123456789x"); // 21 characters
        app.click("注册");
        assertEquals("密码为6-20位的数字、字母及特殊符号的组合", ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.server.received(Endpoint.EPH, "106").size());
    }
}
