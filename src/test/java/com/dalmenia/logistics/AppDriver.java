/*
 * Drives the app end to end on a single test thread. The constructor clears what an earlier test
 * left in the shared JVM and starts the FreightServer; start then opens the first screen, and
 * every wait loops over step. The stack of Entry records mirrors the activity back stack: launch
 * is the only place it grows and step the only place it shrinks. Screen lookups work on the live
 * windows, so click and shown see dialogs as well as activities. logIn combines these into what a
 * person would do, and it fails with AssertionError when a screen or stored state does not appear
 * in time.
 */
package com.dalmenia.logistics;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.ComponentCaller;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmenia.logistics.ui.LoginActivity;
import com.dalmenia.logistics.ui.MainActivity;
import com.dalmenia.logistics.ui.WelcomeActivity;
import com.dalmenia.logistics.util.DataSp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import replacement.FreightServer;

/**
 * Runs the app as Android would under Robolectric: the launcher activity first, then every activity
 * the app starts, pausing the one below it, handing results back to the starter and resuming it when
 * the top one finishes. The main looper is idled while the app's network threads talk to the
 * replacement server.
 */
public class AppDriver {
    /**
     * One back-stack record: the controller that drives the activity's lifecycle, the intent it
     * was started with, and its request code, which is -1 when the starter expects no result.
     */
    private static class Entry {
        ActivityController<? extends Activity> controller;
        Intent intent;
        int requestCode;
    }

    /**
     * Ordered bottom to top, so the last element is the visible screen.
     */
    private final List<Entry> stack = new ArrayList<>();
    /**
     * Wall time of the last step, so the next step advances the emulated clock by exactly the real
     * time that has passed since.
     */
    private long lastStep = System.currentTimeMillis();
    public final FreightServer server;

    public AppDriver() {
        // Leftover requests from earlier tests are ended before this driver's server and Global
        // settings are put in place.
        endEarlierRequests();
        server = FreightServer.start();
        Global.IsTestEnv = true;
        // Points the app's socket connection at the local machine.
        Global.SOCKET_SERVER = "127.0.0.1";
        Global.KEY = ""; // a fresh process holds no key, so no test starts with another's stale one
        Global.USERID = "";
    }

    /**
     * A new process gets no reply to an earlier one's request: the earlier test's HTTP requests
     * (the xUtils stand-in's threads) and AsyncTasks are let finish, then the main looper, which
     * the tests share, is emptied of all it holds (their replies, and the earlier start's own
     * delayed work), as a new process's would be.
     */
    private static void endEarlierRequests() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each such thread gets up to 30 seconds; a thread still running after that is left
            // behind.
            if (thread.getName().startsWith("HttpUtils ")) {
                try {
                    thread.join(30000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // With an always-true condition, this call simply waits for AsyncTasks to go idle.
        awaitTasks(() -> true, 30000);
        Object queue = Looper.getMainLooper().getQueue();
        List<Handler> stale = new ArrayList<>();
        // The queue's linked list is walked under the queue's own lock, so no message is added or
        // removed mid-walk. The handlers are only collected here and are cleared after the lock is
        // released.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null;
                    m = ReflectionHelpers.getField(m, "next")) {
                stale.add(m.getTarget());
            }
        }
        for (Handler target : stale) {
            // Clearing by handler removes every message and callback that handler owns, no matter
            // when each is due.
            target.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Waits, without running the main looper, until the condition holds and no AsyncTask runs or
     * waits (their results stay posted to the looper), or the time runs out.
     */
    public static void awaitTasks(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms. On timeout it returns without any signal, so a caller that needs
        // certainty must check its condition again.
        while (!(condition.getAsBoolean() && tasksIdle()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * True when no AsyncTask runs, waits in the pool, or waits its turn in AsyncTask's serial
     * executor, whose next task reaches a pool thread only after the one before has let go of its own.
     */
    public static boolean tasksIdle() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // mActive is read under the executor's own monitor, the same lock its synchronized methods
        // hold while handing a task on, so a task that is between the serial queue and the pool is
        // not missed.
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            if (ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") != null) {
                return false;
            }
        }
        return tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }

    /** Starts the app from its launcher activity. */
    public Activity start() {
        // As BaseApp does at a process start: threads left from an earlier test in this JVM may
        // have loaded that test's settings into the shared DataSp.
        DataSp.getInstance().load(RuntimeEnvironment.getApplication());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), WelcomeActivity.class.getName());
        // A request code of -1 marks the launcher start as one that returns no result.
        return launch(launcher, -1);
    }

    @SuppressWarnings("unchecked")
    private Activity launch(Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            // The covered activity is paused and stopped before the new one is created, but not
            // destroyed; step resumes it when the new one finishes.
            top().controller.pause().stop();
        }
        Class<? extends Activity> cls;
        try {
            // The intent must name a component. step drops starts without one before calling this.
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Entry entry = new Entry();
        entry.intent = intent;
        entry.requestCode = requestCode;
        entry.controller = Robolectric.buildActivity(cls, intent);
        // The entry is pushed before setup, so current() already returns the new activity while it
        // runs through create to resume.
        stack.add(entry);
        // setup runs create, start, post-create, resume and visible in one go.
        entry.controller.setup();
        return entry.controller.get();
    }

    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** The activity on top, the one a person sees. */
    public Activity current() {
        return stack.isEmpty() ? null : top().controller.get();
    }

    /** One pass: runs what is posted to the main looper, opens started activities, closes finished ones. */
    public void step() {
        // The emulated clock follows the real one, so the app's delayed work comes due as it would.
        long now = System.currentTimeMillis();
        // Math.max keeps the duration from going negative if the wall clock steps back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        IntentForResult next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult()) != null) {
            // Every start is recorded in both the for-result queue and the plain started queue.
            // Taking one from each keeps the two aligned, so the same start is not seen again
            // later.
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next.intent.getComponent() == null) {
                continue; // dialer, browser, installer: outside the app
            }
            launch(next.intent, next.requestCode);
            // Idling after each launch runs the new activity's posted work, which may start yet
            // another activity that this loop then picks up in the same step.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Scanning from the top down keeps lower indices valid after a removal. It also lets a
        // finishing activity below the top be handled on the next turn, once it has become the
        // top.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry entry = stack.get(i);
            Activity activity = entry.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            boolean wasTop = i == stack.size() - 1;
            stack.remove(i);
            if (wasTop) {
                // Only the top activity is running; a lower entry was already paused and stopped
                // when it was covered.
                entry.controller.pause().stop();
            }
            entry.controller.destroy();
            if (wasTop && !stack.isEmpty()) {
                Activity below = top().controller.get();
                // A requestCode of 0 or more marks a start made for a result. Starts with -1
                // deliver nothing.
                if (entry.requestCode >= 0 && below instanceof ActivityGroup) {
                    // A tab screen started it: the group hands the result to its current tab.
                    ReflectionHelpers.callInstanceMethod(below, "dispatchActivityResult",
                            ClassParameter.from(String.class, ((ActivityGroup) below).getLocalActivityManager().getCurrentId()),
                            ClassParameter.from(int.class, entry.requestCode),
                            ClassParameter.from(int.class, shadowOf(activity).getResultCode()),
                            ClassParameter.from(Intent.class, shadowOf(activity).getResultIntent()),
                            ClassParameter.from(ComponentCaller.class, null),
                            ClassParameter.from(String.class, "ACTIVITY_RESULT"));
                } else if (entry.requestCode >= 0) {
                    // receiveResult uses the entry's starting intent to look up the request code
                    // that the activity below used.
                    shadowOf(below).receiveResult(entry.intent, shadowOf(activity).getResultCode(),
                            shadowOf(activity).getResultIntent());
                }
                // An activity below that is itself finishing is not resumed. The next turn of this
                // loop removes it and resumes whatever lies under it.
                if (!below.isFinishing()) {
                    top().controller.restart().resume();
                }
            }
        }
        // A last idle runs whatever the resumed and destroyed activities posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Steps until the condition holds or the time runs out; returns the condition. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // step runs at least once, even when millis is 0, and the condition is checked after
            // it. The 20 ms sleep lets network and task threads make progress between passes.
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Waits until an activity of the class is on top and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> cls, long millis) {
        // The failure message names the screen actually on top, or "nothing" when the stack is
        // empty.
        if (!waitFor(() -> cls.isInstance(current()), millis)) {
            throw new AssertionError("expected " + cls.getSimpleName() + " on top, found "
                    + (current() == null ? "nothing" : current().getClass().getSimpleName()));
        }
        return cls.cast(current());
    }

    /** Steps until nothing changes on top for the given quiet time (or the limit passes). */
    public Activity settle(long quietMillis, long limitMillis) {
        long end = System.currentTimeMillis() + limitMillis;
        Activity last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            step();
            // Screens are compared by identity, so a new instance of the same screen counts as a
            // change and restarts the quiet period.
            if (current() != last) {
                last = current();
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since > quietMillis) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                break;
            }
        }
        // When the limit passes, it returns whatever is on top without failing.
        return current();
    }

    /**
     * Starts the app with an account on the server and logs in through the login screen, as a
     * person would; returns once MainActivity is on top and the profile (cmd 110, asked for after
     * MainActivity starts) is stored, as it is by a person's first tap.
     */
    public Activity logIn(String loginName, String pwd) {
        // An existing account is reused, so a second logIn with the same name keeps the first
        // password.
        if (server.account(loginName) == null) {
            server.addAccount(loginName, pwd);
        }
        start();
        Activity login = waitForScreen(LoginActivity.class, 20000);
        ((EditText) login.findViewById(R.id.login_id_edit)).setText(loginName);
        ((EditText) login.findViewById(R.id.login_pwd_edit)).setText(pwd);
        click("登录");
        Activity main = waitForScreen(MainActivity.class, 20000);
        // hasInfo in the settings file is the sign that the profile reply has been stored; if it
        // is still missing after 20 seconds, the test fails.
        if (!waitFor(() -> RuntimeEnvironment.getApplication().getSharedPreferences(DataSp.SETTING_FILE,
                Context.MODE_PRIVATE).getBoolean("hasInfo", false), 20000)) {
            throw new AssertionError("the profile (cmd 110) was not stored");
        }
        return main;
    }

    /** Clicks the shown view whose text is exactly the given one, on the top screen or its dialog. */
    public void click(String text) {
        View view = shown(text);
        if (view == null) {
            throw new AssertionError("no view shows \"" + text + "\"");
        }
        view.performClick();
        // Stepping after the click processes whatever the click started or posted before the
        // caller checks anything.
        step();
    }

    /** The shown view with exactly this text, on the top window first (dialogs too), or null. */
    public static View shown(String text) {
        View view = null;
        // WindowManagerGlobal keeps root views in the order their windows were added, so searching
        // from the end checks a dialog before the activity beneath it.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (int i = roots.size() - 1; i >= 0 && view == null; i--) {
            view = find(roots.get(i), text);
        }
        return view;
    }

    /** The shown view with exactly this text below v, or null. */
    public static View find(View v, String text) {
        // A view that is not VISIBLE hides its whole subtree, matching what is on screen. The
        // search is depth-first and returns the first match in child order.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Buttons and EditTexts are TextViews too, so they match on their text. The comparison is
        // exact, including case and spaces.
        if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts of the shown TextViews (buttons and boxes included) on the top screen. */
    public List<String> visibleTexts() {
        List<String> texts = new ArrayList<>();
        // Only the top activity's decor view is read, so unlike shown, this leaves out texts in a
        // dialog window.
        collect(current().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // Empty texts are skipped, and the list follows the tree in pre-order.
            if (t != null && t.length() > 0) {
                texts.add(t.toString());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), texts);
            }
        }
    }

    /** Draws the top screen into a PNG file (needs native graphics). */
    public void screenshot(String path) throws Exception {
        View root = current().getWindow().getDecorView();
        // A view that has not been laid out yet has size 0, so 480x800 is used instead.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
