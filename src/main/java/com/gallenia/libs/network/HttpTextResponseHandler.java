/*
 * Text request handler: fresh response strings and cached strings come through separate no-op
 * callbacks.
 */
package com.gallenia.libs.network;

import com.gallenia.libs.network.model.HttpModel;

public class HttpTextResponseHandler extends HttpResponseHandler {

	public void onRequestSuccess(HttpModel param, String sData) {

	}

	// 加载cache数据
	public void onRequestSuccessFromCache(HttpModel param, String sCacheData) {}
}
