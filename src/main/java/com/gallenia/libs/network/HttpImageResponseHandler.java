/*
 * Callback that gets the raw image bytes together with the request model.
 */
package com.gallenia.libs.network;

import com.gallenia.libs.network.model.HttpModel;

public class HttpImageResponseHandler extends HttpResponseHandler {

	public void onRequestSuccess(HttpModel param, byte[] imageData) {}
}
