/*
 * Favourites postings from the search detail screen and checks the favourites tab: its title
 * count, newest-first order, opening a stored row, and deleting one in select mode. The static
 * helpers are shared with MyInfoActivityTest. favourite expects a result list on screen and
 * returns to IndexActivity, and openFavourites expects IndexActivity to be current.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.SearchActivityTest.OWNER;
import static com.dalmenia.logistics.ui.SearchActivityTest.click;
import static com.dalmenia.logistics.ui.SearchActivityTest.goods;
import static com.dalmenia.logistics.ui.SearchActivityTest.openSearch;
import static com.dalmenia.logistics.ui.SearchActivityTest.postings;
import static com.dalmenia.logistics.ui.SearchActivityTest.tapItem;
import static com.dalmenia.logistics.ui.SearchActivityTest.text;
import static com.dalmenia.logistics.ui.SearchDetailActivityTest.VIEWER;
import static com.dalmenia.logistics.ui.SearchDetailActivityTest.paidViewer;
import static com.dalmenia.logistics.ui.SearchDetailActivityTest.phones;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import replacement.PostingsArea;

/** J12: favourites, stored from the detail screen and listed on tab 3. */
@RunWith(RobolectricTestRunner.class)
public class FavActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // The search screens keep static state that outlives a test in the same JVM, so it is
        // cleared before each test.
        SearchActivityTest.resetStatics();
    }

    /** Opens the result row, favourites it and goes back to the list. */
    static void favourite(AppDriver app, String row) {
        // The row is found by its text, so it must be in the list already loaded.
        tapItem(app, row);
        Activity detail = app.waitForScreen(SearchDetailActivity.class, 5000);
        click(app, detail, R.id.fav_btn);
        click(app, detail, R.id.back_btn);
        // The back button returns to the tab host, which the next favourite or openFavourites
        // relies on.
        app.waitForScreen(IndexActivity.class, 5000);
    }

    /** Shows tab 3 and returns the FavActivity. */
    static FavActivity openFavourites(AppDriver app) {
        IndexActivity index = app.waitForScreen(IndexActivity.class, 5000);
        index.getTabHost().getTabWidget().getChildTabViewAt(3).performClick();
        app.step();
        // The tab's activity is registered under "tab3" in the tab host's LocalActivityManager;
        // the cast fails if tab 3 holds something else.
        return (FavActivity) index.getLocalActivityManager().getActivity("tab3");
    }

    static List<String> favRows(FavActivity fav) {
        // Reads the msg_tv text of each fav_lv row, top to bottom.
        return Taps.rowTexts(fav.findViewById(R.id.fav_lv), R.id.msg_tv);
    }

    @Test
    public void favouritesListOpenAndDelete() {
        // The detail screen later has to list the owner's phone numbers, which paidViewer sets up
        // for VIEWER.
        paidViewer(app);
        PostingsArea postings = postings(app);
        // Three postings, of which only numbers 1 and 2 are favourited, so the tab must show
        // favourites and not every result.
        for (int i = 1; i <= 3; i++) {
            postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材" + i));
        }
        SearchActivity search = openSearch(app, VIEWER);
        click(app, search, R.id.search_btn);
        // Waits for all three results before tapping; tapping earlier could miss a row.
        app.waitFor(() -> SearchActivity.dataList.size() == 3, 10000);
        favourite(app, "北京→上海，有10吨钢材1");
        favourite(app, "北京→上海，有10吨钢材2");

        FavActivity fav = openFavourites(app);
        // A tab: no 返回, and the back key keeps it, as in the other tabs.
        assertEquals(View.GONE, fav.findViewById(R.id.back_btn).getVisibility());
        fav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        fav.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        app.step();
        assertFalse(fav.isFinishing());
        assertEquals("我的收藏(2)", text(fav, R.id.title_tv));
        // The later favourite, number 2, comes first.
        assertEquals("[北京→上海，有10吨钢材2, 北京→上海，有10吨钢材1]", favRows(fav).toString());

        tapItem(app, "北京→上海，有10吨钢材1");
        Activity detail = app.waitForScreen(SearchDetailActivity.class, 5000);
        assertEquals("北京→上海，有10吨钢材1", text(detail, R.id.detail_tv));
        assertEquals(OWNER + "(北京)", text(detail, R.id.person_tv));
        assertEquals("[13900000009, 010-66666666]", phones(detail).toString());
        // Opened from favourites, the detail screen shows no paging, unlike the "10/12" pager
        // shown when it is opened from My postings.
        assertEquals(View.GONE, detail.findViewById(R.id.page_ll).getVisibility());
        click(app, detail, R.id.back_btn);

        app.waitForScreen(IndexActivity.class, 5000);
        // deleteaction_btn enters select mode. The tap marks a row, delete_btn asks for
        // confirmation, and 确认删除 removes it, so the count falls from 2 to 1.
        click(app, fav, R.id.deleteaction_btn);
        tapItem(app, "北京→上海，有10吨钢材2");
        click(app, fav, R.id.delete_btn);
        app.click("确认删除");
        assertEquals("我的收藏(1)", text(fav, R.id.title_tv));
        assertEquals("[北京→上海，有10吨钢材1]", favRows(fav).toString());
    }
}
