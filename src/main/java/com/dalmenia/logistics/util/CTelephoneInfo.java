/*
 * Keeps one process-wide holder of the device id and subscriber id read from TelephonyManager.
 * getInstance stores the application context, so the singleton does not hold on to the activity
 * that created it. setCTelephoneInfo must be called before the getters, which otherwise return
 * their initial empty strings.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 手机卡信息：卡1的 IMEI 与 IMSI。无读取权限或读取失败时为 ""
 */
public class CTelephoneInfo {

	private static CTelephoneInfo instance;
	private Context mContext;
	private String imeiSIM1 = "";
	private String iNumeric = "";

	private CTelephoneInfo(Context context) {
		mContext = context;
	}

	public static synchronized CTelephoneInfo getInstance(Context context) {
		if (instance == null) {
			instance = new CTelephoneInfo(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 读取卡信息
	 */
	public void setCTelephoneInfo() {
		TelephonyManager tm = (TelephonyManager) mContext
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Each read is caught on its own, so a failure in getDeviceId still lets getSubscriberId
		// run. A null from a failure or from the call itself becomes "" below.
		try {
			imeiSIM1 = tm.getDeviceId();
		} catch (Exception e) {
			imeiSIM1 = null;
		}
		try {
			iNumeric = tm.getSubscriberId();
		} catch (Exception e) {
			iNumeric = null;
		}
		imeiSIM1 = imeiSIM1 == null ? "" : imeiSIM1;
		iNumeric = iNumeric == null ? "" : iNumeric;
	}

	/** IMSI */
	public String getINumeric() {
		return iNumeric;
	}

	/** 卡1 IMEI */
	public String getImeiSIM1() {
		return imeiSIM1;
	}
}
