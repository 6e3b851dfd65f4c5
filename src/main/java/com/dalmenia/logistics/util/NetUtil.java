/*
 * Reports whether the system has an active network that is available, using the
 * ConnectivityManager of the context given to the constructor.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetUtil {

	private Context context;

	public NetUtil(Context context) {
		this.context = context;
	}

	/**
	 * 当前是否有可用网络
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both give false.
		if (cm != null) {
			NetworkInfo info = cm.getActiveNetworkInfo();
			if (info != null && info.isAvailable()) {
				return true;
			}
		}
		return false;
	}
}
