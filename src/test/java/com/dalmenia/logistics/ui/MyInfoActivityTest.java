/*
 * Follows a user's own postings. VIEWER has 12 and OWNER one; MyInfoActivity lists them ten at a
 * time, the detail screen pages through them, pull-down refreshes them (including one answered
 * with a stale key), and one is marked done through done_btn. The done icon must then show in My
 * postings, in favourites and in the refreshed search results. The path runs through search to
 * favourite the posting, then More row 3 into UserInfoActivity, then myinfo_rl, waiting for each
 * screen before touching it.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.FavActivityTest.favourite;
import static com.dalmenia.logistics.ui.FavActivityTest.openFavourites;
import static com.dalmenia.logistics.ui.SearchActivityTest.OWNER;
import static com.dalmenia.logistics.ui.SearchActivityTest.click;
import static com.dalmenia.logistics.ui.SearchActivityTest.goods;
import static com.dalmenia.logistics.ui.SearchActivityTest.openSearch;
import static com.dalmenia.logistics.ui.SearchActivityTest.postings;
import static com.dalmenia.logistics.ui.SearchActivityTest.tapItem;
import static com.dalmenia.logistics.ui.SearchActivityTest.text;
import static com.dalmenia.logistics.ui.SearchDetailActivityTest.VIEWER;
import static com.dalmenia.logistics.ui.SearchDetailActivityTest.paidViewer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ui.sub.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.PostingsArea;

/** J19: my postings (UserInfoActivity's myinfo_rl), opening one and marking one done. */
@RunWith(RobolectricTestRunner.class)
public class MyInfoActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        SearchActivityTest.resetStatics();
    }

    /** The drawable resource on the left of the list row that shows this text. */
    private static int icon(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView msg = row.findViewById(R.id.msg_tv);
            if (msg != null && text.equals(String.valueOf(msg.getText()))) {
                return shadowOf(msg.getCompoundDrawables()[0]).getCreatedFromResId();
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    @Test
    public void ownPostingsOpenAndOneIsMarkedDone() {
        paidViewer(app);
        PostingsArea postings = postings(app);
        // OWNER's posting must never appear among VIEWER's own postings, which leaves 12 in all.
        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "别人的货"));
        // 11 numbered postings plus the one added below make 12 for VIEWER.
        for (int i = 1; i <= 11; i++) {
            postings.addPosting(VIEWER, goods("北京", "北京", "上海", "上海", "我的货" + i));
        }
        // The infoid is kept so the server-side status can be checked after marking it done.
        String infoid = postings.addPosting(VIEWER, goods("北京", "北京", "广东", "广州", "我要成交的货"))
                .getString("infoid");
        SearchActivity search = openSearch(app, VIEWER);
        click(app, search, R.id.search_btn);
        // The first page holds 10 results, and the newest posting is among them, so favourite can
        // tap it.
        app.waitFor(() -> SearchActivity.dataList.size() == 10, 10000);
        favourite(app, "我要成交的货");

        IndexActivity index = (IndexActivity) app.current();
        index.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        app.step();
        MoreActivityTest.clickRow(app, (MoreActivity) index.getLocalActivityManager().getActivity("tab4"), 3);
        Activity user = app.waitForScreen(UserInfoActivity.class, 5000);
        click(app, user, R.id.myinfo_rl);
        Activity mine = app.waitForScreen(MyInfoActivity.class, 5000);
        app.waitFor(() -> MyInfoActivity.dataList.size() == 10, 10000);
        XListView list = mine.findViewById(R.id.myinfo_lv);
        // The footer reports 10 of 12 loaded, with 2 remaining.
        assertEquals("点击查看下10条，剩余2条", String.valueOf(list.mFooterView.mHintView.getText()));
        // Newest first: the posting added last is at index 0.
        assertEquals("我要成交的货", MyInfoActivity.dataList.get(0).get("charName"));

        tapItem(app, "我的货3");
        Activity detail = app.waitForScreen(SearchDetailActivity.class, 5000);
        // Newest first, the order is 我要成交的货, then 我的货11 down to 我的货1, so 我的货3 sits at index 9,
        // shown as 10/12. Next moves to 11/12, 我的货2, which was not on the first page, so the
        // detail screen fetched more.
        assertEquals("10/12", text(detail, R.id.page_tv));
        click(app, detail, R.id.next_btn);
        app.waitFor(() -> text(detail, R.id.page_tv).equals("11/12"), 10000);
        assertEquals("我的货2", text(detail, R.id.detail_tv));
        click(app, detail, R.id.back_btn);
        app.waitForScreen(MyInfoActivity.class, 5000);
        // The 12 postings loaded while paging, plus the list's header and footer views, which
        // ListView.getCount includes.
        assertEquals(12 + 2, list.getCount());
        // Scrolls to the top so the pull-down triggers a refresh.
        list.setSelection(0);
        app.step();
        SearchActivityTest.pullDown(app, list);
        app.waitFor(() -> MyInfoActivity.dataList.size() == 10, 10000);
        // A refresh goes back to the first page of 10.
        assertEquals(10 + 2, list.getCount());

        // A refresh answered with a stale key renews the key; the next refresh goes through.
        String stale = Global.KEY;
        // The server now refuses VIEWER's current key.
        app.server.expireKey(VIEWER);
        SearchActivityTest.pullDown(app, list);
        // The refused refresh makes the app fetch a new Global.KEY.
        assertTrue(app.waitFor(() -> !stale.equals(Global.KEY), 10000));
        // A second pull-down is needed for the list to load with the new key.
        SearchActivityTest.pullDown(app, list);
        assertTrue(app.waitFor(() -> MyInfoActivity.dataList.size() == 10, 10000));

        // done_btn enters select mode, the tap picks the row, ok_btn asks, and 确认成交 confirms.
        click(app, mine, R.id.done_btn);
        tapItem(app, "我要成交的货");
        click(app, mine, R.id.ok_btn);
        app.click("确认成交");
        // intStatus "1" marks a posting as done.
        app.waitFor(() -> "1".equals(MyInfoActivity.dataList.get(0).get("intStatus")), 10000);
        assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1", postings.posting(infoid).getString("intStatus"));
        assertEquals(R.drawable.huo_done, icon(list, "我要成交的货"));

        click(app, mine, R.id.back_btn);
        click(app, app.waitForScreen(UserInfoActivity.class, 5000), R.id.back_btn);
        // The favourite was stored before the posting was marked done, yet it also shows the done
        // icon.
        FavActivity fav = openFavourites(app);
        assertEquals(R.drawable.huo_done, icon(fav.findViewById(R.id.fav_lv), "我要成交的货"));

        index.getTabHost().getTabWidget().getChildTabViewAt(0).performClick();
        app.step();
        // search is still tab 0's activity from earlier; the pull-down reloads its results.
        SearchActivityTest.pullDown(app, search.findViewById(R.id.search_list));
        app.waitFor(() -> SearchActivity.dataList.size() == 10
                && "1".equals(SearchActivity.dataList.get(0).get("intStatus")), 10000);
        assertEquals(R.drawable.huo_done, icon(search.findViewById(R.id.search_list), "我要成交的货"));
        tapItem(app, "我要成交的货");
        Activity done = app.waitForScreen(SearchDetailActivity.class, 5000);
        // A done posting hides the contact as *** and shows the done notice.
        assertEquals("***", text(done, R.id.person_tv));
        assertEquals("该信息已成交", text(done, R.id.datetip_tv));
    }
}
