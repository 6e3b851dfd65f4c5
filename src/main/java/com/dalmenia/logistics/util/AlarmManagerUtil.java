/*
 * Starts or cancels a repeating wake-up alarm that broadcasts the "WakeUp" action to AlarmReceiver
 * every 1,500,000 ms, which is 25 minutes. Both methods go through one shared instance that holds
 * a Context. Start and stop build matching PendingIntents (same receiver class, action and request
 * code 0), so the cancel finds the alarm that start registered.
 */
package com.dalmenia.logistics.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalmenia.logistics.receiver.AlarmReceiver;

public class AlarmManagerUtil {

	// 重复唤醒间隔（毫秒），25分钟
	public static final long time = 1500000L;
	public static AlarmManagerUtil amu = null;
	Context context;
	
	private AlarmManagerUtil(){
		
	}
	
	private AlarmManagerUtil(Context context){
		this.context = context;
	}
	
	public static AlarmManagerUtil getIntance(Context context){
		if(amu==null){
			// Only the first caller's Context is stored; later calls with another Context get the
			// same instance.
			amu = new AlarmManagerUtil(context);
		}
		return amu;
	}
	
	
	
	public void startAlarmReceiver() {
		
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);  
		
		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction("WakeUp");
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);
		
		// The first trigger time is the current moment, so the first broadcast is due at once and
		// then repeats every 25 minutes.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), time, pi);
		
		
	}
	
	public void stopAlarmReceiver() {
		//取消定时唤醒广播
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction("WakeUp");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);	
		manager.cancel(pendingIntent);
	}
}
