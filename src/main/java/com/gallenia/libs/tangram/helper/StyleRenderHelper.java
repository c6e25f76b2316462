/*
 * An empty helper class that declares no fields or methods.
 */
package com.gallenia.libs.tangram.helper;

public class StyleRenderHelper {
}
