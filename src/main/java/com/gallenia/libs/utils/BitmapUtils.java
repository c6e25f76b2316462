/*
 * Decodes an image resource cheaply and turns running out of memory into a null result.
 */
package com.gallenia.libs.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * 位图读取工具类
 */
public class BitmapUtils {

	/**
	 * 以较省内存的方式（RGB_565，不按屏幕密度放大）读取图片资源，内存不足时返回null
	 */
	public static Bitmap readBitmapFromResource(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel, half of ARGB_8888, and keeps no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = null;
		try {
			is = context.getResources().openRawResource(resId);
			// Decoding the raw stream, not going through decodeResource, is what skips density
			// scaling.
			return BitmapFactory.decodeStream(is, null, opt);
		} catch (OutOfMemoryError e) {
			return null;
		} finally {
			// The stream is closed on every path, the OutOfMemoryError one included, and a failure
			// to close is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
