/*
 * Checks that the daily alarm set at process start zeroes every request counter. After a login,
 * the login and profile counts in CountSp's file are above zero; after "CalendarAlarm" fires, each
 * command in Global.OPERATION_MAP reads 0.
 */
package com.dalmenia.logistics.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.service.Device;
import com.dalmenia.logistics.util.CountSp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J29: the daily counter reset (BaseApp's "CalendarAlarm", TimeTickReceiver, CountSp). */
@RunWith(RobolectricTestRunner.class)
public class TimeTickReceiverTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
    }

    @Test
    public void dailyAlarmClearsTheRequestCounters() {
        app.logIn("13800000029", "123456"); // counts the ping, the login and the profile
        SharedPreferences counts = RuntimeEnvironment.getApplication()
                .getSharedPreferences(CountSp.COUNT_FILE, Context.MODE_PRIVATE);
        // Checked first, so the zeros below show a reset and not counters that were never written.
        assertTrue(counts.getInt(Global.CODE_LOGIN, 0) > 0);
        assertTrue(counts.getInt(Global.CODE_MYINFO, 0) > 0);

        Device.fireAlarm("CalendarAlarm"); // set by BaseApp when the process starts
        for (String cmd : Global.OPERATION_MAP.keySet()) {
            // getInt defaults to 0, so a removed key passes as well as one set to 0; cmd names the
            // failing counter.
            assertEquals(cmd, 0, counts.getInt(cmd, 0));
        }
    }
}
