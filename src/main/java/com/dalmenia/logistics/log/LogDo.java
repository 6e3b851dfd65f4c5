/*
 * Builds a JSON error report describing the device, app version, optional SIM identifiers and the
 * error text, and hands it to UploadLogTask to send. getLogJson serializes the report fields and
 * then nests that string as the "data" value next to a command code, so the payload is JSON inside
 * JSON. The remaining helpers read the calling class and method from a fresh stack trace for use
 * in error messages.
 */
package com.dalmenia.logistics.log;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.util.JsonUtil;

import java.util.HashMap;
import java.util.UUID;

public class LogDo {
	
	
	/**
	 * 上传错误日志
	 */
	@SuppressWarnings({ "deprecation" })
	public static void uploadErrorLog(Context context, String phone,
			String loginErrorInfo) {
		// Any failure while building the report or starting the upload is swallowed, so reporting
		// an error never throws into the caller.
		try {
			String json = getLogJson(context, phone, loginErrorInfo);
			new UploadLogTask().execute(json);
		} catch (Exception ep) {

		}

	}

	public static String getLogJson(Context context, String phone,
			String loginErrorInfo) {
		// Returned unchanged if anything below throws.
		String json = "{}";
		try {
			HashMap<String, Object> logMap = new HashMap<String, Object>();
			// A new random id per report.
			logMap.put("ID", "" + UUID.randomUUID());
			logMap.put("mobileSys", "android");
			logMap.put("mobileType", android.os.Build.MODEL);
			logMap.put("vesionCode", Global.VERSION);
			logMap.put("sdkVersion", android.os.Build.VERSION.RELEASE);
			logMap.put("errorSystem", "3");
			// 错误发生的方法
			logMap.put("errorFunction", "");
			logMap.put("productCode", "eph-android");

			// With a null context the IMSI and IMEI keys are left out entirely, not set to "".
			if (context != null) {
				// SIM卡信息
				TelephonyManager mTelephonyMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// Either value may be null, or unreadable without the phone-state permission; it
				// is stored as "" instead.
				String imsi = null;
				String imei = null;
				try {
					imsi = mTelephonyMgr.getSubscriberId();
					// 手机序列号
					imei = mTelephonyMgr.getDeviceId();
				} catch (SecurityException e) {
				}
				imsi = (imsi == null) ? "" : imsi;
				imei = (imei == null) ? "" : imei;

				logMap.put("IMSI", imsi);
				logMap.put("IMEI", imei);
			}

			logMap.put("errorInfo", loginErrorInfo);
			// A null phone is stored as "".
			logMap.put("loginID", phone == null ? "" : phone);
			logMap.put("createDate", String.valueOf(System.currentTimeMillis()));
			// The report is serialized first and then embedded as a plain string value in the
			// outer command map.
			String data = JsonUtil.map2Json(logMap);

			HashMap<String, Object> logCmd = new HashMap<String, Object>();
			logCmd.put("cmd", Global.CODE_LOG);
			logCmd.put("data", data);

			json = JsonUtil.map2Json(logCmd);

		} catch (Exception ep) {

		}
		return json;
	}
	
	
	public static String getErrorClassMethod() {
		// Index 0 is this helper itself and index 1 its direct caller, so the result names whoever
		// called it; the three methods below read the same frame.
		StackTraceElement[] stacks = new Throwable().getStackTrace();
        String className = stacks[1].getClassName();
        String methodName = stacks[1].getMethodName();
        return "--异常位置:"+className+"."+methodName;
	}
	
	public static String getCurrentMethodPath() {
		StackTraceElement[] stacks = new Throwable().getStackTrace();
        String className = stacks[1].getClassName();
        String methodName = stacks[1].getMethodName();
        return className+"."+methodName;
	}
	
	public static String getCurrentMethodName() {
		StackTraceElement[] stacks = new Throwable().getStackTrace();
        return stacks[1].getMethodName();
	}
	
	public static String getCurrentClassName() {
		StackTraceElement[] stacks = new Throwable().getStackTrace();
        return stacks[1].getClassName();
	}
}
