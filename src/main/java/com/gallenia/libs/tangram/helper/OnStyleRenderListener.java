/*
 * Callback that turns a Marker into a string result.
 */
package com.gallenia.libs.tangram.helper;

import com.gallenia.libs.tangram.marker.Marker;

public interface OnStyleRenderListener {

	public String onStyleRendering(Marker marker);
}
