/*
 * Drives advanced search: SearchSetActivity gathers goods type, weight range and truck lengths
 * from ConditionActivity, a paged grid picker, and CommNumActivity, a keypad. 搜索 then returns to
 * the search tab, which shows the conditions in a bar and marks matched values in each row in red.
 * Every seeded posting shares one route and differs in one field, so which rows come back shows
 * what each condition did.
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
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import replacement.PostingsArea;

/** J9: advanced search (SearchSetActivity with ConditionActivity and CommNumActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchSetActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        SearchActivityTest.resetStatics();
    }

    private static JSONObject posting(String intCol, String type, String length, String weight, String unit,
            String msg) {
        // The route is fixed, so only the conditions decide which postings match.
        JSONObject p = goods("北京", "北京", "上海", "上海", msg);
        p.put("intCol", intCol);
        p.put("GoodsType", type);
        p.put("TruckLength", length);
        p.put("GoodsWeight", weight);
        p.put("GoodsUnit", unit);
        return p;
    }

    /** Opens a condition picker from the button and takes the value. */
    private void pick(Activity set, int button, String value) {
        click(app, set, button);
        Activity picker = app.waitForScreen(ConditionActivity.class, 5000);
        // The picker fills its pages after it appears, so the wait is for a grid with an adapter;
        // tapping earlier would find no item.
        app.waitFor(() -> picker.findViewById(R.id.viewPager) != null && hasGrid(picker), 5000);
        tapItem(app, value);
        app.click("确定");
        app.waitForScreen(SearchSetActivity.class, 5000);
    }

    private static boolean hasGrid(Activity a) {
        // The first GridView in tree order stands for the picker's page, and it counts only once
        // its adapter is set.
        return !grids(a.getWindow().getDecorView(), new ArrayList<>()).isEmpty()
                && grids(a.getWindow().getDecorView(), new ArrayList<>()).get(0).getAdapter() != null;
    }

    private static List<GridView> grids(View v, List<GridView> out) {
        // Unlike collectLists, visibility is ignored, so grids on pages not shown are collected
        // too.
        if (v instanceof GridView) {
            out.add((GridView) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                grids(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /** Types a number on the keypad opened from the button. */
    private void type(Activity set, int button, String number) {
        click(app, set, button);
        app.waitForScreen(CommNumActivity.class, 5000);
        // Each character presses the key with that text, so "30" presses 3 and then 0.
        for (char c : number.toCharArray()) {
            app.click(String.valueOf(c));
        }
        app.click("确定");
        app.waitForScreen(SearchSetActivity.class, 5000);
    }

    /** The red parts of a result row's text (the searched values it contains). */
    private static List<String> red(SearchActivity search, int row) {
        ListView list = search.findViewById(R.id.search_list);
        // Position row + 1 skips the list header in the wrapped adapter, so row 0 is the first
        // result.
        View view = list.getAdapter().getView(row + 1, null, list);
        Spanned text = (Spanned) ((TextView) view.findViewById(R.id.msg_tv)).getText();
        List<String> parts = new ArrayList<>();
        for (ForegroundColorSpan span : text.getSpans(0, text.length(), ForegroundColorSpan.class)) {
            // Only spans whose colour is exactly Color.RED count.
            if (span.getForegroundColor() == Color.RED) {
                parts.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            }
        }
        // Spans are ordered by where their text first occurs in the row, so the list reads in row
        // order.
        Collections.sort(parts, (a, b) -> text.toString().indexOf(a) - text.toString().indexOf(b));
        return parts;
    }

    @Test
    public void conditionsNarrowTheSearchAndCleanWidensIt() {
        PostingsArea postings = postings(app);
        // A matches every condition; B is at the upper limits; C is too long, D is another goods
        // type, E too heavy, F in another unit and G a truck posting.
        postings.addPosting(OWNER, posting("1", "钢材", "9.6米", "10", "吨", "A 有10吨钢材，需9.6米车"));
        postings.addPosting(OWNER, posting("1", "钢材", "13米", "20", "吨", "B 有20吨钢材，需13米车"));
        postings.addPosting(OWNER, posting("1", "钢材", "17.5米", "10", "吨", "C 有10吨钢材，需17.5米车"));
        postings.addPosting(OWNER, posting("1", "煤炭", "9.6米", "10", "吨", "D 有10吨煤炭，需9.6米车"));
        postings.addPosting(OWNER, posting("1", "钢材", "9.6米", "30", "吨", "E 有30吨钢材，需9.6米车"));
        postings.addPosting(OWNER, posting("1", "钢材", "9.6米", "10", "方", "F 有10方钢材，需9.6米车"));
        postings.addPosting(OWNER, posting("2", "", "9.6米", "10", "吨", "G 有9.6米车"));
        SearchActivity search = openSearch(app, "13800000001");

        click(app, search, R.id.tosearch_btn);
        Activity set = app.waitForScreen(SearchSetActivity.class, 5000);
        pick(set, R.id.goodstype_btn, "钢材");
        type(set, R.id.goodsweight1_btn, "30");
        type(set, R.id.goodsweight2_btn, "20");
        click(app, set, R.id.search_btn);
        // A minimum of 30 above a maximum of 20 is refused with a toast and no search.
        assertEquals("载重最小值必须小于或等于最大值", ShadowToast.getTextOfLatestToast());
        click(app, set, R.id.goodsweight1_btn);
        app.waitForScreen(CommNumActivity.class, 5000);
        // Two deletes clear "30", and 5 then makes the range 5 to 20, shown on the search tab as
        // "5.0吨-20.0吨".
        click(app, app.current(), R.id.keydelete_iv);
        click(app, app.current(), R.id.keydelete_iv);
        app.click("5");
        app.click("确定");
        app.waitForScreen(SearchSetActivity.class, 5000);
        pick(set, R.id.length2_btn, "13米");
        app.click("搜索");

        app.waitFor(() -> SearchActivity.dataList.size() == 2, 10000);
        assertEquals("找货", text(search, R.id.title_tv));
        assertEquals("钢材    5.0吨-20.0吨    13米", text(search, R.id.trucklength_tv).trim());
        assertEquals(View.VISIBLE, search.findViewById(R.id.condition_bar_rl).getVisibility());
        // Only A and B pass, newest first, so B comes before A.
        assertEquals("[B 有20吨钢材，需13米车, A 有10吨钢材，需9.6米车]", rows(search).toString());
        assertEquals("[10吨, 钢材, 9.6米]", red(search, 1).toString());

        // Clearing drops the conditions and the bar; the six goods postings A to F match the bare
        // route, while truck posting G still does not.
        click(app, search, R.id.clean_btn);
        app.waitFor(() -> SearchActivity.dataList.size() == 6, 10000);
        assertEquals(View.GONE, search.findViewById(R.id.condition_bar_rl).getVisibility());
        assertEquals("(6)", text(search, R.id.total_tv));
    }

    /** The texts of the grid the condition picker shows. */
    private static List<String> shown(Activity picker) {
        GridView grid = grids(picker.getWindow().getDecorView(), new ArrayList<>()).get(0);
        return Taps.rowTexts(grid, R.id.conditon_tv);
    }

    @Test
    public void truckSearchAndLengthsUsedMostComeFirst() {
        PostingsArea postings = postings(app);
        postings.addPosting(OWNER, posting("2", "", "9.6米", "10", "吨", "有9.6米车"));
        postings.addPosting(OWNER, posting("2", "", "13米", "10", "吨", "有13米车"));
        postings.addPosting(OWNER, posting("2", "", "17.5米", "10", "吨", "有17.5米车"));
        postings.addPosting(OWNER, posting("1", "钢材", "9.6米", "10", "吨", "有10吨钢材，需9.6米车"));
        SearchActivity search = openSearch(app, "13800000001");

        click(app, search, R.id.tosearch_btn);
        Activity set = app.waitForScreen(SearchSetActivity.class, 5000);
        click(app, set, R.id.tab2);
        pick(set, R.id.length1_btn, "9.6米");
        pick(set, R.id.length2_btn, "13米");
        app.click("搜索");
        app.waitFor(() -> SearchActivity.dataList.size() == 2, 10000);
        // tab2 switches to truck search: lengths 9.6米 to 13米 keep two trucks, newest first,
        // leaving out 17.5米 and the goods posting.
        assertEquals("找车", text(search, R.id.title_tv));
        assertEquals("[有13米车, 有9.6米车]", rows(search).toString());

        click(app, search, R.id.tosearch_btn);
        set = app.waitForScreen(SearchSetActivity.class, 5000);
        pick(set, R.id.length1_btn, "13米");
        app.click("搜索");
        app.waitFor(() -> SearchActivity.dataList.size() == 1, 10000);
        assertEquals("[有13米车]", rows(search).toString());

        click(app, search, R.id.tosearch_btn);
        set = app.waitForScreen(SearchSetActivity.class, 5000);
        click(app, set, R.id.length1_btn);
        Activity picker = app.waitForScreen(ConditionActivity.class, 5000);
        app.waitFor(() -> hasGrid(picker), 5000);
        // 13米 has been picked twice and 9.6米 once, so 13米 is listed first.
        assertEquals("[13米, 9.6米]", shown(picker).toString());
    }
}
