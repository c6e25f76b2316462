/*
 * Base set of request callbacks; each method is an empty no-op for subclasses to override.
 */
package com.gallenia.libs.network;

public class HttpResponseHandler 
{
	public void onRequestStart() {}

	public void onRequestFinish() {}

	public void onRequestFailure(int statusCode, String failReason) {}


	public void onTrafficIn(long nSize) {}

	public void onTrafficOut(long nSize) {}

}
