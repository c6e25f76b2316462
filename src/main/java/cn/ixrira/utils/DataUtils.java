/*
 * Formats numbers and personal identifiers for display. These are static, stateless helpers that
 * build a new formatter on each call. Identifiers share one mask routine that keeps the ends and
 * stars out the middle.
 */
package cn.ixrira.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数据显示格式化工具类
 */
public class DataUtils {
	private static final String[] TRAFFIC_UNITS = new String[] { "B", "KB", "MB", "GB" };

	/**
	 * 流量格式化：按1024进位，B保留整数，其余保留两位小数，如1536 -> "1.50KB"
	 */
	public static String formatTraffic(double bytes) {
		int unit = 0;
		double value = bytes;
		// Stops at GB, so larger amounts stay in GB. For example, 5×1024⁴ bytes gives "5120.00GB".
		while (value >= 1024 && unit < TRAFFIC_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		// Only plain bytes drop the decimals; 800 gives "800B".
		String format = unit == 0 ? "0" : "0.00";
		return new DecimalFormat(format).format(value) + TRAFFIC_UNITS[unit];
	}

	/**
	 * 金额格式化：保留两位小数，如12.345 -> "12.35"
	 */
	public static String formatMoney(double money) {
		// Going through String.valueOf rounds the printed decimal rather than the binary value. So
		// 2.675 gives "2.68", where new BigDecimal(2.675) would round down to 2.67.
		return new BigDecimal(String.valueOf(money)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * 比例格式化：小数转为百分数，保留两位小数，如0.1234 -> "12.34%"
	 */
	public static String formatRate(double rate) {
		return new DecimalFormat("0.00").format(rate * 100) + "%";
	}

	/**
	 * 数量格式化：万以上以“万”、亿以上以“亿”为单位并保留两位小数，如"123456" -> "12.35万"；不是数字时原样返回
	 */
	public static String format2CNNumber(String number) {
		try {
			double value = Double.parseDouble(number);
			DecimalFormat df = new DecimalFormat("0.00");
			// Compares the absolute value, so negatives get units too: -150000000 gives "-1.50亿".
			if (Math.abs(value) >= 100000000) {
				return df.format(value / 100000000) + "亿";
			} else if (Math.abs(value) >= 10000) {
				return df.format(value / 10000) + "万";
			}
			// Below ten thousand, the caller's own string is returned, not a reformatted number:
			// "9999.5" stays "9999.5".
			return number;
		} catch (Exception e) {
			// Null or non-numeric input, which makes parseDouble throw, is returned as given.
			return number;
		}
	}

	/**
	 * 身份证号格式化：保留前6位和后4位，中间以*代替；不足11位时原样返回
	 */
	public static String formatIdNo(String idNo) {
		return mask(idNo, 6, 4, 11);
	}

	/**
	 * 手机号格式化：保留前3位和后4位，中间以*代替，如13812345678 -> "138****5678"；不足11位时原样返回
	 */
	public static String formatMobile(String mobile) {
		return mask(mobile, 3, 4, 11);
	}

	private static String mask(String text, int head, int tail, int minLength) {
		// Null passes through unchanged.
		if (text == null || text.length() < minLength) {
			return text;
		}
		StringBuffer sb = new StringBuffer(text.substring(0, head));
		// The number of stars is length minus head minus tail; an 18-character ID keeps 6 and 4
		// with 8 stars between.
		for (int i = head; i < text.length() - tail; i++) {
			sb.append('*');
		}
		return sb.append(text.substring(text.length() - tail)).toString();
	}
}
