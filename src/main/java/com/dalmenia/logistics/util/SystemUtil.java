/*
 * Builds short status texts for the feedback report (network, GPS, running services, memory,
 * battery and the last located area) and generates names from the current time. Each status method
 * queries its system service fresh on every call. The battery text and the area come from static
 * fields rather than from system services.
 */
package com.dalmenia.logistics.util;

import android.app.ActivityManager;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalmenia.logistics.Global;
import com.dalmenia.logistics.service.LocationService;
import com.dalmenia.logistics.service.ReceiveMsgService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 系统状态信息(意见反馈上报用)及按时间命名
 */
public class SystemUtil {

	/** 电池信息，由 BatteryReceiver 更新 */
	public static String BatteryInfo = "";

	/**
	 * 以当前时间生成名称，可按文本排序，如 20240101123015123
	 */
	public static String newFileNameByTime() {
		// The name has seventeen digits with millisecond precision, so two calls within the same
		// millisecond return the same name.
		return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/**
	 * 网络状态
	 */
	public static String getNetStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// isConnected requires an established connection, unlike the isAvailable check in NetUtil.
		// The network type name, such as WIFI or MOBILE, is appended.
		if (info != null && info.isConnected()) {
			return "已连接(" + info.getTypeName() + ")";
		}
		return "未连接";
	}

	/**
	 * GPS 状态
	 */
	public static String getGpsStatus(Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			return "GPS已开启";
		}
		return "GPS未开启";
	}

	/**
	 * 后台服务状态：定位服务、消息服务是否在运行
	 */
	public static String getServiceStatus(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		boolean location = false, msg = false;
		List<ActivityManager.RunningServiceInfo> services = am
				.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				String name = info.service.getClassName();
				if (name.equals(LocationService.class.getName())) {
					location = true;
				} else if (name.equals(ReceiveMsgService.class.getName())) {
					msg = true;
				}
			}
		}
		return "定位服务" + (location ? "运行中" : "未运行") + ",消息服务"
				+ (msg ? "运行中" : "未运行");
	}

	/**
	 * 内存状态
	 */
	public static String getMemoryStatus(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		// Byte counts become whole megabytes by dividing twice by 1024, so 3221225472 bytes gives
		// 3072MB.
		return "可用内存" + (mi.availMem / 1024 / 1024) + "MB,总内存"
				+ (mi.totalMem / 1024 / 1024) + "MB" + (mi.lowMemory ? ",内存不足" : "");
	}

	/**
	 * 电池状态
	 */
	public static String getBatteryStatus(Context context) {
		return Global.getString(BatteryInfo);
	}

	/**
	 * 当前所在地区(最近一次定位)
	 */
	public static String getArea() {
		HashMap<String, String> map = LocationService.locationMap;
		if (map == null) {
			return "";
		}
		// Province, city, district and street from the last location are joined without
		// separators.
		return Global.getString(map.get("Province"))
				+ Global.getString(map.get("City"))
				+ Global.getString(map.get("District"))
				+ Global.getString(map.get("Street"));
	}
}
