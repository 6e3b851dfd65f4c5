// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** Makes an IWXAPI that accepts every request without WeChat and keeps the last one in lastReq. No network. */
public class WXAPIFactory {
	/** The last request passed to sendReq. */
	public static volatile SendMessageToWX.Req lastReq;

	private WXAPIFactory() {
	}

	/**
	 * Ignores context, appId and checkSignature; the WeChat SDK uses the app ID to address WeChat
	 * and, when checkSignature is true, checks the installed WeChat's signature.
	 */
	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				// Always true here, whatever the ID, even with no WeChat on the device.
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}
		};
	}
}
