/*
 * Static helpers that do for the tests what the system would do in the background. They fire a
 * scheduled alarm by its intent's action, create a service the app asked to start, grant location
 * permissions, and advance the clock five minutes before delivering a network fix. Each helper
 * idles the main looper afterwards, so work the app posts in response has run before it returns.
 */
package com.dalmenia.logistics.service;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * What Android does for the app in the background jobs' tests, which Robolectric leaves to the
 * test: firing the app's scheduled alarms, creating the services the app started, and giving the
 * device a location some minutes later.
 */
public final class Device {
    private Device() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Fires the scheduled alarm whose broadcast has this action; fails if none is scheduled. */
    public static void fireAlarm(String action) {
        AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Matches on the action of the intent kept in the alarm's PendingIntent; alarms without an
        // operation are skipped, and only the first match fires.
        for (ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (alarm.operation != null
                    && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                shadowOf(am).fireAlarm(alarm);
                // Runs the receiver's follow-up work on the main looper before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm scheduled for " + action);
    }

    /**
     * Creates and starts the service of this class that the app asked for with startService (the
     * other started services are left alone); fails if the app started none.
     */
    public static <S extends Service> S startService(Class<S> cls) {
        Intent started = null;
        List<Intent> others = new ArrayList<>();
        Intent next;
        // The started-service queue can only be read from the front, so it is drained whole: the
        // first intent naming cls is kept and every other one is set aside.
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            if (started == null && next.getComponent() != null
                    && cls.getName().equals(next.getComponent().getClassName())) {
                started = next;
            } else {
                others.add(next);
            }
        }
        for (Intent other : others) {
            // Put back in their original order, so later calls still find them; a second intent
            // for cls goes back too.
            app().startService(other); // back in the queue
        }
        if (started == null) {
            throw new AssertionError("the app did not start " + cls.getSimpleName());
        }
        // create, then startCommand with flags 0 and start id 1, the lifecycle a newly started
        // service gets.
        ServiceController<S> controller = Robolectric.buildService(cls, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Lets the location services run (the manifest asks for them; the user allows them). */
    public static void allowLocation() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Five minutes (the report interval the server gives) pass, then the network provider finds
     * the device at this place.
     */
    public static void moveTo(double latitude, double longitude) {
        // Advances the clock five minutes and runs every main-looper task due in that time, before
        // the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // 30 m accuracy, with both wall time and elapsed time set to now, so the fix is current.
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to the listeners registered with the location manager, and idle then
        // runs what they post.
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
