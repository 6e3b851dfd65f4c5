/*
 * Drives the message screen end to end: two messages are posted to the fake server, the screen is
 * opened from the More menu, both tabs are shown, the notice is opened in its detail screen, and
 * every share choice is tapped. Shares are checked through static fields on Tencent and
 * WXAPIFactory that hold the last share request. setUp therefore clears them, together with
 * MoreActivity.hasNew, before each test. The SMS choice is checked through the next Intent the
 * application started instead.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import replacement.MessageArea;

/** J22: both message tabs, a message's detail and its share dialog. */
@RunWith(RobolectricTestRunner.class)
public class MyMsgActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        // The server is reset so that only the messages this test posts are listed.
        app.server.reset();
        MoreActivity.hasNew = false;
        // Both share records are static and outlive a test, so a value left over from an earlier
        // test would let the share asserts pass without any share; null means nothing has been
        // shared yet.
        Tencent.lastShareParams = null;
        WXAPIFactory.lastReq = null;
    }

    @Test
    public void listsBothKindsOpensOneAndSharesIt() {
        MessageArea messages = app.server.area(MessageArea.class);
        // Only the notice is kept, because its title, send time and text are compared on the list,
        // on the detail screen and in every share.
        MessageArea.Message notice = messages.postMessage(MoreActivityTest.PHONE, "1", "0", "运价调整通知",
                "<p>下周起运价上调</p>");
        messages.postMessage(MoreActivityTest.PHONE, "2", "52", "新任务", "<p>请确认新任务</p>");

        // The helpers come from MoreActivityTest; row 2 of the More screen leads to MyMsgActivity.
        MyMsgActivity my = (MyMsgActivity) MoreActivityTest.clickRow(app,
                MoreActivityTest.openMore(app), 2);
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("运价调整通知"), 10000));
        // The list shows only the first 19 characters of the send time, so the same cut is
        // compared here and on the detail screen.
        assertTrue(app.visibleTexts().contains(notice.sendTime.substring(0, 19)));

        // tabhost is static on MyMsgActivity, so it is reached through the class and not through
        // the instance my.
        MyMsgActivity.tabhost.getTabWidget().getChildTabViewAt(1).performClick();
        assertTrue(app.waitFor(() -> app.visibleTexts().contains("任务消息"), 10000));

        MyMsgActivity.tabhost.getTabWidget().getChildTabViewAt(0).performClick();
        // step lets the switch back to tab 0 finish before the child activity with tag "tab1" is
        // looked up.
        app.step();
        SysMsgActivity sys = (SysMsgActivity) my.getLocalActivityManager().getActivity("tab1");
        SysMsgActivityTest.list(sys).performItemClick(null, 1, 0);
        SysMsgDetailActivity detail = app.waitForScreen(SysMsgDetailActivity.class, 10000);
        assertEquals("运价调整通知", ((TextView) detail.findViewById(R.id.msgtitle_tv)).getText().toString());
        assertEquals(notice.sendTime.substring(0, 19),
                ((TextView) detail.findViewById(R.id.msgtime_tv)).getText().toString());

        share(R.id.share_qq);
        // After share_qq req_type is 1 and after share_qzone it is 0, which tells the two Tencent
        // shares apart. The summary carries the message's HTML body unchanged.
        assertEquals(1, Tencent.lastShareParams.getInt("req_type"));
        assertEquals("<p>下周起运价上调</p>", Tencent.lastShareParams.getString("summary"));
        assertEquals("http://www.logistics.example", Tencent.lastShareParams.getString("targetUrl"));
        share(R.id.share_qzone);
        assertEquals(0, Tencent.lastShareParams.getInt("req_type"));

        share(R.id.share_wxfriends);
        // The request arrives later, so the test waits for it. lastReq is cleared between the two
        // WX shares so that the second wait ends only on the share_wxcircle request.
        assertTrue(app.waitFor(() -> WXAPIFactory.lastReq != null, 5000));
        assertEquals(SendMessageToWX.Req.WXSceneSession, WXAPIFactory.lastReq.scene);
        assertEquals("<p>下周起运价上调</p>", WXAPIFactory.lastReq.message.description);
        WXAPIFactory.lastReq = null;
        share(R.id.share_wxcircle);
        assertTrue(app.waitFor(() -> WXAPIFactory.lastReq != null, 5000));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, WXAPIFactory.lastReq.scene);

        // The SMS choice does not go through share(). It starts an Activity, and the started
        // Intent is read back for its action and sms_body.
        app.click("分享");
        ShadowDialog.getLatestDialog().findViewById(R.id.share_sms).performClick();
        Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("<p>下周起运价上调</p>", sms.getStringExtra("sms_body"));
    }

    /** Opens the share dialog with the detail screen's button and taps one choice. */
    private void share(int choice) {
        // Each call opens a new dialog, so the latest dialog is the one just shown. step runs the
        // queued work of the choice, after which the dialog must no longer be showing.
        app.click("分享");
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        app.step();
        assertTrue(!dialog.isShowing());
    }
}
