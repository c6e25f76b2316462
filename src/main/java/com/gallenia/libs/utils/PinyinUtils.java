/*
 * Finds the initial letter of a string's first character for alphabetical grouping, with pinyin4j
 * looking up Chinese readings.
 */
package com.gallenia.libs.utils;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 拼音工具类，汉字读音由pinyin4j查得
 */
public class PinyinUtils {

	/**
	 * 取字符串首字的拼音首字母（小写）：汉字取其第一个读音的首字母，其他字符原样返回；空串返回空串
	 */
	public static String GetFirstPinyin(String text) {
		if (text == null || text.length() == 0) {
			return "";
		}
		char ch = text.charAt(0);
		// pinyin4j returns null for characters that are not Han, which then fall through to being
		// returned unchanged.
		String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(ch);
		if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
			// pinyin4j's default output is lowercase with a tone digit, such as "zhong1", so this
			// takes a letter.
			return String.valueOf(pinyins[0].charAt(0));
		}
		return String.valueOf(ch);
	}
}
