/*
 * openMore and clickRow are shared with the share and feedback tests. openMore logs in, opens the
 * goods tile and switches to tab 4. clickRow builds the row view from the adapter, calls
 * performItemClick, steps, and returns whatever activity is then on top. One test maps rows to
 * screens; the other follows the static MoreActivity.hasNew badge through no offer, an offer, and
 * the upgrade screen.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.UpgradeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** J21: the More tab, what its rows open, and the new-version badge on row 6. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {
    static final String PHONE = "13800000001";
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        MoreActivity.hasNew = false;
        // PublishActivity.tabhost is static, so it is cleared to make row 0's check read this
        // test's Publish screen.
        PublishActivity.tabhost = null;
    }

    /** Logs in, opens the goods tile and then the More tab (tab 4); returns MoreActivity. */
    public static MoreActivity openMore(AppDriver app) {
        // logIn returns the home screen, whose goods button opens IndexActivity.
        app.logIn(PHONE, "123456").findViewById(R.id.goods_btn).performClick();
        IndexActivity index = app.waitForScreen(IndexActivity.class, 20000);
        index.getTabHost().getTabWidget().getChildTabViewAt(4).performClick();
        app.step();
        return (MoreActivity) index.getLocalActivityManager().getActivity("tab4");
    }

    /** Taps a row of the More list; returns what is then on top. */
    public static Activity clickRow(AppDriver app, MoreActivity more, int row) {
        ListView list = more.findViewById(R.id.more_lv);
        // Passing a null convertView makes the adapter build a fresh row view; position and id are
        // both the row number.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        app.step();
        return app.current();
    }

    private static TextView row(MoreActivity more, int row) {
        ListView list = more.findViewById(R.id.more_lv);
        // The row's item_tv, whose right-hand compound drawable is the update badge.
        return list.getAdapter().getView(row, null, list).findViewById(R.id.item_tv);
    }

    @Test
    public void rowsOpenTheirScreens() {
        MoreActivity more = openMore(app);
        IndexActivity index = (IndexActivity) app.current();

        clickRow(app, more, 0);
        // Row 0 switches IndexActivity to tab 1 and the Publish screen's own tab host to its tab
        // 1.
        assertEquals(1, IndexActivity.tabhost.getCurrentTab());
        assertEquals(1, PublishActivity.tabhost.getCurrentTab());

        // Rows switch tabs, so More is brought back before the next click.
        index.getTabHost().setCurrentTab(4);
        Activity top = clickRow(app, more, 1);
        assertEquals(0, IndexActivity.tabhost.getCurrentTab());
        assertTrue(top instanceof SearchSetActivity);
        // The search-settings screen gets an info extra whose JSON sets intCol to "2".
        assertTrue(top.getIntent().getStringExtra("info").contains("\"intCol\":\"2\""));
        top.finish();
        app.step();

        index.getTabHost().setCurrentTab(4);
        // screens[row - 2] belongs to row; row 6 is null and skipped because the next test covers
        // it.
        Class<?>[] screens = { MyMsgActivity.class, UserInfoActivity.class, UserPwdActivity.class,
                SettingActivity.class, null, CodeShareActivity.class, AboutUsActivity.class,
                FeedbackActivity.class };
        for (int row = 2; row <= 9; row++) {
            if (screens[row - 2] == null) {
                continue;
            }
            top = clickRow(app, more, row);
            assertEquals("row " + row, screens[row - 2], top.getClass());
            // Finishing and stepping removes the screen before the next row is clicked.
            top.finish();
            app.step();
        }
    }

    /** Row 6: no badge and "up to date" without an offer; with one, the badge and then the dialog. */
    @Test
    public void rowSixChecksForUpdateAndOpensUpgrade() {
        MoreActivity more = openMore(app);
        // Index 2 of getCompoundDrawables is the right-hand drawable; null means no badge.
        assertNull(row(more, 6).getCompoundDrawables()[2]);
        clickRow(app, more, 6);
        app.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());

        app.server.offerVersion("2084", "发现新版本2084");
        clickRow(app, more, 6);
        // This click checks again; once the server offers a newer version, hasNew turns true and
        // the badge appears.
        app.waitFor(() -> MoreActivity.hasNew, 10000);
        assertNotNull(row(more, 6).getCompoundDrawables()[2]);

        // With hasNew set, the third click opens UpgradeActivity instead of checking again.
        UpgradeActivity upgrade = (UpgradeActivity) clickRow(app, more, 6);
        assertEquals("发现新版本2084", ((TextView) upgrade.findViewById(R.id.content)).getText().toString());
    }
}
