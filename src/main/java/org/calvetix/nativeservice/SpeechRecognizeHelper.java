/*
 * Pairs a random digit string with the digits pulled out of recognised speech, and compares the
 * two exactly.
 */
package org.calvetix.nativeservice;

import java.util.Random;

/**
 * The digits that the user reads aloud: a random string of them, the digits found in the
 * recognised text (written as figures or as Chinese numerals), and the check of one against the
 * other.
 */
public class SpeechRecognizeHelper {

	private static final String CHINESE_DIGITS = "零一二三四五六七八九";
	private static final Random random = new Random();

	public static String getRandomNumber(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			// Each digit is drawn alone, so the string may start with 0 and keeps its length; a
			// count of 0 gives "".
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	/**
	 * Keeps the digits of the text in their order; "〇" and "幺" read as 0 and 1.
	 */
	public static String getNumbers(String text) {
		StringBuilder sb = new StringBuilder();
		if (text == null) {
			return "";
		}
		for (char c : text.toCharArray()) {
			// "三5幺〇" becomes "3510"; any other character, spaces included, is dropped.
			int n = CHINESE_DIGITS.indexOf(c);
			if (c >= '0' && c <= '9') {
				sb.append(c);
			} else if (n >= 0) {
				sb.append(n);
			} else if (c == '〇') {
				sb.append('0');
			} else if (c == '幺') {
				sb.append('1');
			}
		}
		return sb.toString();
	}

	public static boolean checkResult(String expected, String recognised) {
		// An empty expected string never matches, so speech that yielded "" can't pass.
		return expected != null && !"".equals(expected) && expected.equals(recognised);
	}
}
