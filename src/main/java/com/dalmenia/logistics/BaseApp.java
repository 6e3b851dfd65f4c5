/*
 * Application entry point that, on each process start, registers the WeChat API, creates the QQ
 * share instance, and loads saved send and resend settings into static fields. It also schedules a
 * daily repeating broadcast to TimeTickReceiver. It keeps a static activity list that
 * exitApplication finishes before ending the process, and the static handles wxAPI and mTencent
 * that BaseActivity's share dialog uses.
 */
package com.dalmenia.logistics;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.dalmenia.logistics.receiver.TimeTickReceiver;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.util.AlarmManagerUtil;
import com.dalmenia.logistics.util.DataSp;

import java.util.Calendar;
import java.util.LinkedList;

public class BaseApp extends Application {

	public static IWXAPI wxAPI;

	@Override
	public void onCreate() {
		super.onCreate();
		regToWx();
		BaseApp.mTencent = Tencent.createInstance(QQAppID, getApplicationContext());
		Global.initResource(getApplicationContext());
		DataSp settings = DataSp.getInstance();
		settings.load(this);
		// Copies the saved values into static fields, so other code can read them without loading
		// the settings again.
		BaseApp.sendDept = settings.getResendTime();
		BaseApp.resendDept = settings.getReResendTime();
		// Sets the alarm for 00:00 today; since that time has already passed, the alarm fires
		// right away and then repeats every day.
		onTimeSet(0, 0);

	}

	/**
	 * 将应用注册到微信
	 */
	private void regToWx() {
		wxAPI = WXAPIFactory.createWXAPI(this, AppID, true);
		wxAPI.registerApp(AppID);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	public static LinkedList<Activity> mActivityList = new LinkedList<Activity>();

	public static void addActivity(Activity activity) {
		// The contains check keeps each activity in the list at most once.
		if (!mActivityList.contains(activity)) {
			mActivityList.add(activity);
		}
	}

	public static void removeActivity(Activity activity) {
		mActivityList.remove(activity);
	}

	public void onTimeSet(int hourOfDay, int minute) {
		// Only the hour and minute change; seconds and milliseconds keep the values from when the
		// calendar was created, so the trigger time is, for example, 00:00:37.512.
		calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		calendar.set(Calendar.MINUTE, minute);
		Intent intent = new Intent(this, TimeTickReceiver.class);
		intent.setAction("CalendarAlarm");

		// FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code and
		// action, so calling this again moves the one daily alarm instead of adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
				calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
				pendingIntent);
	}

	public static class ExitTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				// Runs after doInBackground returns true, which it always does, so the process
				// always ends.
				System.exit(0);
			}
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			for (Activity activity : mActivityList) {
				activity.finish();
			}
			return true;
		}

	}

	public static void removeAllActivity() {
		for (Activity activity : mActivityList) {
			activity.finish();
		}
	}

	/**
	 * Stops the alarm and the location service first, then ExitTask finishes every listed activity
	 * and exits the process.
	 */
	public static void exitApplication(Context context) {
		AlarmManagerUtil.getIntance(context).stopAlarmReceiver();
		context.stopService(new Intent(context, LocationService.class));

		new ExitTask().execute();
	}

	/**
	 * Matches the full class name, ignoring case; a null entry ends the search with null, even if
	 * a later entry would match.
	 */
	public static Activity getActivityInstance(String activityClass) {
	    for (Activity activity : mActivityList) {
	      if (activity == null) {
	        return null;
	      } else if (activity.getClass().getName().equalsIgnoreCase(activityClass)) return activity;
	    }
	    return null;
	  }

	public static Tencent mTencent; // qq分享
	public static final String QQAppID = "YOUR_QQ_APP_ID"; // qq分享
	public static final String AppID = "YOUR_WECHAT_APP_ID"; // 微信分享
	/**
	 * Instance calendar reused by each onTimeSet call.
	 */
	Calendar calendar = Calendar.getInstance();
	public static int sendDept, resendDept;
	public static long publishTime = 0; // 上次发布时间
}
