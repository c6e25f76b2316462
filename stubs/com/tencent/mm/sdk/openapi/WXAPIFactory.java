/*
 * Stand-in for the chat app's share SDK (com.tencent.mm.sdk): there is no chat app on this host.
 * The handle it makes logs every request it is asked to send and keeps it in SENT, so a run or a
 * test can see what would have been shared. The setting "standin.wx.installed" (a system
 * property, default true) says whether the chat app counts as installed.
 */
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public final class WXAPIFactory {
	/** Requests sent through any handle, oldest first. */
	public static final List<SendMessageToWX.Req> SENT = Collections.synchronizedList(new ArrayList<SendMessageToWX.Req>());

	/** The API level the stand-in reports: the one that brought sharing to the timeline. */
	private static final int SUPPORT_API = 0x21020001;

	private WXAPIFactory() {
	}

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			private String mAppId = appId;

			@Override
			public boolean registerApp(String id) {
				mAppId = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return Boolean.parseBoolean(System.getProperty("standin.wx.installed", "true"));
			}

			@Override
			public int getWXAppSupportAPI() {
				return isWXAppInstalled() ? SUPPORT_API : 0;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				if (!isWXAppInstalled() || req == null || req.message == null)
					return false;
				Log.i("WXStandIn", "app " + mAppId + " shares to " + (req.scene == SendMessageToWX.Req.WXSceneTimeline ? "timeline" : "session")
						+ ": " + req.transaction + " title=" + req.message.title + " description=" + req.message.description + " object=" + req.message.mediaObject);
				SENT.add(req);
				return true;
			}
		};
	}
}
