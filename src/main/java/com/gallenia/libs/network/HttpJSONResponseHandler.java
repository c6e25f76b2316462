/*
 * JSON request handler with separate no-op callbacks for freshly parsed data and for data parsed
 * from the database cache.
 */
package com.gallenia.libs.network;

import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.JsonModel;

public class HttpJSONResponseHandler extends HttpResponseHandler {

	public void onRequestSuccess(JsonModel param, JsonData data) {}

	// 加载cache数据
	public void onRequestSuccessFromCache(JsonModel param, JsonData data) {}
}
