/*
 * Returns the text a TextView shows for a key's string value.
 */
package com.gallenia.libs.tangram.helper;

public interface OnDataRenderListener {
    public String onDataRendering(String name, String value);
}
