/*
 * Checks that each search adds a history row, that tapping a row reruns that search on the search
 * tab, and that rows can be deleted. Deletion is tested both through select-and-delete mode with
 * its confirm dialog and through the long-press context menu.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.SearchActivityTest.OWNER;
import static com.dalmenia.logistics.ui.SearchActivityTest.click;
import static com.dalmenia.logistics.ui.SearchActivityTest.goods;
import static com.dalmenia.logistics.ui.SearchActivityTest.openSearch;
import static com.dalmenia.logistics.ui.SearchActivityTest.postings;
import static com.dalmenia.logistics.ui.SearchActivityTest.rows;
import static com.dalmenia.logistics.ui.SearchActivityTest.tapItem;
import static com.dalmenia.logistics.ui.SearchActivityTest.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.PostingsArea;

/** J10: search history (SearchHistoryActivity from the search tab's history button). */
@RunWith(RobolectricTestRunner.class)
public class SearchHistoryActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        SearchActivityTest.resetStatics();
    }

    @Test
    public void historyRerunsASearchAndDeletesSelectedAndLongPressedRows() {
        PostingsArea postings = postings(app);
        postings.addPosting(OWNER, goods("北京", "北京", "上海", "上海", "北京→上海，有10吨钢材"));
        postings.addPosting(OWNER, goods("北京", "北京", "广东", "广州", "北京→广州，有10吨钢材"));
        SearchActivity search = openSearch(app, "13800000001");
        // Three searches become three history rows: 北京→全国 with 2 results, 北京→上海 with 1, and the
        // switched 上海→北京 with 0.
        click(app, search, R.id.search_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 2, 10000);
        click(app, search, R.id.to_btn);
        app.waitForScreen(CommCityActivity.class, 5000);
        tapItem(app, "上海");
        app.click("完成");
        click(app, search, R.id.search_btn);
        app.waitFor(() -> text(search, R.id.total_tv).equals("(1)"), 10000);
        click(app, search, R.id.switch_btn);
        app.waitFor(() -> text(search, R.id.total_tv).equals("(0)"), 10000);

        click(app, search, R.id.history_btn);
        Activity history = app.waitForScreen(SearchHistoryActivity.class, 5000);
        app.waitFor(() -> text(history, R.id.title_tv).equals("搜索历史(3)"), 5000);
        // The 全国 row reruns 北京→全国, which brings back both postings, newest first.
        tapItem(app, "全国");
        app.waitFor(() -> SearchActivity.dataList.size() == 2, 10000);
        assertEquals("北京", text(search, R.id.from_btn));
        assertEquals("全国", text(search, R.id.to_btn));
        assertEquals("[北京→广州，有10吨钢材, 北京→上海，有10吨钢材]", rows(search).toString());

        click(app, search, R.id.history_btn);
        Activity again = app.waitForScreen(SearchHistoryActivity.class, 5000);
        app.waitFor(() -> text(again, R.id.title_tv).equals("搜索历史(3)"), 5000);
        // In delete mode a tap selects a row instead of rerunning it; two selected and confirmed
        // leave 3 − 2 = 1.
        click(app, again, R.id.deleteaction_btn);
        tapItem(app, "全国");
        tapItem(app, "上海");
        click(app, again, R.id.delete_btn);
        app.click("确认删除");
        app.waitFor(() -> text(again, R.id.title_tv).equals("搜索历史(1)"), 5000);

        ListView list = again.findViewById(R.id.history_lv);
        // Showing the context menu stands in for a long press; its 删除 item lies in the menu's own
        // window, which tapItem reaches through the window list.
        list.getChildAt(0).showContextMenu();
        app.step();
        tapItem(app, "删除");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("搜索历史(0)", text(again, R.id.title_tv));
    }
}
