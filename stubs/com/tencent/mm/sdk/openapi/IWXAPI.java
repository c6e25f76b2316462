/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk): the app's handle on the chat app.
 * Called members only; WXAPIFactory hands out the stand-in that records what it is asked to send.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public interface IWXAPI {
	boolean registerApp(String appId);

	boolean isWXAppInstalled();

	int getWXAppSupportAPI();

	boolean sendReq(SendMessageToWX.Req req);
}
