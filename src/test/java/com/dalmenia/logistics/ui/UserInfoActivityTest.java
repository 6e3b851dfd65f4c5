/*
 * Checks the 个人信息 screen reached from More and its editor, UserEditActivity. The first test seeds
 * two postings, reads the shown profile, edits contact details, confirms the server's account
 * holds them, and sees the info screen refresh on return. The second clears the stored profile
 * flag and makes every EPH 110 query fail, yet a save still goes through. The third walks the
 * editor's checks in order and shows no EPH 111 request is sent while any fails.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.PublishActivityTest.LOGIN;
import static com.dalmenia.logistics.ui.PublishActivityTest.openTab;
import static com.dalmenia.logistics.ui.PublishActivityTest.registered;
import static com.dalmenia.logistics.ui.PublishActivityTest.tap;
import static com.dalmenia.logistics.ui.PublishActivityTest.text;
import static com.dalmenia.logistics.ui.PublishActivityTest.toasted;
import static com.dalmenia.logistics.ui.PublishActivityTest.keys;
import static com.dalmenia.logistics.ui.PublishActivityTest.retype;
import static com.dalmenia.logistics.ui.UserRzActivityTest.badge;
import static com.dalmenia.logistics.ui.UserRzActivityTest.openAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import replacement.Account;
import replacement.Endpoint;
import replacement.PostingsArea;
import replacement.Reply;

/** J18: 个人信息 shows the account; UserEditActivity saves the contact details. */
@RunWith(RobolectricTestRunner.class)
public class UserInfoActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    /** Logs in, and opens 个人信息 from 更多 once its profile (110) and post count (124) came. */
    private UserInfoActivity openAccountScreen() {
        openTab(app, R.id.goods_btn, "tab0");
        UserInfoActivity account = openAccount(app);
        // The wait's result is ignored; a timeout shows up as failing field assertions instead.
        app.waitFor(() -> text(account, R.id.tel_tv).equals(LOGIN)
                && !text(account, R.id.myinfocunt_tv).isEmpty(), 10000);
        return account;
    }

    @Test
    public void accountShowsTheProfileAndSavesEditedContactDetails() {
        registered(app);
        JSONObject posting = new JSONObject();
        // Two identical postings for the login, so the post count below reads 2条.
        posting.put("intCol", "1");
        posting.put("charName", "广州→全国，有20吨钢材");
        app.server.area(PostingsArea.class).addPosting(LOGIN, posting);
        app.server.area(PostingsArea.class).addPosting(LOGIN, posting);

        UserInfoActivity account = openAccountScreen();
        assertEquals("广东", text(account, R.id.province_tv));
        assertEquals("广州", text(account, R.id.city_tv));
        // A new account is unpaid: its service ends today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // A service date equal to today is shown as expired, in red.
        assertEquals(today + "(已到期)", text(account, R.id.thrudate_tv));
        assertEquals(Color.RED, ((TextView) account.findViewById(R.id.thrudate_tv)).getCurrentTextColor());
        assertEquals("(普通用户)", text(account, R.id.usertype_tv));
        assertEquals("张三", text(account, R.id.contact_tv));
        assertEquals("13912345678", text(account, R.id.charmobile_tv));
        assertEquals("2条", text(account, R.id.myinfocunt_tv));
        // The certification badge is compared by its drawable resource id.
        assertEquals(R.drawable.rzstate_wrz, badge(account));

        tap(app, account, R.id.edit_btn);
        UserEditActivity edit = app.waitForScreen(UserEditActivity.class, 5000);
        // The edit screen opens filled from the shown profile, e.g. its city.
        assertEquals("广州", text(edit, R.id.city_tv));
        ((EditText) edit.findViewById(R.id.contact_edit)).setText("李四");
        tap(app, edit, R.id.charmobile_btn);
        retype(app, "13700001111");
        tap(app, edit, R.id.charphone1_btn);
        // The fixed phone is typed with an area code, the form the format check in the last test
        // requires.
        keys(app, "020-88886666");
        ((EditText) edit.findViewById(R.id.unitname_edit)).setText("广州顺达物流");
        app.click("保存");
        assertTrue(toasted(app, "修改成功"));
        // The server's account must hold every edited field.
        Account saved = app.server.account(LOGIN);
        assertEquals("李四", saved.charName);
        assertEquals("13700001111", saved.charMobile);
        assertEquals("020-88886666", saved.charPhone1);
        assertEquals("广州顺达物流", saved.charUnitName);

        app.click("返回");
        // On return the info screen shows the new contact without being reopened.
        assertTrue(app.waitFor(() -> app.current() == account && text(account, R.id.contact_tv).equals("李四"), 10000));
        assertEquals("广州顺达物流", text(account, R.id.unitname_tv));
    }

    /** With no profile stored and none shown (the server refused it), a save still sends the edit. */
    @Test
    public void anEditWithoutAShownProfileIsSent() {
        registered(app);
        UserInfoActivity account = openAccountScreen();
        // Clears the stored profile flag and writes it out, so the editor cannot fall back on
        // saved data.
        DataSp.getInstance().setHasInfo(false);
        DataSp.getInstance().save(account);
        // From here on every 110 query fails.
        app.server.on(Endpoint.EPH, "110", req -> Reply.fail("查询失败"));
        // Counts the 110 requests so far, so the wait below proves the editor asked once more.
        int asked = app.server.received(Endpoint.EPH, "110").size();
        tap(app, account, R.id.edit_btn);
        UserEditActivity edit = app.waitForScreen(UserEditActivity.class, 5000);
        assertTrue(app.waitFor(() -> app.server.received(Endpoint.EPH, "110").size() == asked + 1, 10000));
        ((EditText) edit.findViewById(R.id.contact_edit)).setText("李四");
        tap(app, edit, R.id.charmobile_btn);
        keys(app, "13700001111");
        ((EditText) edit.findViewById(R.id.unitname_edit)).setText("广州顺达物流");
        // The save still reaches the server even though no profile was loaded.
        app.click("保存");
        assertTrue(toasted(app, "修改成功"));
        assertEquals("李四", app.server.account(LOGIN).charName);
    }

    @Test
    public void contactDetailsAreCheckedBeforeSaving() {
        registered(app);
        UserInfoActivity account = openAccountScreen();
        tap(app, account, R.id.edit_btn);
        UserEditActivity edit = app.waitForScreen(UserEditActivity.class, 5000);
        EditText contact = edit.findViewById(R.id.contact_edit);
        // Latin letters fail the Chinese-only contact check, the first check made.
        contact.setText("Li Si");
        app.click("保存");
        assertTrue(toasted(app, "联系人请全部输入汉字"));
        contact.setText("李四");
        tap(app, edit, R.id.charmobile_btn);
        // Deleting one digit leaves 10, failing the 11-digit rule; adding 8 below restores it.
        app.current().findViewById(R.id.keydelete_iv).performClick();
        keys(app, "");
        app.click("保存");
        assertTrue(toasted(app, "手机号必须是11位数字"));
        tap(app, edit, R.id.charmobile_btn);
        keys(app, "8");
        tap(app, edit, R.id.charphone1_btn);
        // Eight digits with no area code fail the fixed-phone format.
        keys(app, "12345678");
        app.click("保存");
        assertTrue(toasted(app, "固定电话格式不正确，正确格式为[区号+号码]"));
        tap(app, edit, R.id.charphone1_btn);
        // Clearing the fixed phone lets it pass, so the next check, the company name, fires.
        retype(app, "");
        app.click("保存");
        assertTrue(toasted(app, "企业名称不能为空"));
        // None of the failed saves sent a 111 request.
        assertTrue(app.server.received(Endpoint.EPH, "111").isEmpty());
    }
}
