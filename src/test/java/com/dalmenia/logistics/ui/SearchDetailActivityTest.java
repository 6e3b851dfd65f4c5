/*
 * Checks the posting detail screen opened from a search result: its fields, its phone buttons and
 * dialing, paging through neighbouring results that are fetched into SearchActivity.dataList as
 * needed, and favouriting. It also covers how the screen hides contacts when the account lacks
 * phone permission or paid service. Account state is set on app.server before logIn, and each test
 * gets to the detail through SearchActivityTest's chain of seeding, opening tab 0, searching and
 * tapping a row.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.SearchActivityTest.OWNER;
import static com.dalmenia.logistics.ui.SearchActivityTest.click;
import static com.dalmenia.logistics.ui.SearchActivityTest.goods;
import static com.dalmenia.logistics.ui.SearchActivityTest.openSearch;
import static com.dalmenia.logistics.ui.SearchActivityTest.postings;
import static com.dalmenia.logistics.ui.SearchActivityTest.tapItem;
import static com.dalmenia.logistics.ui.SearchActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.StringUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import replacement.PostingsArea;

/** J11: a posting's detail, opened from a search result. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailActivityTest {
    static final String VIEWER = "13800000001";
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        SearchActivityTest.resetStatics();
    }

    /** The viewer's account, allowed to see phones and paid for 30 more days. */
    static void paidViewer(AppDriver app) {
        // The password matches the one openSearch logs in with; the last test shows that phone
        // permission alone, or payment alone, still leaves the phones hidden.
        app.server.addAccount(VIEWER, "123456");
        app.server.setLookPhone(VIEWER, true);
        app.server.setPaidThrough(VIEWER, 30);
    }

    /** Searches 北京 to 全国 and opens the result row showing this text. */
    static Activity openDetail(AppDriver app, SearchActivity search, int loaded, String row) {
        click(app, search, R.id.search_btn);
        // loaded is the first page's expected size (10 once more than ten postings match); waiting
        // for it ensures the row exists before it is tapped.
        app.waitFor(() -> SearchActivity.dataList.size() == loaded, 10000);
        tapItem(app, row);
        return app.waitForScreen(SearchDetailActivity.class, 5000);
    }

    static List<String> phones(Activity detail) {
        LinearLayout tels = detail.findViewById(R.id.tel_ll);
        List<String> numbers = new ArrayList<>();
        // Each child of tel_ll is taken to be a Button holding one number, in charTel order; any
        // other child would fail the cast.
        for (int i = 0; i < tels.getChildCount(); i++) {
            numbers.add(String.valueOf(((Button) tels.getChildAt(i)).getText()));
        }
        return numbers;
    }

    @Test
    public void detailShowsContactsPagesOnAndKeepsOneFavourite() {
        paidViewer(app);
        PostingsArea postings = postings(app);
        JSONObject shown = null;
        // Results come newest first, so posting i sits at position 13 − i: posting 3 is "10/12",
        // and posting 2, the next one, is beyond the first page of 10.
        for (int i = 1; i <= 12; i++) {
            JSONObject posting = goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材" + i);
            if (i == 2) {
                posting.put("charTel", ""); // shown next, after a record with phones
            }
            JSONObject row = postings.addPosting(OWNER, posting);
            if (i == 3) {
                // The stored row is kept so the infoid and dtInfo the server assigned can be
                // compared with the screen.
                shown = row;
            }
        }
        SearchActivity search = openSearch(app, VIEWER);
        Activity detail = openDetail(app, search, 10, "北京→上海，有10吨钢材3");

        assertEquals("10/12", text(detail, R.id.page_tv));
        assertEquals(shown.getString("infoid"), text(detail, R.id.infoid_tv));
        assertEquals("北京→上海，有10吨钢材3", text(detail, R.id.detail_tv));
        assertEquals(StringUtil.getDate(shown.getString("dtInfo")), text(detail, R.id.publishtime_tv));
        assertEquals(OWNER + "(北京)", text(detail, R.id.person_tv));
        assertEquals("[13900000009, 010-66666666]", phones(detail).toString());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tel_tr).getVisibility());
        assertEquals(Color.WHITE, ((ColorDrawable) detail.findViewById(R.id.tel_tr).getBackground()).getColor());
        assertEquals(View.GONE, detail.findViewById(R.id.datetip_tv).getVisibility());
        ((LinearLayout) detail.findViewById(R.id.tel_ll)).getChildAt(1).performClick();
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("tel:010-66666666", String.valueOf(dial.getData()));

        click(app, detail, R.id.next_btn);
        // Record 11 is not loaded yet, so moving on fetches the next page; the list grows to 12,
        // and the record's empty charTel leaves no buttons.
        app.waitFor(() -> text(detail, R.id.page_tv).equals("11/12"), 10000);
        assertEquals("北京→上海，有10吨钢材2", text(detail, R.id.detail_tv));
        assertEquals("[]", phones(detail).toString());
        assertEquals(12, SearchActivity.dataList.size());
        // Going back needs no wait, because record 10 is already in the list.
        click(app, detail, R.id.prev_btn);
        assertEquals("10/12", text(detail, R.id.page_tv));
        assertEquals("北京→上海，有10吨钢材3", text(detail, R.id.detail_tv));

        click(app, detail, R.id.fav_btn);
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
        // A second tap reports the record as already saved instead of saving it twice.
        click(app, detail, R.id.fav_btn);
        assertEquals("已收藏", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedNextPageKeepsTheRecordShown() {
        paidViewer(app);
        for (int i = 1; i <= 12; i++) {
            postings(app).addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材" + i));
        }
        Activity detail = openDetail(app, openSearch(app, VIEWER), 10, "北京→上海，有10吨钢材3");
        // After expiry the page fetch is refused; the toast is reset first so the wait sees a new
        // one, and the page stays at 10/12.
        app.server.expireKey(VIEWER);
        ShadowToast.reset();
        click(app, detail, R.id.next_btn);
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("10/12", text(detail, R.id.page_tv));

        click(app, detail, R.id.fav_btn);
        // The favourite still acts on the record on screen after the failed move.
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phonesStayHiddenWithoutPermissionAndAfterTheServiceEnds() {
        // Paid but without phone permission: the contact is masked and the phone row and favourite
        // button are gone.
        app.server.addAccount(VIEWER, "123456");
        app.server.setPaidThrough(VIEWER, 30);
        postings(app).addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材"));
        SearchActivity search = openSearch(app, VIEWER);
        Activity detail = openDetail(app, search, 1, "北京→上海，有10吨钢材");
        assertEquals("***", text(detail, R.id.person_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.tel_tr).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.fav_btn).getVisibility());
        assertEquals("您没有查看联系电话权限，请联系电话010-00000000咨询。", text(detail, R.id.datetip_tv));

        app.server.setLookPhone(VIEWER, true);
        // Permission granted but the paid days set to 0; restarting makes the new login see this
        // state, and the tip now speaks of the service ending.
        app.server.setPaidThrough(VIEWER, 0);
        app.start();
        app.waitForScreen(MainActivity.class, 20000).findViewById(R.id.goods_btn).performClick();
        IndexActivity index = app.waitForScreen(IndexActivity.class, 20000);
        app.step();
        search = (SearchActivity) index.getLocalActivityManager().getActivity("tab0");
        detail = openDetail(app, search, 1, "北京→上海，有10吨钢材");
        assertEquals("***", text(detail, R.id.person_tv));
        assertEquals(View.GONE, detail.findViewById(R.id.tel_tr).getVisibility());
        assertEquals("服务已到期，请联系电话010-00000000续费。", text(detail, R.id.datetip_tv));
    }
}
