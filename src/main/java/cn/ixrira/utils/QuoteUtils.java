/*
 * Classifies goods codes by their two-letter market prefix and maps that prefix to market
 * constants. It also tests Goods objects by market and type, strips prefixes from codes, and
 * formats amounts and ratios for display. Codes are expected as a prefix plus digits, such as
 * "SZ000002". Several prefix tests call substring(0, 2) directly, so a null code or one shorter
 * than two characters throws there. getMarketCode instead catches that and returns MARKET_OTHER,
 * and getRealCode checks the length first.
 */
package cn.ixrira.utils;

import cn.ixrira.data.Goods;

import java.text.DecimalFormat;

public class QuoteUtils {
	/**
	 * Market codes compared against Goods.getMarketCode and returned by getMarketCode.
	 */
	public static final int MARKET_SHANGHAI = 0;
	public static final int MARKET_SHENZHEN = 1;
	public static final int MARKET_HONGKONG = 2;
	public static final int MARKET_GLOBAL = 3;
	public static final int MARKET_PLATE = 4;
	public static final int MARKET_MONEY = 5;
	public static final int MARKET_BOND = 6;
	public static final int MARKET_GOODSFUTURE = 7;
	public static final int MARKET_INDEXFUTURE = 8;
	public static final int MARKET_GOLDCOMM = 9;
	public static final int MARKET_OTHER = 10;
	
	public static final int MARKET_SHENSANBAN = 11;
	public static final int MARKET_SHENZHENH = 12;
	public static final int MARKET_GANGGUTONG = 13;
	
	/**
	 * Type codes compared against Goods.getGoodsType; the numbering has gaps, for example 4, 5 and
	 * 9 are not defined here.
	 */
	public static final int TYPE_INDEX = 0;
	public static final int TYPE_STOCK = 1;
	public static final int TYPE_FUND = 2;
	public static final int TYPE_DEBT = 3;
	public static final int TYPE_MONEY = 6;
	public static final int TYPE_FUTURE = 7;
	public static final int TYPE_FUTUREINDEX = 8;
	public static final int TYPE_ETF = 10;
	public static final int TYPE_LTF = 11;
	public static final int TYPE_COV_BOND = 12;
	public static final int TYPE_TRUST = 13;
	public static final int TYPE_ARRANT = 14;
	public static final int TYPE_REPO = 15;
	public static final int TYPE_STOCKB = 16;
	/** 大宗交易 */
	public static final int TYPE_COMM = 17;
	/** 出入库 */
	public static final int TYPE_CHURUKU = 18;

	/** 信息地址 */
	public static final String Baseurl = "http://mnews.gw.com.cn/wap/html/1/";

	/** 财务数据地址（fy）*/
	public static final String StockFYBaseURL = "http://dwhz.gw.com.cn/wap/data/fy/f10/";

	/** 财务数据地址（yt）*/
	public static final String StockYTBaseURL = "http://dwhz.gw.com.cn/wap/data/yt/f10/";

	/** 信息地址 */
	public static final String infoUrl = "http://mnews.gw.com.cn/wap/news/news/gaoduan/index.html";

	/**
	 * Both patterns multiply by 100 and keep two decimals, so 0.0123 formats as "1.23%".
	 */
	private static DecimalFormat ZF_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat HSL_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat AMOUNT_FORMATER = new DecimalFormat("0.00");

	/**
	 * The amount is taken as a count of 万. Above 10000 it is divided into 亿 with two decimals, so
	 * 25000 gives "2.50亿". Otherwise it is truncated to whole 万, so 9999.9 gives "9999万" and
	 * exactly 10000 gives "10000万". The sign is removed first and put back in front, so -25000
	 * gives "-2.50亿".
	 */
	public static String getAmount(double amount) {
		String flag = "";
		if (amount < 0) {
			flag = "-";
			amount = -amount;
		}

		if (amount > 10000) {
			return flag + AMOUNT_FORMATER.format(amount / 10000) + "亿";
		} else {
			return flag + Double.valueOf(amount).intValue() + "万";
		}
	}

	/**
	 * 涨幅，将double转为string
	 */
	public static String getZF(double zfVal) {

		// Only values above zero get "+". Zero prints "0.00%", and negatives get the "-" from
		// DecimalFormat. A tiny positive such as 0.00001 prints "+0.00%".
		if (zfVal > 0.00)
			return "+" + ZF_FORMATER.format(zfVal);
		else
			return ZF_FORMATER.format(zfVal);
	}

	/**
	 * 换手，将double转为string
	 */
	public static String getHSL(double hslVal) {
		return HSL_FORMATER.format(hslVal);
	}

	/**
	 * For example "HK00700" gives MARKET_HONGKONG. An unknown prefix such as "IB" or "OF" gives
	 * MARKET_OTHER. A null or one-character code also gives MARKET_OTHER, because the exception
	 * from substring is swallowed.
	 */
	public static int getMarketCode(String code) {
		int stockMarket = MARKET_OTHER;
		try {
			String marketPrefix = code.substring(0, 2);

			if (marketPrefix.equals("SH")) {
				stockMarket = MARKET_SHANGHAI;
			} else if (marketPrefix.equals("SZ")) {
				stockMarket = MARKET_SHENZHEN;
			} else if (marketPrefix.equals("FE")) {
				stockMarket = MARKET_MONEY;
			} else if (marketPrefix.equals("SC")
					|| marketPrefix.equals("DC")
					|| marketPrefix.equals("ZC")) {
				stockMarket = MARKET_GOODSFUTURE;
			} else if (marketPrefix.equals("SF")) {
				stockMarket = MARKET_INDEXFUTURE;
			} else if (marketPrefix.equals("SG")) {
				stockMarket = MARKET_GOLDCOMM;
			} else if (marketPrefix.equals("IX")) {
				stockMarket = MARKET_GLOBAL;
			} else if (marketPrefix.equals("HK")) {
				stockMarket = MARKET_HONGKONG;
			} else if (marketPrefix.equals("BI")) {
				stockMarket = MARKET_PLATE;
			} else if (marketPrefix.equals("SO")) {
				stockMarket = MARKET_SHENSANBAN;
			} else if (marketPrefix.equals("ZH")) {
				stockMarket = MARKET_SHENZHENH;
			}else if (marketPrefix.equals("HH")) {
				stockMarket = MARKET_GANGGUTONG;
			}
		} catch (Exception e) {
		}
		return stockMarket;
	}

	public static boolean isHSIndex(String stockCode) {
		
		// True only for these three literal codes; the last one is accepted with or without its
		// "SZ" prefix, the first only with "SH".
		return (null != stockCode) && (stockCode.equals("SH000001") || stockCode.equals("SZ399001") || stockCode.equals("399001"));
	}
	
	public static boolean isNormalStock(String stockCode) {
		// Same test as isHS; it throws on a null code or one shorter than two characters.
		String marketPrefix = stockCode.substring(0, 2);
		if (marketPrefix.equals("SH") || marketPrefix.equals("SZ")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Both the market and the type must be in the listed sets. A Hong Kong stock (MARKET_HONGKONG,
	 * TYPE_STOCK) is true; a TYPE_INDEX goods or a MARKET_GLOBAL goods is false; null is false.
	 */
	public static boolean isNormalStock(Goods goods) {
		boolean isNormal = false;
		if (goods != null) {
			int market = goods.getMarketCode();
			int type = goods.getGoodsType();
			if ((market == MARKET_SHENSANBAN || market == MARKET_SHENZHENH
					|| market == MARKET_SHANGHAI || market == MARKET_SHENZHEN || 
					market ==MARKET_GANGGUTONG ||market==MARKET_HONGKONG||market ==MARKET_OTHER||market==MARKET_INDEXFUTURE
					||market==MARKET_GOODSFUTURE) 
					
					&& (type == TYPE_STOCK || type == TYPE_STOCKB
							|| type == TYPE_LTF || type == TYPE_ETF
							|| type == TYPE_REPO  || type == TYPE_FUND 
							|| type==TYPE_FUTURE||type==TYPE_FUTUREINDEX ||type==TYPE_COV_BOND
							|| type==TYPE_DEBT || type==TYPE_CHURUKU || type == TYPE_FUTURE
							)) {
				isNormal = true;
			}
		}
		return isNormal;
	}

	/**
	 * Narrower on market, allowing only Shanghai and Shenzhen, but it accepts TYPE_INDEX, which
	 * isNormalStock rejects.
	 */
	public static boolean isLevel2Stock(Goods goods) {
		if (goods != null) {
			int market = goods.getMarketCode();
			int type = goods.getGoodsType();
			if ((market == MARKET_SHANGHAI || market == MARKET_SHENZHEN)
					&& (type == TYPE_INDEX || type == TYPE_STOCK
							|| type == TYPE_STOCKB || type == TYPE_LTF
							|| type == TYPE_ETF || type == TYPE_FUND)) {
				return true;
			}
		}
		return false;
	}
	


	public static boolean isHS(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("SZ") || marketPrefix.equals("SH")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isHK(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("HK")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isHH(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("HH")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isIB(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("IB")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isBK(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("BI")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Uses startsWith, so a short code returns false instead of throwing; "OF" codes are left
	 * unstripped by getRealCode.
	 */
	public static boolean isFund(String goodsCode) {
		if (goodsCode.startsWith("OF")) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isFE(String goodsCode) {
		String marketPrefix = goodsCode.substring(0, 2);
		if (marketPrefix.equals("FE")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Strips only the listed prefixes; for example "HK00700" becomes "00700", while "OF…", "IB…",
	 * "SO…" and "ZH…" codes come back whole. A code of two characters or fewer is returned
	 * unchanged.
	 */
	public static String getRealCode(String code) {
		if (code.length() > 2) {
			String marketPrefix = code.substring(0, 2);

			if (marketPrefix.equals("SZ") || marketPrefix.equals("SH")
					|| marketPrefix.equals("BI") || marketPrefix.equals("SC")
					|| marketPrefix.equals("DC") || marketPrefix.equals("ZC")
					|| marketPrefix.equals("SF") || marketPrefix.equals("SG")
					|| marketPrefix.equals("FE") || marketPrefix.equals("HK")||marketPrefix.equals("IX") || marketPrefix.equals("HH")) {
				code = code.substring(2, code.length());
			}
		}
		
		return code;
	}
	
	/**
	 * True for any non-null goods whose type is not TYPE_INDEX; false for null.
	 */
	public static boolean hasExRightStock(Goods goods) {
		boolean hasET = false;
        if (goods != null) {
            goods.getGoodsCode();
            goods.getMarketCode();
            int type = goods.getGoodsType();

            if (type != TYPE_INDEX) {
                hasET = true;
            }
        }

        return hasET;
	}
}
