/*
 * Upload handler that gets the server's response text on success.
 */
package com.gallenia.libs.network;

public class HttpUploadResponseHandler extends HttpResponseHandler {

	public void onRequestSuccess(String result) {}
}
