/*
 * Fills the truck edit screen as a user would: the plate keypad, the model and length pickers,
 * number keypads, a date picker and a city picker. It then checks the EPH 131 save request field
 * by field, and that the certification screen opens while the truck stays uncertified. A second
 * test walks the save checks in the order they fire and shows no 131 request leaves while any
 * fails. Login, tab opening and keypad input come from PublishActivityTest helpers.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.PublishActivityTest.LOGIN;
import static com.dalmenia.logistics.ui.PublishActivityTest.key;
import static com.dalmenia.logistics.ui.PublishActivityTest.keys;
import static com.dalmenia.logistics.ui.PublishActivityTest.openTab;
import static com.dalmenia.logistics.ui.PublishActivityTest.pick;
import static com.dalmenia.logistics.ui.PublishActivityTest.registered;
import static com.dalmenia.logistics.ui.PublishActivityTest.retype;
import static com.dalmenia.logistics.ui.PublishActivityTest.tap;
import static com.dalmenia.logistics.ui.PublishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Endpoint;
import replacement.TruckArea;

/** J16: entering the truck on TruckEditActivity and its pickers; cmd 131; then certification. */
@RunWith(RobolectricTestRunner.class)
public class TruckEditActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    /** Logs in (no truck yet), opens 我的车辆 and its 编辑 button. */
    static TruckEditActivity openTruckEdit(AppDriver app) {
        registered(app);
        TruckInfoActivity info = (TruckInfoActivity) openTab(app, R.id.mytruck_btn, "tab2");
        // Waits until the tab's 130 request has reached the server before opening the editor; the
        // wait's result is not checked.
        app.waitFor(() -> app.server.received(Endpoint.EPH, "130").size() == 1, 10000);
        tap(app, info, R.id.edit_btn);
        return app.waitForScreen(TruckEditActivity.class, 5000);
    }

    static void plate(AppDriver app, TruckEditActivity edit, String province, String rest) {
        tap(app, edit, R.id.trucknum_btn);
        // The province comes from the first keypad page; 字母数字 switches to letters and digits for
        // the rest.
        key(app, province);
        app.click("字母数字");
        keys(app, rest);
    }

    static String tip() {
        // The latest toast's text, which carries each validation message.
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void truckFromThePickersIsSavedThenCertificationOpens() {
        TruckEditActivity edit = openTruckEdit(app);
        plate(app, edit, "粤", "A12345");
        assertEquals("粤A12345", text(edit, R.id.trucknum_btn));
        tap(app, edit, R.id.truckmodel_btn);
        Activity models = app.current();
        ViewPager pages = models.findViewById(R.id.viewPager);
        app.waitFor(() -> pages.getAdapter() != null, 5000);
        // Switching pages must color the ofen_btn title; the test then returns to page 0 to pick
        // from it.
        pages.setCurrentItem(1); // a swipe to 常用车型
        assertEquals(Color.parseColor("#148AF6"), ((TextView) models.findViewById(R.id.ofen_btn)).getCurrentTextColor());
        pages.setCurrentItem(0);
        pick(app, "厢式车");
        app.click("确定");
        tap(app, edit, R.id.trucklength_btn);
        pick(app, "9.6米");
        app.click("确定");
        // The button shows 9.6 without the 米 that the saved request carries.
        assertEquals("9.6", text(edit, R.id.trucklength_btn));
        tap(app, edit, R.id.carweight_btn);
        keys(app, "10");
        ((EditText) edit.findViewById(R.id.caruser_edit)).setText("张三");
        tap(app, edit, R.id.carmobile_btn);
        retype(app, "13912345678");
        tap(app, edit, R.id.carid_btn);
        keys(app, "44010619800101123X");
        ((EditText) edit.findViewById(R.id.caruser1_edit)).setText("李四");
        tap(app, edit, R.id.carmobile1_btn);
        retype(app, "13987654321");
        tap(app, edit, R.id.checkdate_btn);
        ((DatePicker) app.current().findViewById(R.id.calendar)).updateDate(2023, 4, 20);
        app.click("确定");
        assertEquals("2023-05-20", text(edit, R.id.checkdate_btn));
        tap(app, edit, R.id.expectto_btn);
        app.click("广东");
        app.click("广州");
        app.click("确定");
        assertEquals("广州", text(edit, R.id.expectto_btn));
        // A second visit to the city picker adds to the earlier choice, so the result below keeps
        // 广州 and appends 马鞍山.
        tap(app, edit, R.id.expectto_btn);
        app.click("安徽");
        app.click("马鞍山");
        app.click("返回省份");
        app.click("辽宁"); // 鞍山 stays unpicked
        app.click("确定");
        assertEquals("广州,马鞍山", text(edit, R.id.expectto_btn));

        tap(app, edit, R.id.save_btn);
        app.waitForScreen(UserRzActivity.class, 10000);
        // The first 131 request received; each field is compared with what was entered, CarMobile1
        // being the second contact's phone.
        JSONObject saved = app.server.received(Endpoint.EPH, "131").get(0);
        assertEquals("粤A12345", saved.getString("CarNo"));
        assertEquals("厢式车", saved.getString("CarType"));
        assertEquals("9.6米", saved.getString("CarLength"));
        assertEquals("10", saved.getString("CarWeight"));
        assertEquals("44010619800101123X", saved.getString("CardID"));
        assertEquals("13987654321", saved.getString("CarMobile1"));
        assertEquals("2023-05-20", saved.getString("CheckDate"));
        assertEquals("广州,马鞍山", saved.getString("ExpectTo"));
        // Saving does not certify the truck: the server still records it as uncertified.
        assertEquals(TruckArea.UNCERTIFIED, app.server.area(TruckArea.class).certification(LOGIN));
    }

    @Test
    public void truckChecksStopAtTheFirstWrongField() {
        TruckEditActivity edit = openTruckEdit(app);
        tap(app, edit, R.id.save_btn);
        // An empty form stops at the first check, the plate.
        assertEquals("请选择车牌号", tip());

        tap(app, edit, R.id.trucknum_btn);
        key(app, "粤");
        app.click("字母数字");
        // Digits typed straight after the province give an invalid plate: the keypad warns and
        // disables its ok_btn.
        for (char c : "123456".toCharArray()) {
            key(app, String.valueOf(c));
        }
        assertEquals("请选择正确车牌号", tip());
        assertFalse(app.current().findViewById(R.id.ok_btn).isEnabled());
        app.click("返回");
        // 返回 drops the bad plate, leaving the button empty.
        assertEquals("", text(edit, R.id.trucknum_btn));
        plate(app, edit, "粤", "A1234");
        tap(app, edit, R.id.save_btn);
        // 粤A1234 is 6 characters against the required 7.
        assertEquals("车牌号必须为7位", tip());

        tap(app, edit, R.id.trucknum_btn);
        app.click("字母数字");
        // Reopening the keypad keeps the typed plate, so one more 5 makes 粤A12345.
        keys(app, "5");
        assertEquals("粤A12345", text(edit, R.id.trucknum_btn));
        tap(app, edit, R.id.truckmodel_btn);
        pick(app, "厢式车");
        app.click("确定");
        tap(app, edit, R.id.trucklength_btn);
        pick(app, "9.6米");
        app.click("确定");
        tap(app, edit, R.id.carweight_btn);
        keys(app, "10");
        EditText owner = edit.findViewById(R.id.caruser_edit);
        // Latin letters fail the all-Chinese name check; a single character then fails the
        // two-character minimum.
        owner.setText("Zhang San");
        tap(app, edit, R.id.save_btn);
        assertEquals("车主姓名请全部输入汉字", tip());
        owner.setText("张");
        tap(app, edit, R.id.save_btn);
        assertEquals("车主姓名不能少于2个汉字", tip());
        owner.setText("张三");
        tap(app, edit, R.id.carmobile_btn);
        // Ten digits fail the 11-digit rule; adding 8 later gives 13912345678.
        retype(app, "1391234567");
        tap(app, edit, R.id.save_btn);
        assertEquals("车主手机号必须是11位数字", tip());
        tap(app, edit, R.id.carmobile_btn);
        keys(app, "8");
        tap(app, edit, R.id.carid_btn);
        // 16 characters, neither 15 nor 18.
        keys(app, "4401061980010112");
        tap(app, edit, R.id.save_btn);
        assertEquals("请车主身份证号长度必须为15位或18位", tip());
        // None of the failed saves sent a 131 request.
        assertTrue(app.server.received(Endpoint.EPH, "131").isEmpty());
    }
}
