/*
 * Converts density-independent and font sizes to pixels with the display metrics, and reads a
 * dimension resource's raw number.
 */
package com.gallenia.libs.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * 屏幕尺寸换算工具类
 */
public class MetricsUtils {

	/**
	 * dip转为像素（四舍五入）
	 */
	public static int dip2px(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds non-negative values to the nearest pixel: 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * sp转为像素（四舍五入）
	 */
	public static int sp2px(Context context, float spValue) {
		// scaledDensity also includes the user's font size setting.
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		return (int) (spValue * fontScale + 0.5f);
	}

	/**
	 * 读取尺寸资源在XML中写的数值（不换算单位），如14sp得14
	 */
	public static float getXmlRawValue(Context context, int resId) {
		TypedValue value = new TypedValue();
		context.getResources().getValue(resId, value, true);
		// complexToFloat reads only the number packed in data, so the unit is dropped.
		return TypedValue.complexToFloat(value.data);
	}
}
