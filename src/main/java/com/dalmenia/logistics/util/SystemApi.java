/*
 * Hands a phone number to the system dialer with ACTION_DIAL, which only opens the dialer with the
 * number filled in and leaves placing the call to the user.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 调用系统功能
 */
public class SystemApi {

	/**
	 * 打开拨号界面并填入号码
	 */
	public static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
				+ number));
		context.startActivity(intent);
	}
}
