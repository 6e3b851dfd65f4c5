/*
 * Drives the settings screen through the More list and checks what each choice does. Skin and font
 * size reach this screen at once and the More screen on return. Switch and font choices land in
 * the SETTING_FILE preferences and show again on reopening. The base-data update refills two
 * tables of base.db, and exit logs out and ends the process. Each test starts from a fresh
 * AppDriver with its server reset, and ExitGuard turns System.exit into a recorded status so the
 * test JVM keeps running.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.BaseApp;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import replacement.Endpoint;

/** J23: settings applied and kept, base data update, exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    private AppDriver app;
    /**
     * The More screen that opened the settings; tests reopen settings from it and check its
     * restyled rows after 返回.
     */
    private MoreActivity more;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // hasNew is static, so it outlives an activity and a test; clearing it keeps one test's
        // state out of the next.
        MoreActivity.hasNew = false;
    }

    private SettingActivity openSettings() {
        more = MoreActivityTest.openMore(app);
        // Row 5 of the More list opens SettingActivity; the cast fails if that row leads to
        // another screen.
        return (SettingActivity) MoreActivityTest.clickRow(app, more, 5);
    }

    private static int background(View v) {
        // Works only for backgrounds set as plain colors; any other drawable throws
        // ClassCastException.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static View tagged(View root, String tag) {
        return root.findViewWithTag(tag);
    }

    private static float sp(int size) {
        // Converts a font size in sp to the pixels TextView.getTextSize reports, e.g. 20 at a
        // scaledDensity of 1.5 gives 30.0.
        return size * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().scaledDensity;
    }

    @Test
    public void skinAndFontApplyHereAndOnReturn() {
        SettingActivity settings = openSettings();
        // Toggles the skin, then picks the 大 font; both must already show on the open settings
        // screen.
        settings.findViewById(R.id.skin_switch).performClick();
        app.click("大");
        View root = settings.getWindow().getDecorView();
        assertEquals(Color.parseColor("#101010"), background(tagged(root, "TITLE")));
        // 大 gives 20 sp here, while the next test finds 中 stored as 18.
        assertEquals(sp(20), ((TextView) settings.findViewById(R.id.account_label)).getTextSize(), 0.01);

        app.click("返回");
        // The More screen is restyled too once it comes back to the front.
        assertEquals(Color.parseColor("#2B313A"), background(tagged(more.getWindow().getDecorView(), "TITLE")));
        ListView rows = more.findViewById(R.id.more_lv);
        // getChildAt counts laid-out children, so child 3 is a row currently on screen, not
        // necessarily adapter position 3.
        TextView row = rows.getChildAt(3).findViewById(R.id.item_tv);
        assertEquals(sp(20), row.getTextSize(), 0.01);
        assertEquals(Color.WHITE, row.getCurrentTextColor());
    }

    @Test
    public void choicesAreSavedAndShownAgain() {
        SettingActivity settings = openSettings();
        // One click turns each switch off, as the false values read back below show.
        settings.findViewById(R.id.ring_switch).performClick();
        settings.findViewById(R.id.vibrator_switch).performClick();
        settings.findViewById(R.id.receivemsg_switch).performClick();
        app.click("中");
        app.click("返回");

        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(DataSp.SETTING_FILE, Context.MODE_PRIVATE);
        // A default of true makes a missing key fail, so each assertion proves a false was
        // actually written.
        assertFalse(prefs.getBoolean("openRing", true));
        assertFalse(prefs.getBoolean("openVibrator", true));
        assertFalse(prefs.getBoolean("receiveMsg", true));
        // A default of 0 likewise proves 中 was stored as 18.
        assertEquals(18, prefs.getInt("fontSize", 0));

        // Reopening builds a new SettingActivity, so its checked states can only come from what
        // was stored.
        settings = (SettingActivity) MoreActivityTest.clickRow(app, more, 5);
        assertFalse(((CheckBox) settings.findViewById(R.id.ring_switch)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.vibrator_switch)).isChecked());
        assertFalse(((CheckBox) settings.findViewById(R.id.receivemsg_switch)).isChecked());
        // The skin was never touched in this test, so it stays off.
        assertFalse(((CheckBox) settings.findViewById(R.id.skin_switch)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.middlefont_radio)).isChecked());
    }

    @Test
    public void updateBaseDataRefillsCitiesAndBaseData() throws Exception {
        SettingActivity settings = openSettings();
        // Opened before the update so both tables can be emptied first; the same handle counts the
        // rows afterwards.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(settings.getDatabasePath("base.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.delete("tb_city", null, null);
        db.delete("tb_base", null, null);

        app.click("更新基础数据");
        // The toast is checked right after the tap, while the data itself arrives later, hence the
        // wait below.
        assertEquals("开始更新数据...", ShadowToast.getTextOfLatestToast());
        DataSp sp = DataSp.getInstance();
        assertTrue(app.waitFor(() -> {
            // Reloads the stored values on every poll because the app writes them while the test
            // waits; both versions non-empty marks the update done, within 20 s.
            sp.load(settings);
            return !sp.getDataVer().isEmpty() && !sp.getAreaVer().isEmpty();
        }, 20000));
        // Each table must hold exactly as many rows as its TSV file lists.
        assertEquals(rows("tb_city"), count(db, "tb_city"));
        assertEquals(rows("tb_base"), count(db, "tb_base"));
        db.close();
    }

    private static long rows(String table) throws Exception {
        // Counts non-empty lines and drops one, so a file of four non-empty lines and a trailing
        // blank line gives 3.
        return Files.readAllLines(Paths.get("src/main/db/" + table + ".tsv")).stream()
                .filter(line -> !line.isEmpty()).count() - 1;
    }

    private static long count(SQLiteDatabase db, String table) {
        // try-with-resources closes the cursor; moveToFirst is needed before the single count
        // column can be read.
        try (Cursor c = db.rawQuery("select count(*) from " + table, null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Stands in for the process end: System.exit is refused and its status kept. */
    public static class ExitGuard extends SecurityManager {
        /**
         * Written by checkExit on whichever thread calls System.exit and polled by the waiting
         * thread, hence volatile; null means no exit was seen.
         */
        volatile Integer status;

        /** Does the action, then waits for the app's System.exit; returns its status, or null. */
        public static Integer exitOf(AppDriver app, Runnable action) {
            ExitGuard guard = new ExitGuard();
            // Installed only for the action and the wait; the finally removes it whatever happens,
            // so later tests run without it.
            System.setSecurityManager(guard);
            try {
                action.run();
                // The wait's own result is ignored: a timeout just leaves status null, which
                // becomes the return value.
                app.waitFor(() -> guard.status != null, 20000);
            } catch (RuntimeException e) {
                // System.exit, refused on the main looper, ends the wait
            } finally {
                System.setSecurityManager(null);
            }
            return guard.status;
        }

        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            // The status is kept before throwing, so exitOf can return it even though the exit is
            // refused.
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void exitLogsOutAndEndsTheApp() {
        SettingActivity settings = openSettings();
        // Read before exiting; the logout request must carry this same id.
        String userId = DataSp.getInstance().getUserId();
        app.click("退出程序");
        // 确定 in the confirm dialog starts the logout and exit; 0 is the status handed to
        // System.exit.
        assertEquals(Integer.valueOf(0), ExitGuard.exitOf(app, () -> app.click("确定")));
        // The first EPH 105 request the server received holds the user id as intUserID.
        assertEquals(userId, app.server.received(Endpoint.EPH, "105").get(0).getString("intUserID"));
        assertEquals("已退出", ShadowToast.getTextOfLatestToast());
        for (Activity activity : BaseApp.mActivityList) {
            // Every activity the app tracks in mActivityList must be finishing; the class name
            // labels any failure.
            assertTrue(activity.getClass().getSimpleName(), activity.isFinishing());
        }
        assertTrue(settings.isFinishing());
    }
}
