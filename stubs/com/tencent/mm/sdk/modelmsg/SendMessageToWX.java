/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk): a request to share a message to a
 * chat (session) or to the timeline. Called members only.
 */
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
