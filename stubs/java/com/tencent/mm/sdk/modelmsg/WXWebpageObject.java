// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.modelmsg;

/** A web page link as message content. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;
}
