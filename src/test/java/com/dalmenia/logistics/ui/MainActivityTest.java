/*
 * Each test starts logged in on home. tile taps a home button and returns the activity that
 * IndexActivity then shows, after checking the tab index. Because a tile leaves IndexActivity on
 * top, restart builds a new AppDriver whose start logs in by itself and lands back on home. The
 * about test also checks that 返回 returns home.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J6 home: the tiles open IndexActivity on tabs 0, 1 and 2; about_btn opens AboutUsActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String PHONE = "13800000001";

    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        app.logIn(PHONE, "pass123");
    }

    /** Taps a tile on home and returns the tab screen's shown tab. */
    private Class<?> tile(int id, int tab) {
        Taps.tap(app, id);
        IndexActivity index = app.waitForScreen(IndexActivity.class, 5000);
        // The tab index is checked here; the caller compares the returned class.
        assertEquals(tab, index.getTabHost().getCurrentTab());
        return index.getCurrentActivity().getClass();
    }

    /** A new start, which logs in by itself and lands on home. */
    private void restart() {
        // Auto-login works because the boxes were left ticked by logIn in setUp.
        app = new AppDriver();
        app.start();
        app.waitForScreen(MainActivity.class, 20000);
    }

    @Test
    public void tilesOpenTheirTabs() {
        assertEquals(SearchActivity.class, tile(R.id.goods_btn, 0));
        // After a tile, IndexActivity is current rather than home, so the app is restarted before
        // the next tile.
        restart();
        assertEquals(PublishActivity.class, tile(R.id.truck_btn, 1));
        restart();
        assertEquals(TruckInfoActivity.class, tile(R.id.mytruck_btn, 2));
    }

    @Test
    public void aboutShowsTheVersionAndTheServicePhone() {
        Taps.tap(app, R.id.about_btn);
        AboutUsActivity about = app.waitForScreen(AboutUsActivity.class, 5000);
        assertEquals(Global.VERSION_NAME, ((TextView) about.findViewById(R.id.version_tv)).getText().toString());
        // The build number is fixed; MoreActivityTest's offer of 2084 is shown as a newer version.
        assertEquals("版本号 2083", ((TextView) about.findViewById(R.id.verid_tv)).getText().toString());
        // endsWith because cs_tel puts a label before the number.
        assertTrue(((TextView) about.findViewById(R.id.cs_tel)).getText().toString().endsWith("010-00000000"));
        app.click("返回");
        app.waitForScreen(MainActivity.class, 5000);
    }
}
