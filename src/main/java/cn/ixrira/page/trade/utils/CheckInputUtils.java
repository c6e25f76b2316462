/*
 * Validates form input strings; each check returns null when the value passes, or a message naming
 * infoName when it fails. value must be non-null because every check reads its length first.
 */
package cn.ixrira.page.trade.utils;

public class CheckInputUtils {
	/**
	 * Any non-empty value whose length differs from len fails, e.g. len 6 with "123" gives the
	 * wrong-input message.
	 */
	public static String checkCode(String infoName, String value, int len) {
		String checkResult = null;

		if (value.length() == 0) {
			checkResult = "请输入" + infoName + "!";
		} else if (value.length() != len) {
			checkResult = infoName + "输入不正确!";
		}

		return checkResult;
	}

	public static String checkPrice(String infoName, String value) {
		String checkResult = null;

		if (value.length() == 0) {
			checkResult = "请输入" + infoName + "!";
		} else {
			try {
				// Only zero is rejected; negatives such as "-5" pass, and unparsable text such as
				// "abc" yields the re-enter message.
				double dbValue = Double.parseDouble(value);
				if (dbValue == 0) {
					checkResult = infoName + "不能为0!";
				}
			}
			catch (Exception e) {
				checkResult = infoName + "输入错误，请重新输入!";
			}
		}

		return checkResult;
	}

	public static String checkAmount(String infoName, String value) {
		String checkResult = null;

		if (value.length() == 0) {
			checkResult = "请输入" + infoName + "!";
		} else {
			try {
				// Parses an integer, so "1.5" is rejected as wrong input rather than as zero.
				long lValue = Long.parseLong(value);
				if (lValue == 0) {
					checkResult = infoName + "不能为0!";
				}
			}
			catch (Exception e) {
				checkResult = infoName + "输入错误，请重新输入!";
			}
		}

		return checkResult;
	}

	public static String checkMoney(String infoName, String value) {
		String checkResult = null;

		if (value.length() == 0) {
			checkResult = "请输入" + infoName + "!";
		} else {
			try {
				double dbValue = Double.parseDouble(value);
				if (dbValue == 0) {
					checkResult = infoName + "不能为0!";
				}
			}
			catch (Exception e) {
				checkResult = infoName + "输入不正确!";
			}
		}

		return checkResult;
	}

	public static String checkNo(String infoName, String value) {
		String checkResult = null;

		if (value.length() == 0) {
			checkResult = "请输入" + infoName + "!";
		}

		return checkResult;
	}
}
