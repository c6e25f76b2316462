/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk): the message that is shared, with
 * its title, text, thumbnail and the object (web page or image) it carries. Called members only.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	/** What a message carries. */
	public interface IMediaObject {
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage(IMediaObject object) {
		mediaObject = object;
	}
}
