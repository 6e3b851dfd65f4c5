/*
 * Writes info-level log lines and shows short toasts.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * 日志输出与提示
 */
public class TipUtil {

	/**
	 * 调试日志，msg 可为 null
	 */
	public static void PrintLog(String tag, String msg) {
		// String.valueOf turns a null tag or message into the text "null", so Log always receives
		// a string.
		Log.i(String.valueOf(tag), String.valueOf(msg));
	}

	/**
	 * 短时 Toast 提示
	 */
	public static void ShowTip(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
