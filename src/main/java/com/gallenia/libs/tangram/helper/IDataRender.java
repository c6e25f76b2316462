/*
 * Receives each rendered key with its value converted to a string.
 */
package com.gallenia.libs.tangram.helper;

public interface IDataRender {
	
	public void onRendering(String key, String value);
}
