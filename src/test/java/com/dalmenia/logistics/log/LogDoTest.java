/*
 * Tests that error reports reach the log endpoint: a caught error sent directly through LogDo, and
 * an uncaught worker-thread exception that CrashHandler stores in tb_log and later location
 * reports send. The default uncaught handler is swapped for one that records the throwable in
 * ended, so the test process keeps running, and it is put back after each test. logged scans the
 * server's error logs for a text sent with this test's phone.
 */
package com.dalmenia.logistics.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.db.LogDao;
import com.dalmenia.logistics.service.Device;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.util.AlarmManagerUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import replacement.LogArea;

/** J28: error logs (LogDo, UploadLogTask, CrashHandler, tb_log sent by LocationService). */
@RunWith(RobolectricTestRunner.class)
public class LogDoTest {
    private static final String PHONE = "13800000028";
    private AppDriver app;
    private LogArea logs;
    private Thread.UncaughtExceptionHandler before;
    /** Stands for the platform's handler that CrashHandler hands on to (it would end the process). */
    private final List<Throwable> ended = new ArrayList<>();

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        logs = app.server.area(LogArea.class);
        AlarmManagerUtil.amu = null; // the singleton keeps the first context it was given
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before logIn installs CrashHandler, so CrashHandler finds this recorder as the
        // handler to hand on to; set later, it would replace CrashHandler itself.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        Device.allowLocation();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
    }

    private boolean logged(String text) {
        for (JSONObject log : logs.errorLogs()) {
            // Both must hold: the error text contains the piece, and the report's loginID is this
            // phone.
            if (log.getString("errorInfo").contains(text) && PHONE.equals(log.getString("loginID"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void caughtAndUncaughtErrorsReachTheLogServer() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        app.logIn(PHONE, "123456"); // the start installs CrashHandler
        Device.fireAlarm("WakeUp");
        Device.startService(LocationService.class);
        Device.moveTo(39.9, 116.4); // the first report empties the log table once

        // A caught error, reported where it happens as the screens' catch blocks do.
        LogDo.uploadErrorLog(ctx, PHONE, "列表行出错" + LogDo.getErrorClassMethod());
        // getErrorClassMethod appends the caller's place, so the expected text is the message, the
        // separator and this test class's name.
        assertTrue(app.waitFor(() -> logged("列表行出错--异常位置:" + getClass().getName()), 10000));

        // An uncaught one on a worker thread is kept in tb_log, then the process would end.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("车辆数据损坏");
        });
        worker.start();
        // join makes sure the uncaught handler has finished before the counts are checked.
        worker.join();
        // Exactly one throwable was passed on to the recorder, and one row was stored for it.
        assertEquals(1, ended.size());
        assertEquals(1, new LogDao(ctx).findCount());

        // Later reports send it (the loader thread may take the rows on the next report).
        for (int i = 1; i <= 3 && !logged("车辆数据损坏"); i++) {
            Device.moveTo(39.9 + i, 116.4);
            app.waitFor(() -> logged("车辆数据损坏"), 5000);
        }
        // The stored text starts with the exception class and its message, as Throwable.toString
        // gives them.
        assertTrue(logged("java.lang.IllegalStateException: 车辆数据损坏"));
        // Once sent, the row is removed from tb_log.
        assertTrue(app.waitFor(() -> new LogDao(ctx).findCount() == 0, 5000));
    }

    @Test
    public void aReportWithoutThePhoneStatePermissionKeepsItsText() {
        Context ctx = RuntimeEnvironment.getApplication();
        // No login here, so only the HTTP setup is done before the report.
        Global.initHttp(); // as the start does
        // With the phone-state permission denied, the report must still be sent and keep its text.
        shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        LogDo.uploadErrorLog(ctx, PHONE, "列表行出错");
        assertTrue(app.waitFor(() -> logged("列表行出错"), 10000));
    }
}
