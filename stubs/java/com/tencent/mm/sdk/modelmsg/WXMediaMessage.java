// Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves: only the members this app calls.
package com.tencent.mm.sdk.modelmsg;

/** A message to share: title, description and its content object (e.g. a WXWebpageObject). */
public class WXMediaMessage {
	public String title;
	public String description;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Content of a WXMediaMessage. */
	public interface IMediaObject {
	}
}
