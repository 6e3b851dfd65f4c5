/*
 * Tests the offered-update path. The server is told to offer a version, and a stored login name
 * makes the start reach UpgradeActivity. Tapping the button starts DownLoadService, which the test
 * then builds and runs by hand. The first test pumps the main looper one task at a time to catch
 * the progress notification, then checks the saved bytes and the install intent. The second
 * removes the package after the offer and expects a failure toast and no file.
 */
package com.dalmenia.logistics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmenia.logistics.service.DownLoadService;
import com.dalmenia.logistics.util.DataSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

/** J4: an offered update, from the start's dialog through the download to the installer. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private AppDriver app;
    private Application ctx;

    @Before
    public void setUp() {
        app = new AppDriver();
        // Clears offers and accounts left by earlier tests, so each test sets up only what it
        // needs.
        app.server.reset();
        ctx = RuntimeEnvironment.getApplication();
        // A cold start has no session yet (an earlier test's key would be stale here).
        Global.KEY = "";
        Global.USERID = "";
    }

    /** Starts with a stored account, so the start checks for an update and offers it. */
    private void startToUpgradeDialog() {
        // The name is committed before DataSp loads, so the loaded settings already hold the
        // account when the start runs.
        ctx.getSharedPreferences(DataSp.SETTING_FILE, Context.MODE_PRIVATE).edit()
                .putString("charLoginName", "13800000001").commit();
        DataSp.getInstance().load(ctx);
        app.start();
        app.waitForScreen(UpgradeActivity.class, 20000);
    }

    /** Taps "立即更新" and runs the service it starts. */
    private void acceptUpdate() {
        app.click("立即更新");
        // Robolectric records started services rather than running them: the next one must be
        // DownLoadService, and it is created and given onStartCommand directly with that same
        // intent (flags 0, start id 1).
        Intent started = shadowOf(ctx).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownLoadService.class, started).create().get().onStartCommand(started, 0, 1);
    }

    @Test
    public void sureDownloadsThePackageWithProgressAndOpensTheInstaller() throws Exception {
        // 200 KiB from a seeded Random gives the same content every run; the checks below need at
        // least one progress value strictly between 0 and 99 to be seen.
        byte[] pkg = new byte[200 * 1024];
        new Random(7).nextBytes(pkg);
        app.server.offerVersion("2084", "发现新版本", pkg);
        startToUpgradeDialog();
        acceptUpdate();

        // One main-looper task at a time, so the progress notification is seen before the end cancels it.
        ShadowNotificationManager notices = shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));
        String progressText = null;
        int progress = -1;
        Intent installer = null;
        long end = System.currentTimeMillis() + 20000;
        while (installer == null && System.currentTimeMillis() < end) {
            // When the looper is idle, the download thread may still be working, so the loop
            // sleeps instead of spinning; otherwise it runs exactly one task, so each notification
            // update can be read before the next.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            Notification shown = notices.getNotification(0);
            // Only the first notification with id 0 seen is read, since progressText is filled
            // once.
            if (shown != null && progressText == null) {
                // contentView is a RemoteViews; apply inflates it into a real view so its text and
                // progress bar can be read.
                View view = shown.contentView.apply(ctx, new FrameLayout(ctx));
                progressText = ((TextView) view.findViewById(R.id.n_text)).getText().toString();
                progress = ((ProgressBar) view.findViewById(R.id.n_progress)).getProgress();
            }
            // One started activity is taken per pass, so earlier intents such as the log-in screen
            // are drained and do not hide the installer.
            Intent next = shadowOf(ctx).getNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                installer = next; // the app's own screens (the start goes on to log-in) are not it
            }
        }

        assertNotNull("progress notification", progressText);
        assertTrue(progress > 0 && progress < 99);
        // The text is the percentage followed by "% ", e.g. a progress of 37 must read "37% ".
        assertEquals(progress + "% ", progressText);
        // By the end, the notification with id 0 has been cancelled.
        assertNull(notices.getNotification(0));
        // The saved name is "eph_" plus the offered version code, in the app's files directory.
        File saved = new File(ctx.getFilesDir(), "eph_2084.apk");
        assertArrayEquals(pkg, Files.readAllBytes(saved.toPath()));
        assertNotNull("installer", installer);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(saved.getPath(), installer.getData().getPath());
    }

    @Test
    public void aPackageGoneFromTheServerFailsWithAMessage() {
        app.server.offerVersion("2084", "发现新版本");
        startToUpgradeDialog();
        // The reset comes after the dialog is shown but before the tap, so the offer was seen, yet
        // the package is gone when the download asks for it.
        app.server.reset();
        acceptUpdate();
        assertTrue(app.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 20000));
        // A failed download leaves no file behind.
        assertFalse(new File(ctx.getFilesDir(), "eph_2084.apk").exists());
    }
}
