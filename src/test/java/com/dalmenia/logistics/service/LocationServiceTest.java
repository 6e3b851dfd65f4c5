/*
 * Tests GPS reporting. After a login, the "WakeUp" alarm and the LocationService the app started,
 * each Device.moveTo delivers a fix that the service sends as command 150, which the server's
 * GpsArea keeps. Losing the network is simulated by clearing the active network info; fixes then
 * land in tb_gps, counted by GpsDao, and go out once a later report gets through. The tests cover
 * a normal report, a failed fix, a destroyed service, the offline cache, and a status "4" answer
 * that turns Global.location off.
 */
package com.dalmenia.logistics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.db.GpsDao;
import com.dalmenia.logistics.util.AlarmManagerUtil;
import com.dalmenia.logistics.util.DataSp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.Endpoint;
import replacement.GpsArea;

/** J27: GPS reports (AlarmReceiver "WakeUp", LocationService, cmd 150, tb_gps). */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {
    private static final String PHONE = "13800000027";
    private AppDriver app;
    private GpsArea gps;
    private ConnectivityManager cm;
    private NetworkInfo network;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        gps = app.server.area(GpsArea.class);
        AlarmManagerUtil.amu = null; // the singleton keeps the first context it was given
        // Set true both here and in tearDown, because the status-4 test leaves it false and the
        // other tests need reporting on from the start.
        Global.location = true;
        cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network info is saved before any test clears it, so tests can put it back.
        network = cm.getActiveNetworkInfo();
        Device.allowLocation();
    }

    @After
    public void tearDown() {
        Global.location = true;
    }

    /** Logs in, waits for the profile (it gives the phone the reports carry) and the wake-up. */
    private LocationService logInAndWakeUp() {
        app.logIn(PHONE, "123456");
        app.waitFor(() -> PHONE.equals(DataSp.getInstance().getCharLoginName()), 10000);
        Device.fireAlarm("WakeUp");
        return Device.startService(LocationService.class);
    }

    private boolean reported(double latitude) {
        for (JSONObject fix : gps.fixes()) {
            // Compares String.valueOf(latitude) with the reported value, so 30.5 matches "30.5".
            if (String.valueOf(latitude).equals(fix.getString("Latidute"))) {
                return true;
            }
        }
        return false;
    }

    private int cached() {
        return new GpsDao(RuntimeEnvironment.getApplication()).findCount();
    }

    @Test
    public void afterTheWakeUpAlarmTheDevicesLocationReachesTheServer() {
        logInAndWakeUp();
        Device.moveTo(39.9042, 116.4074);
        assertTrue(app.waitFor(() -> gps.fixes().size() == 1, 10000));
        JSONObject fix = gps.fixes().get(0);
        assertEquals(PHONE, fix.getString("Mobile"));
        // CreateUser carries the server account's intUserID, which the login gave the app.
        assertEquals(app.server.account(PHONE).intUserID, fix.getString("CreateUser"));
        assertEquals("39.9042", fix.getString("Latidute"));
        assertEquals("116.4074", fix.getString("Longidute"));
        assertEquals("0", fix.getString("locationType")); // network provider
    }

    /** A failed lookup (latitude 4.9E-324) is neither sent nor cached; the next fix is sent. */
    @Test
    public void aFailedFixIsNeitherSentNorCached() {
        logInAndWakeUp();
        // The failed fix is given once online and once offline, so both the send path and the
        // cache path must drop it.
        Device.moveTo(4.9E-324, 4.9E-324);
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.moveTo(4.9E-324, 4.9E-324);
        assertEquals(0, cached());
        shadowOf(cm).setActiveNetworkInfo(network);
        Device.moveTo(30.5, 120.5);
        assertTrue(app.waitFor(() -> reported(30.5), 10000));
        // Exactly one fix reached the server: the good one.
        assertEquals(1, gps.fixes().size());
    }

    /** Once the service is destroyed (the exit stops it), the device's moves are no longer sent. */
    @Test
    public void aDestroyedServiceReportsNoMore() {
        LocationService service = logInAndWakeUp();
        Device.moveTo(30.6, 120.6);
        assertTrue(app.waitFor(() -> reported(30.6), 10000));
        // onDestroy is called directly on the instance startService returned.
        service.onDestroy();
        Device.moveTo(30.7, 120.7);
        // A condition that never holds just lets a second pass, so a late report would have
        // arrived before the check.
        app.waitFor(() -> false, 1000);
        assertFalse(reported(30.7));
    }

    @Test
    public void fixesTakenOfflineAreCachedAndSentOnceOnline() {
        logInAndWakeUp();
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.moveTo(30.1, 120.1);
        // Offline, the fix is cached at once, by the time moveTo's idle returns.
        assertEquals(1, cached());

        shadowOf(cm).setActiveNetworkInfo(network);
        // A report that gets through sends the cache after it (the loader thread may take the
        // rows on the next report).
        for (int i = 1; i <= 3 && !reported(30.1); i++) {
            Device.moveTo(30.1 + i, 120.1);
            app.waitFor(() -> reported(30.1), 5000);
        }
        assertTrue(reported(30.1));
        assertTrue(app.waitFor(() -> cached() == 0, 5000));
    }

    @Test
    public void status4StopsReportingAndDropsTheCache() {
        logInAndWakeUp();
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.moveTo(30.1, 120.1);
        assertEquals(1, cached());

        shadowOf(cm).setActiveNetworkInfo(network);
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSubscriberId("460001234567890"); // another SIM: the server answers "4"
        Device.moveTo(30.2, 120.2);
        // The "4" answer turns Global.location off, and the cached row is dropped, not sent.
        assertTrue(app.waitFor(() -> !Global.location, 10000));
        assertEquals(0, cached());

        // One more move online and one offline: afterwards exactly one command 150 ever reached
        // the server (the one answered "4"), so neither move was sent, and nothing was cached.
        Device.moveTo(30.3, 120.3);
        shadowOf(cm).setActiveNetworkInfo(null);
        Device.moveTo(30.4, 120.4);
        app.waitFor(() -> false, 1000);
        assertEquals(1, app.server.received(Endpoint.EPH, "150").size());
        assertEquals(0, cached());
        // The fix that received the "4" is not kept among the server's fixes.
        assertFalse(reported(30.2));
        shadowOf(cm).setActiveNetworkInfo(network);
    }
}
