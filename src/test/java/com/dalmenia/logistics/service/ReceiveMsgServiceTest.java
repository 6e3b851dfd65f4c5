/*
 * Drives the push-message path end to end. After an HTTP login, each of the first two tests fires
 * the wake-up alarm and starts ReceiveMsgService, and waits until PushArea reports the phone
 * online before anything is posted, since a message sent before the socket login has no connection
 * to travel on. A message posted through MessageArea must then come back as a system notification.
 * The boot test skips the HTTP login: it seeds the stored account directly and counts the socket
 * login frames the service sends.
 */
package com.dalmenia.logistics.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.notice.TCPClient;
import com.dalmenia.logistics.ui.SysMsgDetailActivity;
import com.dalmenia.logistics.util.AlarmManagerUtil;
import com.dalmenia.logistics.util.DataSp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import replacement.FreightServer;
import replacement.MessageArea;
import replacement.PushArea;

/** J26: push messages over the socket (ReceiveMsgService, notice.*, the server's push socket). */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMsgServiceTest {
    /**
     * Used as both the HTTP account and the socket login name, so PushArea.online and postMessage
     * refer to the same user.
     */
    private static final String PHONE = "13800000026";
    private AppDriver app;
    private PushArea push;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        push = app.server.area(PushArea.class);
        // Robolectric builds a new application for every test, so a singleton kept from an earlier
        // test would hold a context that no longer runs.
        AlarmManagerUtil.amu = null; // the singleton keeps the first context it was given
    }

    @After
    public void tearDown() {
        // Closes the shared client after each test; otherwise the next test could find the
        // previous connection still online.
        TCPClient.instance().close();
    }

    @Test
    public void postedMessageArrivesAsNotificationThatOpensItsDetail() {
        app.logIn(PHONE, "123456");
        Device.fireAlarm("WakeUp"); // the wake-up alarm the login set, due at once
        Device.startService(ReceiveMsgService.class);
        // Ten seconds for the service to connect and send its socket login.
        assertTrue("socket login", app.waitFor(() -> push.online(PHONE), 10000));

        app.server.area(MessageArea.class).postMessage(PHONE, "1", "0", "运价调整通知", "<p>明日起运价上调</p>");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for exactly one notification, so a message delivered twice would also fail here.
        assertTrue("notification", app.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("e配货-系统消息", n.extras.getString(Notification.EXTRA_TITLE));

        // PendingIntent.send throws a checked exception, which is rethrown as an AssertionError so
        // the test fails and keeps the cause.
        try {
            n.contentIntent.send(); // the user taps it
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        SysMsgDetailActivity detail = app.waitForScreen(SysMsgDetailActivity.class, 5000);
        assertEquals("运价调整通知", ((TextView) detail.findViewById(R.id.msgtitle_tv)).getText().toString());
        // The detail screen shows the send time without its last two characters; for example, a
        // 19-character sendTime is compared on its first 17.
        String sent = app.server.area(MessageArea.class).messages().get(0).sendTime;
        assertEquals(sent.substring(0, sent.length() - 2),
                ((TextView) detail.findViewById(R.id.msgtime_tv)).getText().toString());
    }

    /** A message longer than one 1024-byte read, cut inside a character, arrives whole. */
    @Test
    public void aMessageLongerThanOneReadArrivesWhole() {
        app.logIn(PHONE, "123456");
        Device.fireAlarm("WakeUp");
        Device.startService(ReceiveMsgService.class);
        assertTrue("socket login", app.waitFor(() -> push.online(PHONE), 10000));

        // The body holds 100 copies of an 8-character sentence, 800 characters that take 3 bytes
        // each in UTF-8. That is about 2400 bytes, well over one 1024-byte read, and since 1024 is
        // not a multiple of 3 a read boundary falls inside a character.
        app.server.area(MessageArea.class).postMessage(PHONE, "1", "0", "运价调整通知", "<p>" + "明日起运价上调。".repeat(100) + "</p>");
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue("notification", app.waitFor(() -> shadowOf(nm).getAllNotifications().size() == 1, 10000));
        // Only the title is checked: a notification appears only if the split reads were joined
        // back into one message that could be parsed.
        assertEquals("e配货-系统消息", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * After a boot, BootReceiver starts the service only while receiving messages is on; the
     * service logs in with the stored account, and a refused socket login is retried five times,
     * then given up.
     */
    @Test
    public void bootStartsServiceWhoseRefusedLoginIsRetriedFiveTimes() {
        Context ctx = RuntimeEnvironment.getApplication();
        Global.SOCKET_PORT = FreightServer.PUSH_PORT; // as Global.initHttp does in the test environment
        app.server.addAccount(PHONE, "newpwd");
        // The stored password differs from the one the server holds for this account, so every
        // socket login the service makes is refused.
        ctx.getSharedPreferences(DataSp.SETTING_FILE, Context.MODE_PRIVATE).edit()
                .putString("loginName", PHONE).putString("loginPwd", "oldpwd")
                .putBoolean("receiveMsg", false).commit();
        DataSp.getInstance().load(ctx); // as BaseApp does when the process starts

        // With receiveMsg false, the boot broadcast must leave no started service behind.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.step();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        DataSp.getInstance().setReceiveMsg(true);
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.step();
        // The broadcast only records the start request; the service is actually run here.
        Device.startService(ReceiveMsgService.class);

        // Six login frames: the first attempt plus five retries.
        assertTrue("six logins", app.waitFor(() -> push.received("10").size() >= 6, 10000));
        // A condition that never holds just lets a second pass, so a seventh attempt would have
        // time to show up before the count is checked.
        app.waitFor(() -> false, 1000);
        assertEquals(6, push.received("10").size());
        // Even the last retry sends the stored password, so the service takes its account from
        // DataSp.
        assertEquals("oldpwd", push.received("10").get(5).getString("password"));
        // After giving up, the service leaves the user offline.
        assertFalse(push.online(PHONE));
    }
}
