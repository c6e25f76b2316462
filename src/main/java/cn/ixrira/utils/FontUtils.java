/*
 * Holds shared layout widths and ARGB colour values (0xAARRGGBB) for quote lists and trade
 * screens. The colour fields are static but not final, so a reassignment at runtime changes what
 * every later reader sees. Most colours have a _DARK counterpart with a contrasting value. For
 * example, flat text is black 0xff000000 while COLOR_TXT_EQUAL_DARK is white 0xffffffff.
 */
package cn.ixrira.utils;

public class FontUtils {

	// 股票列表中的一些常量
	/** 名称代码宽度 */
	public static final int WIDTH_NAMECODE = 90;

	/** 最大名称代码宽度 */
	public static final int WIDTH_NAMECODE_MAX = 128;

	/** 量-防止科学计数 */
	public static int COLOR_VOLUME = 0xff12b7fe;
	/** 金额 */
	public static int COLOR_AMOUNT = 0xff3399ff;

	/** 上涨-涨幅 */
	public static int COLOR_RISE = 0xffde0f17;

	/**
	 * The top byte 0xff makes the colour fully opaque; the lower three bytes are red, green and
	 * blue.
	 */
	public static int COLOR_RISE_DARK = 0xffe90000;

	/** 下跌-涨幅 */
	public static int COLOR_FALL = 0xff129800;

	/**
	 * Counterpart of COLOR_FALL.
	 */
	public static int COLOR_FALL_DARK = 0xff00f8f8;

	/** 平盘 */
	public static int COLOR_EQUAL = 0xff888888;

	/**
	 * Counterpart of COLOR_EQUAL, a lighter grey than 0xff888888.
	 */
	public static int COLOR_EQUAL_DARK = 0xffaaaaaa;

	/** 灰色. */
	public static int COLOR_LIGHT_GRAY = 0xffEEEEEE;

	/** 灰色. */
	public static int COLOR_GRAY = 0xff888888;

	/** 上涨 */
	public static int COLOR_TXT_RISE = 0xffff0200;

	/**
	 * Holds the same value as COLOR_TXT_RISE, so both variants draw rising text identically.
	 */
	public static int COLOR_TXT_RISE_DARK = 0xffff0200;

	/** 下跌 */
	public static int COLOR_TXT_FALL = 0xff39a44d;

	/**
	 * Counterpart of COLOR_TXT_FALL, a brighter green.
	 */
	public static int COLOR_TXT_FALL_DARK = 0xff00ce00;

	/** 平盘 */
	public static int COLOR_TXT_EQUAL = 0xff000000;

	/**
	 * Counterpart of the black COLOR_TXT_EQUAL.
	 */
	public static int COLOR_TXT_EQUAL_DARK = 0xffffffff;

	// 上涨背景色
	public static int COLOR_BG_RISE = 0xff831d21;

	// 下跌背景色
	public static int COLOR_BG_FALL = 0xff2b5a12;

	// 平盘背景色
	public static int COLOR_BG_EQUAL = 0xff888888;

	/** 分隔线的颜色1 */
	public static int COLOR_DIVIDER = 0xff888888;

	/**
	 * Counterpart of COLOR_DIVIDER.
	 */
	public static int COLOR_DIVIDER_DARK = 0xff000000;

	/** 分隔空隙 */
	public static int COLOR_SPACE = 0xffEEEEEE;

	/**
	 * Counterpart of COLOR_SPACE; both separators turn black in this variant.
	 */
	public static int COLOR_SPACE_DARK = 0xff000000;

	/** 黄白线颜色 */
	public static int COLOR_LINE_AVERAGE = 0xfffd811d;

	/** ==黄白线颜色 */
	public static int COLOR_LINE_AVERAGE_DARK = 0xffffff00;

	/** 分时线颜色 */
	public static int COLOR_LINE_MINUTE = 0xff1377c3;

	/** ==分时线颜色 */
	public static int COLOR_LINE_MINUTE_DARK = 0xffffffff;

	/** 对字体颜色 */
	public static int COLOR_TXT_MM = 0xaacccccc;

	/**
	 * Opaque here, whereas COLOR_TXT_MM above has alpha 0xaa (170 of 255) and lets the background
	 * show through.
	 */
	public static int COLOR_TXT_MM_DARK = 0xff333333;

	// ---对应的电子交易中的颜色
	/** 普通字 */
	public static int COLOR_TXT_LABEL = 0xff6d6d6d;

	/** ==普通字 */
	public static int COLOR_TXT_LABEL_DARK = 0xffaaaaaa;

	/**
	 * Same value as COLOR_AMOUNT.
	 */
	public static int COLOR_TXT_COLUMN = 0xff3399ff;

	/** 分隔线的颜色 */
	public static int COLOR_DIVIDER_QUOTE = 0xff3a5a95;

	/**
	 * Counterpart of COLOR_DIVIDER_QUOTE.
	 */
	public static int COLOR_DIVIDER_QUOTE_DARY = 0xff333333;

	/**
	 * No counterpart is defined for this colour.
	 */
	public static int COLOR_TXT_OPTIONAL = 0xffff7f00;

	/** 闪烁图片字号. */
	public static int SIZE_FLAG_MARGIN = 12;

	/** 闪烁图片字号-港股. */
	public static int SIZE_FLAG_HK = 10;

	/** 闪烁图片颜色-融资融券. */
	public static int COLOR_FLAG_MARIN = 0xffeb6000;

}
