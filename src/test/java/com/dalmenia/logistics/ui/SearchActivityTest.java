/*
 * Runs the search tab end to end under Robolectric. Each test seeds postings on app.server, logs
 * in through AppDriver and opens tab 0 of IndexActivity. It then works the real views and checks
 * both the static SearchActivity.dataList and the rows the list renders. The static helpers here
 * are imported by the detail, history and advanced-search tests, so a change to them reaches all
 * four classes. Helpers that touch a view call app.step() afterwards, and anything answered by the
 * server is awaited with app.waitFor on a condition rather than assumed done.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ui.sub.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import replacement.Endpoint;
import replacement.PostingsArea;

/** J8: search (tab 0), and the helpers the other search-area tests share. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Owner of every seeded posting; the same number opens goods()' charTel, which is why the
     * detail test expects it as the first phone button.
     */
    static final String OWNER = "13900000009";
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // SearchActivity and MyInfoActivity keep their lists and counters in static fields, so
        // without this a list left from an earlier test would make the size-based waits pass early
        // or never pass.
        resetStatics();
    }

    /** The search screens' statics as a fresh process has them (they outlive a test). */
    static void resetStatics() {
        SearchActivity.intCol = "1";
        SearchActivity.dataList.clear();
        SearchActivity.total = 0;
        SearchActivity.position = 0;
        SearchActivity.productID = "1";
        SearchActivity.isshowall = false;
        MyInfoActivity.dataList.clear();
        MyInfoActivity.boolList.clear();
        MyInfoActivity.total = 0;
        MyInfoActivity.position = 0;
    }

    /** A goods posting as cmd 121 sends it. */
    static JSONObject goods(String provFrom, String cityFrom, String provTo, String cityTo, String msg) {
        // Every value is a string, and callers overwrite single fields after the call (intCol,
        // charTel, GoodsType and so on); charPostCity repeats cityFrom, and charTel carries two
        // numbers split by spaces, which the detail screen shows as two buttons.
        JSONObject p = new JSONObject();
        p.put("intCol", "1");
        p.put("charPostCity", cityFrom);
        p.put("charProvFrom", provFrom);
        p.put("charCityFrom", cityFrom);
        p.put("charOtherCityFrom", "");
        p.put("charProvTo", provTo);
        p.put("charCityTo", cityTo);
        p.put("charOtherCityTo", "");
        p.put("charContactor", "{}");
        p.put("charTel", " 13900000009 010-66666666");
        p.put("charName", msg);
        p.put("TruckType", "厢式车");
        p.put("TruckLength", "9.6米");
        p.put("GoodsWeight", "10");
        p.put("GoodsUnit", "吨");
        p.put("GoodsType", "钢材");
        p.put("GoodsPrice", "");
        return p;
    }

    static PostingsArea postings(AppDriver app) {
        // The account is added only when missing, so helpers and loops may call this many times in
        // one test without adding OWNER twice.
        if (app.server.account(OWNER) == null) {
            app.server.addAccount(OWNER, "pw");
        }
        return app.server.area(PostingsArea.class);
    }

    /** Logs in and opens 找货 (tab 0); returns the SearchActivity. */
    static SearchActivity openSearch(AppDriver app, String loginName) {
        // The login password must match the one the test's account was created with (paidViewer
        // uses the same one); the screen logIn returns is the one whose goods button opens
        // IndexActivity.
        app.logIn(loginName, "123456").findViewById(R.id.goods_btn).performClick();
        IndexActivity index = app.waitForScreen(IndexActivity.class, 20000);
        // The step lets the tab host create its child activities; reading "tab0" before that would
        // not give the search screen.
        app.step();
        return (SearchActivity) index.getLocalActivityManager().getActivity("tab0");
    }


    static void click(AppDriver app, Activity a, int id) {
        a.findViewById(id).performClick();
        // Stepping the main looper runs whatever the click posted or started, so the caller's next
        // check sees its effect.
        app.step();
    }

    /** Taps the item of a list or grid on the screen (or its dialog) that shows this text. */
    static void tapItem(AppDriver app, String text) {
        List<AdapterView<?>> lists = new ArrayList<>();
        // mViews is WindowManagerGlobal's private list of root views, one per window, which brings
        // dialogs and context menus into reach as well as the activity; walking it from the end
        // puts the newest window first, so a dialog's list is searched before the screen beneath
        // it.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0; i--) {
            collectLists(roots.get(i), lists);
        }
        for (AdapterView<?> list : lists) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // A null convertView makes the adapter build a fresh row, so items scrolled out of
                // sight are found as well; the first row that matches wins, and that row is passed
                // to performItemClick as the clicked view.
                View row = list.getAdapter().getView(i, null, list);
                if (shows(row, text)) {
                    list.performItemClick(row, i, list.getAdapter().getItemId(i));
                    app.step();
                    return;
                }
            }
        }
        // Failing here keeps a wrong text from silently tapping nothing.
        throw new AssertionError("no item shows " + text);
    }

    private static void collectLists(View v, List<AdapterView<?>> out) {
        // Invisible or gone views are skipped along with their subtrees, so lists on hidden pages
        // never match; an AdapterView is not searched further, because its rows are reached
        // through its adapter.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof AdapterView) {
            out.add((AdapterView<?>) v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectLists(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static boolean shows(View v, String text) {
        // The match is on the whole text of any TextView, including buttons and checkboxes, so
        // "上海" does not match a row reading "北京→上海，有10吨钢材".
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the result rows the list shows, in list order. */
    static List<String> rows(SearchActivity search) {
        ListView list = search.findViewById(R.id.search_list);
        // XListView's adapter is a HeaderViewListAdapter because of its header and footer;
        // unwrapping it leaves only the result rows, so index 0 is the first result and not the
        // header.
        ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            texts.add(String.valueOf(((TextView) rows.getView(i, null, list).findViewById(R.id.msg_tv)).getText()));
        }
        return texts;
    }

    static String text(Activity a, int id) {
        // String.valueOf turns a null text into "null" rather than throwing.
        return String.valueOf(((TextView) a.findViewById(id)).getText());
    }

    @Test
    public void searchFromCityPagesAndSwitches() {
        // Only the twelve goods postings from 北京 to 上海 match; the other routes and the truck
        // posting (intCol "2") on the same route must be left out, which keeps the total at 12.
        PostingsArea postings = postings(app);
        for (int i = 1; i <= 12; i++) {
            postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材" + i));
        }
        postings.addPosting(OWNER, goods("北京", "北京", "广东", "广州", "北京→广州，有10吨钢材"));
        postings.addPosting(OWNER, goods("天津", "天津", "上海", "上海", "天津→上海，有10吨钢材"));
        postings.addPosting(OWNER, goods("上海", "上海", "北京", "北京", "上海→北京，有10吨钢材"));
        JSONObject truck = goods("北京", "北京", "上海", "上海", "北京→上海，有9.6米厢式车");
        truck.put("intCol", "2");
        postings.addPosting(OWNER, truck);

        SearchActivity search = openSearch(app, "13800000001");
        // The from button is never set by the test, so this checks the screen's starting city.
        assertEquals("北京", text(search, R.id.from_btn));
        click(app, search, R.id.to_btn);
        app.waitForScreen(CommCityActivity.class, 5000);
        tapItem(app, "上海");
        app.click("完成");
        assertEquals("上海", text(search, R.id.to_btn));

        click(app, search, R.id.search_btn);
        // The first page holds 10 rows, newest first, so posting 12 is row 0, and the footer
        // offers the remaining 12 − 10 = 2.
        app.waitFor(() -> SearchActivity.dataList.size() == 10, 10000);
        assertEquals("(12)", text(search, R.id.total_tv));
        assertEquals("北京→上海，有10吨钢材12", rows(search).get(0));
        XListView list = search.findViewById(R.id.search_list);
        assertEquals("查看最后2条", String.valueOf(list.mFooterView.mHintView.getText()));

        // The footer click loads the next page and appends it, so row 11 is posting 1, the oldest.
        list.mFooterView.performClick();
        app.waitFor(() -> SearchActivity.dataList.size() == 12, 10000);
        assertEquals("北京→上海，有10吨钢材1", rows(search).get(11));
        assertEquals("全部已加载", String.valueOf(list.mFooterView.mHintView.getText()));

        // Switching swaps from and to and searches again; of the seeded postings only 上海→北京 fits
        // the new route.
        click(app, search, R.id.switch_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 1, 10000);
        assertEquals("上海", text(search, R.id.from_btn));
        assertEquals("北京", text(search, R.id.to_btn));
        assertEquals("[上海→北京，有10吨钢材]", rows(search).toString());
    }

    @Test
    public void autoRefreshAnnouncesNewPostingsWithSound() {
        // Six postings fit on one page, so the first search loads them all.
        PostingsArea postings = postings(app);
        for (int i = 1; i <= 6; i++) {
            postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材" + i));
        }
        SearchActivity search = openSearch(app, "13800000001");
        click(app, search, R.id.search_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 6, 10000);
        assertTrue(((CheckBox) search.findViewById(R.id.refresh_cb)).isChecked());
        SoundPool sounds = ReflectionHelpers.getField(search, "sp");
        // The sound is marked as loaded, as a real SoundPool would report, so the shadow records
        // the later play of goods1.
        shadowOf(sounds).notifyResourceLoaded(R.raw.goods1, true);

        XListView list = search.findViewById(R.id.search_list);
        // Scrolling off the top makes the refresh announce new postings in the banner instead of
        // reloading them in place.
        list.setSelection(3);
        app.step();
        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，新的货"));
        // Advancing the looper clock by ten seconds lets the delayed refresh work run without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TextView banner = search.findViewById(R.id.newcount_tv);
        app.waitFor(() -> banner.getVisibility() == View.VISIBLE, 10000);
        assertEquals("点击查看新货源(1)", String.valueOf(banner.getText()));
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.goods1));

        // Tapping the banner reloads the list, putting the new posting first and raising the total
        // to 7.
        banner.performClick();
        app.waitFor(() -> SearchActivity.dataList.size() == 7, 10000);
        assertEquals("(7)", text(search, R.id.total_tv));
        assertEquals("北京→上海，新的货", rows(search).get(0));

        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，再新的货"));
        // The request count is taken before the pull, so the wait below can tell when both the
        // search and the count that follows it have been answered.
        int searched = app.server.received(Endpoint.EPH, "124").size();
        pullDown(app, list);
        app.waitFor(() -> SearchActivity.dataList.size() == 8, 10000);
        assertEquals("(8)", text(search, R.id.total_tv));

        // At the top, new postings are reloaded in place; a reload the server refuses keeps the rows.
        // The search, and the count that a new search starts at once, are answered.
        app.waitFor(() -> app.server.received(Endpoint.EPH, "124").size() >= searched + 2
                && AppDriver.tasksIdle(), 10000);
        int asked = app.server.received(Endpoint.EPH, "124").size();
        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，最新的货"));
        // At the top of the list the refresh now asks the server for new postings instead of
        // showing the banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // The count is in, its answer not yet handed to the screen.
        AppDriver.awaitTasks(() -> app.server.received(Endpoint.EPH, "124").size() > asked, 10000);
        // Once the key expires, the reload that follows the count is refused; the fresh toast
        // proves the refusal reached the screen, and 8 rows remain while the newest posting is
        // never added.
        app.server.expireKey("13800000001");
        ShadowToast.reset();
        assertTrue(app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        assertEquals(8, SearchActivity.dataList.size());
    }

    /** A finger pulling the list down from its top and letting go. */
    static void pullDown(AppDriver app, View list) {
        // Every event shares one down and event time; the finger goes down at y 50 and moves from
        // 100 to 800 in 15 steps of 50 px, a pull of 750 px before it is let go at 800.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 800; y += 50) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 800, 0));
        app.step();
    }

    @Test
    public void historyRowOfAnEarlierSessionSearchesAgain() {
        // These two searches, 北京→上海 with 1 row and 北京→全国 with 2, become history rows.
        PostingsArea postings = postings(app);
        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材"));
        postings.addPosting(OWNER, goods("北京", "北京", "广东", "广州", "北京→广州，有10吨钢材"));
        SearchActivity search = openSearch(app, "13800000001");
        click(app, search, R.id.to_btn);
        app.waitForScreen(CommCityActivity.class, 5000);
        tapItem(app, "上海");
        app.click("完成");
        click(app, search, R.id.search_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 1, 10000);
        click(app, search, R.id.to_btn);
        app.waitForScreen(CommCityActivity.class, 5000);
        tapItem(app, "全国");
        app.click("完成");
        click(app, search, R.id.search_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 2, 10000);

        // Restarting the app gives a new session and a new SearchActivity, checked by the identity
        // test below.
        app.start();
        app.waitForScreen(MainActivity.class, 20000).findViewById(R.id.goods_btn).performClick();
        IndexActivity index = app.waitForScreen(IndexActivity.class, 20000);
        app.step();
        SearchActivity again = (SearchActivity) index.getLocalActivityManager().getActivity("tab0");
        assertTrue(again != search);
        // Only list items are tapped, so this hits the history row showing 上海 on the new search
        // tab; rerunning it restores the destination and finds the single matching posting.
        tapItem(app, "上海");
        app.waitFor(() -> text(again, R.id.total_tv).equals("(1)"), 10000);
        assertEquals("上海", text(again, R.id.to_btn));
        assertEquals("[北京→上海，有10吨钢材]", rows(again).toString());
    }
}
