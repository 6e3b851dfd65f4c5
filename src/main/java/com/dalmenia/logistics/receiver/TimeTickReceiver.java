/*
 * Calls CountSp.Clean with the receiving context when a broadcast's action is "CalendarAlarm"; any
 * other action is ignored.
 */
package com.dalmenia.logistics.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalmenia.logistics.util.CountSp;

public class TimeTickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals("CalendarAlarm")) {
            CountSp.getInstance().Clean(context);
        }
    }

}
