/*
 * Opens the feedback screen from row 9 of More. The problems chosen there must reach LogArea
 * joined by commas, together with the login name, version and network status. Submitting with
 * nothing chosen must only show a toast.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import replacement.LogArea;

/** J25: feedback with the device state and operation counters reaches the log server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        // hasNew is static and survives between tests, so it is reset to keep another test's
        // update badge out of the More list.
        MoreActivity.hasNew = false;
    }

    @Test
    public void chosenQuestionsAreSentAndKept() {
        FeedbackActivity feedback = (FeedbackActivity) MoreActivityTest.clickRow(app,
                MoreActivityTest.openMore(app), 9);
        String counters = ((TextView) feedback.findViewById(R.id.log_tv)).getText().toString();
        // The login made by openMore shows up as one login in the counters.
        assertTrue(counters, counters.contains("登录1次；"));

        app.click("无法登录");
        app.click("软件闪退");
        app.click("提交");
        LogArea log = app.server.area(LogArea.class);
        assertTrue(app.waitFor(() -> "反馈提交成功，感谢您的意见".equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<JSONObject> kept = log.feedback();
        assertEquals(1, kept.size());
        JSONObject sent = kept.get(0);
        // The problems are joined in the order they were clicked.
        assertEquals("无法登录,软件闪退", sent.getString("problem"));
        assertEquals(MoreActivityTest.PHONE, sent.getString("loginId"));
        assertEquals(Global.VERSION, sent.getString("productVer"));
        // Only non-empty is required, because the value depends on the connectivity state
        // Robolectric reports.
        assertTrue(sent.toJSONString(), !sent.getString("networkStatus").isEmpty());
    }

    @Test
    public void choosingNothingIsRefusedAndSendsNothing() {
        MoreActivityTest.clickRow(app, MoreActivityTest.openMore(app), 9);
        app.click("提交");
        assertEquals("请选择您要反馈的问题", ShadowToast.getTextOfLatestToast());
        // Waits a second with a condition that never holds, so a late upload would arrive before
        // the empty check.
        app.waitFor(() -> false, 1000);
        assertTrue(app.server.area(LogArea.class).feedback().isEmpty());
    }
}
