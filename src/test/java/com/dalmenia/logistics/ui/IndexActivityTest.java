/*
 * Logs in and opens the goods tile, then clicks each of the five tab indicators in turn and checks
 * which activity class IndexActivity shows. Finally, More's 找车源 row must switch the tab host from
 * outside through the static IndexActivity.tabhost.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J7 tabs: IndexActivity's five tabs, and other screens switching them through IndexActivity.tabhost. */
@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

    @Test
    public void switchesAmongItsFiveTabsAndOtherScreensSwitchIt() {
        AppDriver app = new AppDriver();
        app.server.reset();
        app.logIn("13800000001", "pass123");
        Taps.tap(app, R.id.goods_btn);
        IndexActivity index = app.waitForScreen(IndexActivity.class, 5000);

        // Array position equals tab index; reordering the tabs breaks this check.
        Class<?>[] screens = { SearchActivity.class, PublishActivity.class, TruckInfoActivity.class,
                FavActivity.class, MoreActivity.class };
        for (int tab = 0; tab < 5; tab++) {
            index.getTabWidget().getChildTabViewAt(tab).performClick();
            // step lets the click run before getCurrentActivity is read.
            app.step();
            assertEquals(screens[tab], index.getCurrentActivity().getClass());
        }
        // More's 找车源 row switches to the search tab through IndexActivity.tabhost
        Taps.tapRow(app, "找车源");
        assertEquals(SearchActivity.class, index.getCurrentActivity().getClass());
    }
}
