/*
 * Formats trading figures for display and reads a business flag string in which each position
 * holds '1' when a given operation is allowed. Each Is* method tests one fixed character.
 * getTradeTypeByFlag checks them in a fixed priority to pick one trade type code, and
 * getColorByKeywords maps a business name to a rise, fall or neutral color.
 */
package cn.ixrira.page.trade.utils;

import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.utils.FontUtils;

import java.text.DecimalFormat;

public class TradeUtils implements TradeInterface {
	private static final DecimalFormat mFormatMoney = new DecimalFormat("0");
	private static final DecimalFormat mFormatProfit = new DecimalFormat(
			"0.00%");
	private static final DecimalFormat mFormatProfitRate = new DecimalFormat(
			"0.00");

	/**
	 * Numeric input gets two decimals, so "3.1" becomes "3.10%"; unparsable input only has "%"
	 * appended, so "abc" becomes "abc%".
	 */
	public final static String formatProfitRate(String value) {
		try {
			double dbValue = Double.parseDouble(value);
			value = mFormatProfitRate.format(dbValue) + "%";
		}
		catch (Exception e) {
			value += "%";
		}

		return value;
	}

	/**
	 * Values are rounded to whole units after scaling: 123456 becomes 12.3456, then "12万".
	 * Anything below 10000, negatives included, is printed unscaled.
	 */
	public final static String formatMoney(double money) {

		String result;
		if (money < 10000) {
			result = mFormatMoney.format(money);
		} else if (money >= 10000 && money < 100000000) {
			result = mFormatMoney.format(money / 10000) + "万";
		} else {
			result = mFormatMoney.format(money / 100000000) + "亿";
		}
		return result;
	}

	/**
	 * Unparsable text is returned unchanged instead of throwing.
	 */
	public final static String formatMoney(String str) {
		String result = str;
		try {
			double money = Double.parseDouble(str);
			result = formatMoney(money);
		}
		catch (Exception e) {

		}
		return result;
	}

	/**
	 * Reads position 14, the highest used here, so the flag string needs at least 15 characters or
	 * charAt throws.
	 */
	public final static boolean IsShareSet(String bszh) {
		if (bszh.charAt(14) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 承接买卖标志
	 */
	public final static boolean IsCJBuy(String bszh) {
		if (bszh.charAt(12) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsCJSell(String bszh) {
		if (bszh.charAt(13) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 多级买卖标志
	 */
	public final static boolean IsDJBuy(String bszh) {
		if (bszh.charAt(10) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsDJSell(String bszh) {
		if (bszh.charAt(11) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 意向买卖标志
	 */
	public final static boolean IsYXBuy(String bszh) {
		if (bszh.charAt(8) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsYXSell(String bszh) {
		if (bszh.charAt(9) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 预代码赎回标志
	 */
	public final static boolean IsYYRedeem(String bszh) {
		if (bszh.charAt(6) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 赎回标志
	 */
	public final static boolean IsRedeem(String bszh) {
		if (bszh.charAt(3) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 报价买卖
	 */
	public final static boolean IsBJBuy(String bszh) {
		if (bszh.charAt(0) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsBJSell(String bszh) {
		if (bszh.charAt(1) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 认购
	 */
	public final static boolean IsRG(String bszh) {
		if (bszh.charAt(4) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsYYRG(String bszh) {
		if (bszh.charAt(7) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsSG(String bszh) {
		if (bszh.charAt(2) == '1') {
			return true;
		} else {
			return false;
		}
	}

	public final static boolean IsYYSG(String bszh) {
		if (bszh.charAt(5) == '1') {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Rise keywords are tested first, so a name containing both "买" and "卖" gets the rise color.
	 */
	public static int getColorByKeywords(String strJyllbymc) {
		int color;

		if (strJyllbymc.contains("认") || strJyllbymc.contains("申")
				|| strJyllbymc.contains("买") || strJyllbymc.contains("初始")
				|| strJyllbymc.contains("主交易") || strJyllbymc.contains("补充交易")) {
			color = FontUtils.COLOR_RISE;
		} else if (strJyllbymc.contains("赎") || strJyllbymc.contains("卖")
				|| strJyllbymc.contains("购回")) {
			color = FontUtils.COLOR_FALL;
		} else {
			color = FontUtils.COLOR_EQUAL;
		}

		return color;
	}

	/**
	 * 根据tradeFlag获取买卖类型
	 * 
	 * @param tradeFlag
	 *            业务标志串，显示哪些业务可以做
	 * @return 返回业务类型
	 */
	public static int getTradeTypeByFlag(String tradeFlag) {
		// The first set flag in this order wins: a string with '1' at both positions 2 and 3
		// yields 3. Positions 4 to 7 and 14 are never consulted.
		if (IsRedeem(tradeFlag)) {
			return 3;
		} else if (IsSG(tradeFlag)) {
			return 0;
		} else if (IsBJBuy(tradeFlag)) {
			return 4;
		} else if (IsBJSell(tradeFlag)) {
			return 5;
		} else if (IsYXBuy(tradeFlag)) {
			return 6;
		} else if (IsYXSell(tradeFlag)) {
			return 7;
		} else if (IsCJBuy(tradeFlag)) {
			return 10;
		} else if (IsCJSell(tradeFlag)) {
			return 11;
		} else if (IsDJBuy(tradeFlag)) {
			return 8;
		} else if (IsDJSell(tradeFlag)) {
			return 9;
		}

		// -1 means none of the checked positions holds '1'.
		return -1;
	}

}
