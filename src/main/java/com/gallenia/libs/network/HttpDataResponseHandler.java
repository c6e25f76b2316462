/*
 * Handler for binary package requests: it receives decoded packages, decode failures with the
 * package head, and traffic byte counts, and every method does nothing by default.
 */
package com.gallenia.libs.network;

import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;

public class HttpDataResponseHandler extends HttpResponseHandler {

	public void onTrafficIn(long nSize) {}
	
	public void onTrafficOut(long nSize) {}
	
	public void onRequestSuccess(DataPackageImpl dataPkg) {}
	
	public void onDecodeFailure(String reason, DataHeadImpl dataHead) {}
}
