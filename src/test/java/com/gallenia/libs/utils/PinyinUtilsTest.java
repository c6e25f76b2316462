/*
 * Checks that PinyinUtils.GetFirstPinyin, upper-cased, gives a name's index letter, while a
 * leading Latin letter or digit comes back as itself.
 */
package com.gallenia.libs.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The index letters of the fund company list (OFSearchPage): the first letter of the first
 * character's pinyin, upper-cased.
 */
public class PinyinUtilsTest {

	@Test
	public void indexLetterComesFromTheFirstCharacter() {
		assertEquals("H", PinyinUtils.GetFirstPinyin("华夏基金").toUpperCase());
		assertEquals("B", PinyinUtils.GetFirstPinyin("博时基金").toUpperCase());
		assertEquals("Z", PinyinUtils.GetFirstPinyin("中欧基金").toUpperCase());
		// letters and digits stand for themselves
		assertEquals("A", PinyinUtils.GetFirstPinyin("abc基金").toUpperCase());
		assertEquals("9", PinyinUtils.GetFirstPinyin("9号基金"));
		// Empty input yields an empty string rather than an exception.
		assertEquals("", PinyinUtils.GetFirstPinyin(""));
	}
}
