/*
 * Tests the publish history screen reached from PublishActivity. Rows are first created by
 * publishing goods postings with PublishActivityTest's helpers. A tapped row then refills the
 * goods form and is sent again, and rows are deleted both through the screen's 删除 button and
 * through a row's context menu. The history title carries the row count, and openHistory waits for
 * it so that every check sees the list once it has loaded.
 */
package com.dalmenia.logistics.ui;

import static com.dalmenia.logistics.ui.PublishActivityTest.LOGIN;
import static com.dalmenia.logistics.ui.PublishActivityTest.countdownEnds;
import static com.dalmenia.logistics.ui.PublishActivityTest.fillGoods;
import static com.dalmenia.logistics.ui.PublishActivityTest.openPublish;
import static com.dalmenia.logistics.ui.PublishActivityTest.paidAndAllowed;
import static com.dalmenia.logistics.ui.PublishActivityTest.pick;
import static com.dalmenia.logistics.ui.PublishActivityTest.publishNow;
import static com.dalmenia.logistics.ui.PublishActivityTest.retype;
import static com.dalmenia.logistics.ui.PublishActivityTest.tap;
import static com.dalmenia.logistics.ui.PublishActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import replacement.Endpoint;

/** J14: the publish history, resending from it and deleting from it. */
@RunWith(RobolectricTestRunner.class)
public class PublishHistoryActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    /** Publishes goods postings of these weights from the goods tab; returns the tab. */
    private PublishActivity published(String... weights) {
        PublishActivity publish = openPublish(app);
        // fillGoods types the first weight. Later weights replace it through retype, so every
        // posting differs from the one before and none meets the repeat refusal.
        fillGoods(app, publish, weights[0]);
        for (int i = 0; i < weights.length; i++) {
            if (i > 0) {
                tap(app, publish, R.id.weightcarry_btn);
                retype(app, weights[i]);
            }
            publishNow(app, publish);
            assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
            // Each countdown is run out so that the publish button is enabled again for the next
            // posting.
            countdownEnds();
        }
        return publish;
    }

    private PublishHistoryActivity openHistory(PublishActivity publish, int rows) {
        tap(app, publish, R.id.history_btn);
        PublishHistoryActivity history = app.waitForScreen(PublishHistoryActivity.class, 5000);
        // The title 发布历史(n) shows that n rows have loaded; for example, published("20", "30",
        // "40") gives 3. The wait's result is ignored.
        app.waitFor(() -> text(history, R.id.title_tv).equals("发布历史(" + rows + ")"), 5000);
        return history;
    }

    @Test
    public void tappedRowRefillsTheFormAndIsSentAgain() throws Exception {
        paidAndAllowed(app);
        synchronized (app.server) {
            // The back office's repeat interval for this account: 1 second.
            app.server.accounts().find(LOGIN).intRePubTimeDept = 1;
        }
        // The interval set to 1 above lets the same content be sent again after a short real wait,
        // later in this test.
        PublishActivity publish = published("20");
        // The destination picked next is on tab 0. The last check shows that the resent posting
        // keeps the row's 全国 and not this 北京.
        PublishActivity.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
        app.step();
        tap(app, publish, R.id.to_btn); // another destination is chosen now
        pick(app, "北京");
        app.click("完成");

        openHistory(publish, 1);
        // Rows show the message without its 广州→全国 start; tapping the row restores the full text in
        // goodsmsg_edit.
        assertTrue(app.visibleTexts().contains("有20吨钢材，需车(货在:佛山)，价格3000元。"));
        pick(app, "有20吨钢材，需车(货在:佛山)，价格3000元。");
        // The row goes back to the publish tab (result 20).
        assertEquals("广州→全国，有20吨钢材，需车(货在:佛山)，价格3000元。", text(publish, R.id.goodsmsg_edit));
        // The refill also switches to tab 1, the goods form, and sets each picker button back to
        // the posting's values.
        assertEquals(1, PublishActivity.tabhost.getCurrentTab());
        assertEquals("20", text(publish, R.id.weightcarry_btn));
        assertEquals("钢材", text(publish, R.id.goodstype_btn));
        assertEquals("3000", text(publish, R.id.freight_btn));
        assertEquals("佛山", text(publish, R.id.goodscity_btn));
        assertTrue(((CheckBox) publish.findViewById(R.id.mobile_cb)).isChecked());
        assertFalse(((CheckBox) publish.findViewById(R.id.localtion_info_cb)).isChecked());

        // 2.1 s of real time passes before the identical content is resent under the 1 s interval
        // set above.
        Thread.sleep(2100);
        publishNow(app, publish);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, app.server.received(Endpoint.EPH, "121").size());
        // get(1) is the resent request; its charProvTo is the row's 全国.
        assertEquals("全国", app.server.received(Endpoint.EPH, "121").get(1).getString("charProvTo"));
    }

    @Test
    public void selectedAndLongPressedRowsAreDeleted() {
        paidAndAllowed(app);
        PublishActivity publish = published("20", "30", "40");
        PublishHistoryActivity history = openHistory(publish, 3);

        // The first 删除 lets rows be chosen; after the 30 row is picked, 删除 and 确认删除 remove it, and
        // the title drops to 2.
        app.click("删除");
        pick(app, "有30吨钢材，需车(货在:佛山)，价格3000元。");
        app.click("删除");
        app.click("确认删除");
        assertTrue(app.waitFor(() -> text(history, R.id.title_tv).equals("发布历史(2)"), 5000));
        assertFalse(app.visibleTexts().contains("有30吨钢材，需车(货在:佛山)，价格3000元。"));

        ListView list = history.findViewById(R.id.history_lv);
        // A long press on the first shown row opens a context menu, and its 删除 removes that row at
        // once, leaving one adapter item.
        list.getChildAt(0).performLongClick();
        app.step();
        pick(app, "删除"); // the context menu's item
        assertEquals(1, list.getAdapter().getCount());
        app.click("返回");
        // Going back and reopening reloads the history from scratch; only the 20 posting remains.
        openHistory(publish, 1);
        assertTrue(app.visibleTexts().contains("有20吨钢材，需车(货在:佛山)，价格3000元。"));

        // A message typed without the full-width comma: its destination runs to the end.
        app.click("返回");
        ((EditText) publish.findViewById(R.id.goodsmsg_edit)).setText("广州→上海急需车");
        // The typed text is sent as it is; afterwards the second row shows 上海急需车.
        publishNow(app, publish);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        openHistory(publish, 2);
        assertTrue(app.visibleTexts().contains("上海急需车"));
    }
}
