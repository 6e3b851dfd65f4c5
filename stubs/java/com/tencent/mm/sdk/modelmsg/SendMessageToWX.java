// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.modelmsg;

/** The "share a message" request. */
public class SendMessageToWX {
	private SendMessageToWX() {
	}

	public static class Req {
		/** To a chat (a friend). */
		public static final int WXSceneSession = 0;
		/** To the Moments timeline. */
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
