/*
 * Reuses the HTTP data response callbacks for socket replies, with an empty decode-failure
 * callback.
 */
package com.gallenia.libs.socket;

import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataHeadImpl;

public class SocketResponseHandler extends HttpDataResponseHandler {

	@Override
	@Deprecated
	public void onDecodeFailure(String pkgId, DataHeadImpl head) {

	}
}
