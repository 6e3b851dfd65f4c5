// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/** The WeChat API handle made by WXAPIFactory. */
public interface IWXAPI {
	boolean registerApp(String appId);

	/** Hands a share request to WeChat; true if it was accepted. */
	boolean sendReq(SendMessageToWX.Req req);
}
