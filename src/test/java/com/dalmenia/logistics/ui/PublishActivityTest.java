/*
 * Tests publishing a truck or goods posting from PublishActivity's two tabs against the fake
 * server, and the gates that stop a publish before any cmd 121 request reaches the server: expired
 * service, missing certification, rejected or pending certification, missing permission, and
 * identical content within the repeat interval. Static helpers build up the account in order
 * (registered, paid and allowed, truck stored, certification approved), log in, open the publish
 * tab, and drive pickers, keypads and dialogs. PublishHistoryActivityTest reuses these helpers.
 * Taps are followed by app.step so that queued main-thread work runs before the next assert. The
 * countdown is moved by idling the main looper's clock.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import replacement.Account;
import replacement.Endpoint;
import replacement.PostingsArea;
import replacement.TruckArea;

/** J13: publishing a truck or goods posting from the publish tab, and the gates before it. */
@RunWith(RobolectricTestRunner.class)
public class PublishActivityTest {
    /**
     * All account helpers use this login, and PublishHistoryActivityTest imports it; the password
     * is 123456 throughout.
     */
    static final String LOGIN = "13800000001";
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    // ------------------------------------------------------------------ helpers (also used by
    // the other tests of this issue)

    /** An account as registration leaves it: contact name, mobile and home city. */
    static void registered(AppDriver app) {
        app.server.addAccount(LOGIN, "123456");
        // The fields are set inside synchronized (app.server), so the change does not interleave
        // with other code that locks the server object.
        synchronized (app.server) {
            Account a = app.server.accounts().find(LOGIN);
            a.charName = "张三";
            a.charMobile = "13912345678";
            a.charProv = "广东";
            a.charCity = "广州";
        }
    }

    /** A registered account whose service is paid and that may publish. */
    static void paidAndAllowed(AppDriver app) {
        registered(app);
        // Without setTemp, as in approvedTruckStillNeedsThePublishPermissionOnBothTabs, publishing
        // stops at the permission notice even when the service is paid and the truck approved.
        app.server.setPaidThrough(LOGIN, 30);
        app.server.setTemp(LOGIN, true);
    }

    /** The account's truck as saved before on the server. */
    static void truckOnServer(AppDriver app) {
        // CarLength and CarType come back as the texts of pt_carlength_btn and pt_cartype_btn once
        // car_info_cb is tapped in the truck test.
        JSONObject truck = new JSONObject();
        truck.put("CarNo", "粤A12345");
        truck.put("CarType", "厢式车");
        truck.put("CarLength", "9.6米");
        truck.put("CarWeight", "10");
        truck.put("CheckDate", "2023-05-20");
        app.server.area(TruckArea.class).putTruck(LOGIN, truck);
    }

    /** Logs in and opens a tab through the home tile (truck_btn: 1, mytruck_btn: 2). */
    static Activity openTab(AppDriver app, int tile, String tab) {
        // logIn returns the screen shown after login, and tapping its tile opens IndexActivity.
        // The tab's activity is then found by its tag; for example, truck_btn with "tab1" gives
        // PublishActivity.
        app.logIn(LOGIN, "123456").findViewById(tile).performClick();
        IndexActivity index = app.waitForScreen(IndexActivity.class, 20000);
        // step lets IndexActivity build its tab content before the activity for the tag is looked
        // up.
        app.step();
        return index.getLocalActivityManager().getActivity(tab);
    }

    static PublishActivity openPublish(AppDriver app) {
        PublishActivity publish = (PublishActivity) openTab(app, R.id.truck_btn, "tab1");
        // The profile (110) fills the phone boxes; the truck (130) shows or is missing.
        app.waitFor(() -> !text(publish, R.id.mobile_cb).isEmpty()
                && (publish.findViewById(R.id.car_info_cb).getVisibility() == View.VISIBLE
                        || text(publish, R.id.editcar_tv).startsWith("未找到车辆信息")), 10000);
        // The wait's result is ignored. If neither state arrives within 10 s, the tests fail later
        // at their own asserts.
        return publish;
    }

    /** Waits until the app holds this certification status (read with the truck, cmd 130). */
    static boolean appKnows(AppDriver app, String status) {
        // Each poll reloads DataSp from the application before reading, so a status the app stored
        // since the last poll is seen. The result is false if no match arrives within 10 s.
        return app.waitFor(() -> {
            DataSp sp = DataSp.getInstance();
            sp.load(RuntimeEnvironment.getApplication());
            return status.equals(sp.getImgCheckStatus());
        }, 10000);
    }

    /** Switches IndexActivity to a tab as a tap on its indicator would. */
    static Activity showTab(AppDriver app, int tab) {
        // Assumes IndexActivity is the screen on top. The tab's activity is found under "tab" plus
        // its index; for example, 2 gives "tab2".
        IndexActivity index = (IndexActivity) app.current();
        index.getTabHost().getTabWidget().getChildTabViewAt(tab).performClick();
        app.step();
        return index.getLocalActivityManager().getActivity("tab" + tab);
    }

    static void tap(AppDriver app, Activity activity, int id) {
        activity.findViewById(id).performClick();
        app.step();
    }

    static String text(Activity activity, int id) {
        // Works for any TextView subclass, such as the buttons and check boxes the tests read.
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    /** Taps the shown item with this text in a list or grid (or clicks the view showing it). */
    static void pick(AppDriver app, String text) {
        // Pickers fill their lists in the background; an item further down is scrolled to.
        app.waitFor(() -> AppDriver.shown(text) != null || scrollTo(app.current().getWindow().getDecorView(), text), 5000);
        // The wait's result is ignored; the null check below reports a missing text with its own
        // message.
        app.step();
        View view = AppDriver.shown(text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        View item = view;
        // Climbs from the view that shows the text up to the row that is a direct child of a list
        // or grid, because performItemClick needs that row and its position. If no AdapterView
        // lies above, the loop stops at the top of the view tree.
        while (item.getParent() instanceof View && !(item.getParent() instanceof AdapterView)) {
            item = (View) item.getParent();
        }
        if (item.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) item.getParent();
            int position = list.getPositionForView(item);
            list.performItemClick(item, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        app.step();
    }

    /** Scrolls a list or grid that holds an item with this text to it; false if none does. */
    private static boolean scrollTo(View v, String text) {
        // Only visible adapter views that have an adapter are searched, so hidden pickers are
        // skipped. Each item is built with getView, which lets an item that is not yet on screen
        // be found by its text.
        if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null
                && v.getVisibility() == View.VISIBLE) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (AppDriver.find(list.getAdapter().getView(i, null, (ViewGroup) list), text) != null) {
                    // setSelection brings the item on screen, so AppDriver.shown can find it on
                    // the next poll of pick's wait.
                    list.setSelection(i);
                    return true;
                }
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollTo(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }


    /** Presses a key of the keypad on top (CommNumActivity, TruckNumActivity). */
    static void key(AppDriver app, String key) {
        Activity pad = app.current();
        // TruckNumActivity's keys are in num_gv; any other screen on top is read through
        // numletter_gv.
        GridView grid = pad.findViewById(pad instanceof TruckNumActivity ? R.id.num_gv : R.id.numletter_gv);
        // Only the grid's child views are searched, so a key is found only if it has been laid out
        // as a child.
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView button = grid.getChildAt(i).findViewById(R.id.char_btn);
            if (key.equals(String.valueOf(button.getText()))) {
                button.performClick();
                app.step();
                return;
            }
        }
        throw new AssertionError("no key " + key);
    }

    /** Types on the keypad on top, then 确定. */
    static void keys(AppDriver app, String keys) {
        // Each character is pressed as one key; for example, "3000" presses 3, 0, 0 and 0, then
        // 确定.
        for (char c : keys.toCharArray()) {
            key(app, String.valueOf(c));
        }
        app.click("确定");
    }

    /** Clears the keypad on top, types, then 确定. */
    static void retype(AppDriver app, String keys) {
        // Twenty taps on keydelete_iv clear an entry of up to twenty characters, such as a weight
        // typed earlier. The taps go straight to the view, with no step between them.
        for (int i = 0; i < 20; i++) {
            app.current().findViewById(R.id.keydelete_iv).performClick();
        }
        keys(app, keys);
    }

    /**
     * Fills the goods tab as a person would: where the goods are, weight, goods type and price
     * from the pickers; the phone box of the profile's mobile checked.
     */
    static void fillGoods(AppDriver app, PublishActivity publish, String weight) {
        // The goods form is tab 1 of PublishActivity's static tabhost.
        PublishActivity.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
        app.step();
        tap(app, publish, R.id.goodscity_btn);
        // Province, then city. The goods message later shows 佛山 as where the goods are, "(货在:佛山)".
        pick(app, "广东");
        pick(app, "佛山");
        app.click("完成");
        tap(app, publish, R.id.weightcarry_btn);
        keys(app, weight);
        tap(app, publish, R.id.goodstype_btn);
        pick(app, "钢材");
        app.click("确定");
        tap(app, publish, R.id.freight_btn);
        keys(app, "3000");
        // The check box may already be checked by then, and a tap would uncheck it, so it is
        // tapped only when it is unchecked.
        if (!((CheckBox) publish.findViewById(R.id.mobile_cb)).isChecked()) {
            tap(app, publish, R.id.mobile_cb);
        }
    }

    /** Presses 发布 and waits for the server's answer. */
    static void publishNow(AppDriver app, PublishActivity publish) {
        // The toast record is cleared first so that the wait ends only on a toast raised by this
        // publish, not by an earlier one.
        ShadowToast.reset();
        tap(app, publish, R.id.publish_btn);
        // The wait's result is ignored; callers compare the latest toast text themselves.
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
    }

    /** Lets the countdown after a publish run out (the looper's clock). */
    static void countdownEnds() {
        // Idling advances only the main looper's clock, running the countdown's posted work
        // without real waiting. Ten seconds covers the 5 s countdown seen in the truck test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The message of the app's notice dialog on screen, or null. */
    static String notice() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none, so a notice that was closed earlier is not read
        // again.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        return String.valueOf(((TextView) dialog.findViewById(R.id.message)).getText());
    }

    static boolean toasted(AppDriver app, String text) {
        // The result is true only if the latest toast equals this text exactly within 10 s; a
        // different last toast gives false.
        return app.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    // ------------------------------------------------------------------ tests

    @Test
    public void truckPostFromThePickersIsStoredForSearchAndStartsTheCountdown() {
        // Each setup step passes one gate: paid and allowed, then a stored truck, then approved
        // certification.
        paidAndAllowed(app);
        truckOnServer(app);
        app.server.approveCertification(LOGIN);
        PublishActivity publish = openPublish(app);
        // mobile_cb shows the charMobile that registered() gave the account.
        assertEquals("13912345678", text(publish, R.id.mobile_cb));

        tap(app, publish, R.id.car_info_cb);
        assertEquals("9.6米", text(publish, R.id.pt_carlength_btn));
        assertEquals("厢式车", text(publish, R.id.pt_cartype_btn));
        tap(app, publish, R.id.to_btn);
        pick(app, "北京");
        app.click("完成");
        tap(app, publish, R.id.pt_weightcarry_btn);
        keys(app, "10");
        tap(app, publish, R.id.pt_unitgoods_btn);
        pick(app, "吨");
        app.click("确定");
        tap(app, publish, R.id.pt_goodstype_btn);
        pick(app, "普货");
        app.click("确定");
        // The message is assembled from the account's city 广州, the picked destination, the truck's
        // length and type, the weight, the unit and the goods type.
        assertEquals("广州→北京，有9.6米厢式车，需10吨普货。", text(publish, R.id.truckmsg_edit));

        tap(app, publish, R.id.mobile_cb);
        // publish_btn is tapped directly rather than through publishNow, so the toast record is
        // not reset; toasted waits for the exact text.
        tap(app, publish, R.id.publish_btn);
        assertTrue(toasted(app, "发布成功"));
        // One second into the 5 s countdown, the button shows 1 to 4 seconds left and is disabled.
        // Four more seconds bring back 发布 and enable it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The login's intPublishTimeDept (5 s) counts down on the button.
        Button publishBtn = publish.findViewById(R.id.publish_btn);
        assertTrue(publishBtn.getText().toString().matches("亲,请稍等[1-4]秒后发布"));
        assertFalse(publishBtn.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("发布", publishBtn.getText().toString());
        assertTrue(publishBtn.isEnabled());

        // Stored where search (124) reads postings.
        JSONObject posting = app.server.area(PostingsArea.class).posting("1000001");
        // The stored charName is the whole message text, and charTel is the checked mobile.
        assertEquals("广州→北京，有9.6米厢式车，需10吨普货。", posting.getString("charName"));
        assertEquals("2", posting.getString("intCol"));
        assertEquals("13912345678", posting.getString("charTel"));

        // The goods type used is offered first next time (frequently used values, source 100).
        tap(app, publish, R.id.pt_goodstype_btn);
        app.waitFor(() -> app.visibleTexts().contains("普货"), 5000);
        assertFalse(app.visibleTexts().contains("重货"));
    }

    @Test
    public void newAccountFirstMeetsTheExpiredServiceNotice() {
        // The account is only registered, with no paid-through time set, so the first gate it
        // meets is the expired service.
        registered(app);
        PublishActivity publish = openPublish(app);
        tap(app, publish, R.id.publish_btn);
        assertEquals("服务已到期，请联系010-00000000续费。", notice());
        // No cmd 121 request reached the server, so the gate stopped the publish inside the app.
        assertEquals(0, app.server.received(Endpoint.EPH, "121").size());
    }

    @Test
    public void truckPostAsksForCertificationAndShowsTheRejection() {
        registered(app);
        app.server.setPaidThrough(LOGIN, 30);
        PublishActivity publish = openPublish(app);
        // The service is paid, but there is no permission and no truck. The notice offers 申请认证,
        // which is checked to open UserRzActivity.
        tap(app, publish, R.id.publish_btn);
        assertTrue(notice().startsWith("您尚无发布货运信息权限，请点击下面“申请认证”按钮"));
        app.click("申请认证");
        app.waitForScreen(UserRzActivity.class, 5000);
        app.click("返回");

        // The back office rejects the truck's photos; 我的车辆 reads the truck again.
        truckOnServer(app);
        app.server.rejectCertification(LOGIN, "行驶证照片不清晰");
        showTab(app, 2);
        // appKnows waits until DataSp holds REJECTED, so the next publish sees the rejection and
        // not the status read when the tab first opened.
        assertTrue(appKnows(app, TruckArea.REJECTED));
        showTab(app, 1);
        tap(app, publish, R.id.publish_btn);
        // The notice ends with the rejection reason the server was given, on its own line after an
        // asterisk.
        assertTrue(notice().endsWith("审核未通过，请确认认证资料并重新提交审核。\n*行驶证照片不清晰"));

        assertEquals(0, app.server.received(Endpoint.EPH, "121").size());
    }

    @Test
    public void approvedTruckStillNeedsThePublishPermissionOnBothTabs() {
        registered(app);
        app.server.setPaidThrough(LOGIN, 30);
        truckOnServer(app);
        app.server.approveCertification(LOGIN);
        PublishActivity publish = openPublish(app);
        tap(app, publish, R.id.publish_btn);
        assertEquals("您尚无发布货运信息权限，请联系客服开通权限。", notice());
        // The notice is dismissed so that notice() after the goods tab's publish reads that tab's
        // dialog and not the one before it.
        ShadowDialog.getLatestDialog().dismiss();
        // Tab 1 is the goods form; the same permission notice is expected there.
        PublishActivity.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
        tap(app, publish, R.id.publish_btn);
        assertEquals("您尚无发布货运信息权限，请联系客服开通权限。", notice());
        assertEquals(0, app.server.received(Endpoint.EPH, "121").size());
    }

    @Test
    public void sameContentWithinTheRepeatIntervalIsRefused() throws Exception {
        paidAndAllowed(app);
        PublishActivity publish = openPublish(app);
        fillGoods(app, publish, "20");
        // No destination is picked on the goods tab, so the message runs from the account's city
        // 广州 to 全国.
        assertEquals("广州→全国，有20吨钢材，需车(货在:佛山)，价格3000元。", text(publish, R.id.goodsmsg_edit));
        publishNow(app, publish);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Both the looper's clock and real time move on before the second publish. The identical
        // content is still refused with the repeat-interval toast.
        countdownEnds();
        Thread.sleep(1100);

        publishNow(app, publish);
        assertEquals("重复信息发布时间间隔不能短于10秒", ShadowToast.getTextOfLatestToast());
        // Typing more on the weight keypad changes the content, so the next publish is accepted
        // even within the same interval.
        tap(app, publish, R.id.weightcarry_btn);
        keys(app, "5");
        publishNow(app, publish);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // Only the two accepted publishes reached the server; the refused one never sent a cmd 121
        // request.
        assertEquals(2, app.server.received(Endpoint.EPH, "121").size());
    }

    @Test
    public void underReviewShowsTheResultScreenUntilTheBackOfficeApproves() throws Exception {
        paidAndAllowed(app);
        truckOnServer(app);
        // The UserRzActivityTest helpers submit four photos for certification, which leaves it
        // under review.
        UserRzActivityTest.cameraReady();
        UserRzActivity rz = UserRzActivityTest.openCertification(app);
        UserRzActivityTest.fourPhotos(app, rz);
        tap(app, rz, R.id.userrz_btn);
        app.waitForScreen(UserRzResultActivity.class, 20000);
        app.click("去找货");
        app.waitForScreen(IndexActivity.class, 5000);

        PublishActivity publish = (PublishActivity) showTab(app, 1);
        tap(app, publish, R.id.car_info_cb);
        tap(app, publish, R.id.mobile_cb);
        // While certification is under review, publish_btn opens UserRzResultActivity instead of
        // sending.
        tap(app, publish, R.id.publish_btn);
        app.waitForScreen(UserRzResultActivity.class, 5000);
        app.click("返回");
        // Approving on the server is not enough for the next tap: the result screen still opens
        // once more.
        app.server.approveCertification(LOGIN);
        tap(app, publish, R.id.publish_btn);
        app.waitForScreen(UserRzResultActivity.class, 5000);
        // The result screen reads the truck again (130): now approved.
        assertTrue(appKnows(app, TruckArea.APPROVED));
        app.click("返回");
        publishNow(app, publish);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        // The account screen's badge then shows the rzstate_yrz drawable.
        assertEquals(R.drawable.rzstate_yrz, UserRzActivityTest.badge(UserRzActivityTest.openAccount(app)));
    }
}
