/*
 * Exercises the system message list on the first tab of the messages screen. It loads from the EGC
 * 106 request ten messages at a time, newest first, with a footer that fetches the next page and a
 * pull-down that reloads from the newest. The server's MessageArea is filled before the screen
 * opens, and titles are read from the adapter, not the screen. A second test expires the login key
 * and checks the list renews it through EPH 199.
 */
package com.dalmenia.logistics.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.dalmenia.logistics.AppDriver;
import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.R;
import com.dalmenia.logistics.ui.sub.XListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import replacement.Endpoint;
import replacement.MessageArea;

/** Message paging (EGC 106 by lastTime): ten at a time, the footer loads the rest, a pull reloads. */
@RunWith(RobolectricTestRunner.class)
public class SysMsgActivityTest {
    private AppDriver app;

    @Before
    public void setUp() {
        app = new AppDriver();
        app.server.reset();
        MoreActivity.hasNew = false;
    }

    /**
     * Package-visible so other tests can reach the same list.
     */
    static XListView list(SysMsgActivity sys) {
        return sys.findViewById(R.id.message_lv);
    }

    /** The titles of the rows loaded, in list order. */
    private static String titles(SysMsgActivity sys) {
        // Walks the adapter, not the visible children, so rows scrolled away still count.
        ListAdapter adapter = list(sys).getAdapter();
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i);
            // Only items that are views holding a title_tv are counted; anything else is skipped,
            // and an empty list gives an empty string.
            if (row instanceof android.view.View) {
                TextView title = ((android.view.View) row).findViewById(R.id.title_tv);
                if (title != null) {
                    titles.append(titles.length() == 0 ? "" : ",").append(title.getText());
                }
            }
        }
        return titles.toString();
    }

    @Test
    public void pagesByLastTimeAndRefreshesFromTheNewest() {
        MessageArea messages = app.server.area(MessageArea.class);
        for (int i = 1; i <= 12; i++) {
            // Twelve type 1 messages for the logged-in phone; the other phone's message and the
            // type 2 one below must not appear in this list.
            messages.postMessage(MoreActivityTest.PHONE, "1", "0", "系统" + i, "内容" + i);
        }
        messages.postMessage("13900000009", "1", "0", "别人的", "x");
        messages.postMessage(MoreActivityTest.PHONE, "2", "51", "报价", "y");

        MyMsgActivity my = (MyMsgActivity) MoreActivityTest.clickRow(app,
                MoreActivityTest.openMore(app), 2);
        // tab1 of MyMsgActivity's embedded activities is the system message list.
        SysMsgActivity sys = (SysMsgActivity) my.getLocalActivityManager().getActivity("tab1");
        XListView lv = list(sys);
        // mFooterView is read directly; its hint states the next page size and how many remain.
        TextView footer = lv.mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
        assertTrue(app.waitFor(() -> titles(sys).startsWith("系统12,"), 10000));
        // Newest first: 12 messages give 系统12 down to 系统3 on the first page, leaving 2 for the
        // footer.
        assertEquals("系统12,系统11,系统10,系统9,系统8,系统7,系统6,系统5,系统4,系统3", titles(sys));
        assertEquals("点击查看下10条，剩余2条", footer.getText().toString());

        // The footer click fetches the rest, so the list ends with 系统1 and holds all 12.
        lv.mFooterView.performClick();
        assertTrue(app.waitFor(() -> titles(sys).endsWith(",系统1"), 10000));
        assertEquals(12, titles(sys).split(",").length);

        messages.postMessage(MoreActivityTest.PHONE, "1", "0", "系统13", "内容13");
        // With 13 messages a pull reloads only the first page: 10 rows from 系统13, and 13 − 10 = 3
        // remain.
        pullDown(lv);
        assertTrue(app.waitFor(() -> titles(sys).startsWith("系统13,"), 10000));
        assertEquals(10, titles(sys).split(",").length);
        assertEquals("点击查看下10条，剩余3条", footer.getText().toString());
    }

    @Test
    public void aStaleKeyIsRenewedByTheListsOwnBranch() {
        MoreActivity more = MoreActivityTest.openMore(app);
        // Expiring the key on the server before the list loads makes the list's first request use
        // a stale key.
        app.server.expireKey(MoreActivityTest.PHONE);
        String stale = Global.KEY;
        MoreActivityTest.clickRow(app, more, 2);
        assertTrue(app.waitFor(() -> !stale.equals(Global.KEY), 10000));
        assertEquals(app.server.account(MoreActivityTest.PHONE).key, Global.KEY);
        // Exactly one 106 and one 199 request reach the server.
        assertEquals(1, app.server.received(Endpoint.EGC, "106").size());
        assertEquals(1, app.server.received(Endpoint.EPH, "199").size());
    }

    /** A finger drags the list down from its top and lets go. */
    private void pullDown(XListView lv) {
        // Every event shares the down time t; each move is stamped t + y, so time rises with
        // distance.
        long t = SystemClock.uptimeMillis();
        lv.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        // Fifteen moves of 60 px, y 60 through 900, drag far down from the top before the finger
        // lifts at 900.
        for (int y = 60; y <= 900; y += 60) {
            lv.onTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        lv.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 900, 0));
        // Runs the work the release posted, such as the reload request.
        app.step();
    }
}
