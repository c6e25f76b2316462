/*
 * Holds one instrument's quote as integer fields and turns them into display strings and text
 * colors. Prices are integers scaled by 10^mPriceDecimLen, and most zero values display as "--".
 * Rise, fall and neutral colors come from PageImpl, chosen by comparing a value with the reference
 * price from getLastVal or by its sign. The class also keeps K-line lists keyed by period, a list
 * of trade details and a list of minute points, each updated in place. toMap gathers the formatted
 * fields into one reusable key/value map, while the Parcel form carries only the name and code.
 */
package cn.ixrira.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.QuoteUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Java serialization writes every non-static instance field, including the cached lists, the map
 * and mZDFormatter. The Parcelable path writes only the name and code.
 */
public class Goods implements Parcelable, Serializable {
	/**
	 * Keys that toMap writes. Most value keys have a "_color" partner whose value is an int color
	 * from the matching getter.
	 */
	public static final String KEY_GOODSNAME = "goodsname";
	public static final String KEY_GOODSCODE = "goodscode";
	public static final String KEY_GOODSTYPE = "goodstype";
	public static final String KEY_CURRPRICE = "price";
	public static final String KEY_CURRPRICE_COLOR = "price_color";
	public static final String KEY_LTP = "ltp";
	public static final String KEY_LTP_COLOR = "ltp_color";
	public static final String KEY_LTP_AMOUNT = "ltpAmount";
	public static final String KEY_LTP_AMOUNT_COLOR = "ltpAmount_color";
	public static final String KEY_ZGB = "zgb";
	public static final String KEY_ZGB_COLOR = "zgb_color";
	public static final String KEY_ZGB_AMOUNT = "zgbAmount";
	public static final String KEY_ZGB_AMOUNT_COLOR = "zgbAmount_color";
	public static final String KEY_AVGPRICE = "avgPrice";
	public static final String KEY_AVGPRICE_COLOR = "avgPrice_color";
	public static final String KEY_INDEX_AVGPRICE = "indexAvgPrice";
	public static final String KEY_INDEX_AVGPRICE_COLOR = "indexAvgPrice_color";
	public static final String KEY_WEIGHT_AVGPRICE = "weightAvgPrice";
	public static final String KEY_WEIGHT_AVGPRICE_COLOR = "weightAvgPrice_color";
	public static final String KEY_ZD_VAL = "zdVal";
	public static final String KEY_ZD = "zd";
	public static final String KEY_ZD_COLOR = "zd_color";
	public static final String KEY_ZF = "zf";
	public static final String KEY_ZF_COLOR = "zf_color";
	public static final String KEY_LASTPRICE = "lastPrice";
	public static final String KEY_LASTPRICE_COLOR = "lastPrice_color";
	public static final String KEY_AMOUNT = "amount";
	public static final String KEY_AMOUNT_COLOR = "amount_color";
	public static final String KEY_VOLUME = "volume";
	public static final String KEY_VOLUME_COLOR = "volume_color";
	public static final String KEY_HIGH = "high";
	public static final String KEY_HIGH_COLOR = "high_color";
	public static final String KEY_LOW = "low";
	public static final String KEY_LOW_COLOR = "low_color";
	public static final String KEY_OPEN = "open";
	public static final String KEY_OPEN_COLOR = "open_color";
	public static final String KEY_ZHENFU = "zhenFu";
	public static final String KEY_ZHENFU_COLOR = "zhenFu_color";
	public static final String KEY_ZHANGSU = "zhangSu";
	public static final String KEY_ZHANGSU_COLOR = "zhangSu_color";
	public static final String KEY_HSL = "hsl";
	public static final String KEY_HSL_COLOR = "hsl_color";
	public static final String KEY_CURRVALUE = "value";
	public static final String KEY_CURRVALUE_COLOR = "value_color";
	public static final String KEY_TOTALVALUE = "totalValue";
	public static final String KEY_TOTALVALUE_COLOR = "totalValue_color";
	public static final String KEY_LASTVALUE = "lastValue";
	public static final String KEY_LASTVALUE_COLOR = "lastValue_color";
	public static final String KEY_DATE = "date";
	public static final String KEY_DATE_COLOR = "date_color";
	public static final String KEY_PROFIT = "profit";
	public static final String KEY_PROFIT_COLOR = "profit_color";
	public static final String KEY_LASTPROFIT = "lastProfit";
	public static final String KEY_LASTPROFIT_COLOR = "lastProfit_color";
	public static final String KEY_7DPROFITRATE = "7DProfitRate";
	public static final String KEY_7DPROFITRATE_COLOR = "7DProfitRate_color";
	public static final String KEY_LAST7DPROFITRATE = "last7DProfitRate";
	public static final String KEY_LAST7DPROFITRATE_COLOR = "last7DProfitRate_color";
	public static final String KEY_CC = "cc";
	public static final String KEY_CC_COLOR = "cc_color";
	public static final String KEY_LASTCC = "lastCc";
	public static final String KEY_LASTCC_COLOR = "lastCc_color";
	public static final String KEY_ZC = "zc";
	public static final String KEY_ZC_COLOR = "zc_color";
	public static final String KEY_RZC = "rzc";
	public static final String KEY_RZC_COLOR = "rzc_color";
	public static final String KEY_CLOSEPRICE = "closePrice";
	public static final String KEY_CLOSEPRICE_COLOR = "closePrice_color";
	public static final String KEY_LASTCLOSEPRICE = "lastClosePrice";
	public static final String KEY_LASTCLOSEPRICE_COLOR = "lastClosePrice_color";
	public static final String KEY_WB = "wb";
	public static final String KEY_WB_COLOR = "wb_color";
	public static final String KEY_LB = "lb";
	public static final String KEY_LB_COLOR = "lb_color";
	public static final String KEY_SYL = "syl";
	public static final String KEY_SYL_COLOR = "syl_color";
	public static final String KEY_SJL = "sjl";
	public static final String KEY_SJL_COLOR = "sjl_color";
	public static final String KEY_ZT = "zt";
	public static final String KEY_ZT_COLOR = "zt_color";
	public static final String KEY_DT = "dt";
	public static final String KEY_DT_COLOR = "dt_color";
	public static final String KEY_NP = "np";
	public static final String KEY_NP_COLOR = "np_color";
	public static final String KEY_WP = "wp";
	public static final String KEY_WP_COLOR = "wp_color";
	public static final String KEY_IS_MARGIN = "is_margin";
	public static final String KEY_IS_HK = "is_hk";
	public static final String KEY_HAS_MINES = "has_mines";
	public static final String KEY_RISENUM = "riseNum";
	public static final String KEY_RISENUM_COLOR = "riseNum_color";
	public static final String KEY_FALLNUM = "fallNum";
	public static final String KEY_FALLNUM_COLOR = "fallNum_color";
	public static final String KEY_EQUALNUM = "equalNum";
	public static final String KEY_EQUALNUM_COLOR = "equalNum_color";

	/**
	 * Codes stored in mGoodsType. In this class only INDEX, FUND, MARGIN and MARGIN_IDNEX change
	 * how values are computed; the other codes take the default branches.
	 */
	public static final int GOODSTYPE_INDEX = 0;
	public static final int GOODSTYPE_STOCK = 1;
	public static final int GOODSTYPE_FUND = 2;
	public static final int GOODSTYPE_ZQ = 3;
	public static final int GOODSTYPE_OTHER_STOCK = 4;
	public static final int GOODSTYPE_OPTION = 5;
	public static final int GOODSTYPE_WH = 6;
	public static final int GOODSTYPE_MARGIN = 7;
	public static final int GOODSTYPE_MARGIN_IDNEX = 8;
	public static final int GOODSTYPE_RGZ = 9;
	public static final int GOODSTYPE_ETF = 10;
	public static final int GOODSTYPE_LOF = 11;
	public static final int GOODSTYPE_COV_BOND = 12;
	public static final int GOODSTYPE_TRUST = 13;
	public static final int GOODSTYPE_QZ = 14;
	public static final int GOODSTYPE_HG = 15;
	public static final int GOODSTYPE_STOCKB = 16;
	public static final int GOODSTYPE_COMM = 17;
	public static final int GOODSTYPE_CHURUKU = 18;

	/**
	 * Because this constant is true, getEqualColor returns PageImpl.mTxtEqualColor and never
	 * mTextColor.
	 */
	public static final boolean FLAG_COLOR = true;

	/**
	 * A pattern ending in "%" makes DecimalFormat multiply by 100 before formatting, so a ratio of
	 * 0.0525 prints as "5.25%". Callers therefore pass plain ratios, not percentages.
	 */
	private static DecimalFormat ZHANGSU_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat ZF_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat ZHENFU_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat LB_FORMATER = new DecimalFormat("0.00");
	private static DecimalFormat HSL_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat AMOUNT_FORMATER = new DecimalFormat("0.00");
	private static DecimalFormat VOLUME_FORMATER = new DecimalFormat("0.00");
	private static DecimalFormat PROFIT_FORMATER = new DecimalFormat("0.0000");
	private static DecimalFormat WB_FORMATER = new DecimalFormat("0.00%");
	private static DecimalFormat SYL_FORMATER = new DecimalFormat("0.00");
	private static DecimalFormat SJL_FORMATER = new DecimalFormat("0.00");
	/**
	 * This formatter is shared by every instance and by the static getPrice. Each price call
	 * reassigns its pattern from the decimal length it is given before formatting, so no earlier
	 * pattern carries over.
	 */
	private static DecimalFormat mPriceFormatter = new DecimalFormat("0.00");

	/**
	 * Used only by getZD, which rebuilds its pattern from mPriceDecimLen on every call.
	 */
	private DecimalFormat mZDFormatter = new DecimalFormat("0.00");

	/**
	 * "--" is the unset marker: hasGoodsName treats it as no name, and with the default code
	 * getMarket returns "--" and getTradeCode returns "".
	 */
	public String mGoodsName = "--";
	public String mGoodsCode = "--";
	public int mGoodsType = GOODSTYPE_STOCK;
	/**
	 * The number of implied decimal places in every price-like int. getPrice and getZD divide by
	 * 10^mPriceDecimLen, so with 2 the value 1234 shows as "12.34".
	 */
	public int mPriceDecimLen = 2;
	public int mVolUnit = 0;
	/**
	 * Price fields hold scaled integers. A value of 0 is treated as missing by most getters, which
	 * print "--" for it.
	 */
	public int mCurrPrice = 0;
	public int mCurrVolume = 0;
	public int mOpen = 0;
	public int mHigh = 0;
	public int mLow = 0;
	public int mClosePrice = 0;
	public int mLast7DProfitRate = 0;
	public int mLastClosePrice = 0;
	public int mLastCC = 0;
	public int mHSL = 0;
	public int mVolume = 0;
	public int mAmount = 0;
	public int mNP = 0;
	public int mWP = 0;
	public int mAvgPrice = 0;
	public int mIndexAvgPrice = 0;
	public int mWeightAvgPrice = 0;
	public int mTotalValue = 0;
	public int mLastTotalValue = 0;
	public int mCurrValue = 0;
	public int m7DProfitRate = 0;
	public int mLastProfit = 0;
	public int mProfit = 0;
	public int mLastPrice = 0;
	public int mLastValue = 0;
	public int mDate = 0;
	public int mLastDate = 0;
	public int mDayGrowthRate = 0;
	public int mWeekGrowthRate = 0;
	public int mMonthGrowthRate = 0;
	public int mYearGrowthRate = 0;
	public int mRiseNum = 0;
	public int mFallNum = 0;
	public int mEqualNum = 0;
	public int mMineNum = 0;
	public int mStarNum = 0;
	public int mBuy5Volume;
	public int mBuy5Price;
	public int mBuy4Volume;
	public int mBuy4Price;
	public int mBuy3Volume;
	public int mBuy3Price;
	public int mBuy2Volume;
	public int mBuy2Price;
	public int mBuy1Volume;
	public int mBuy1Price;
	public int mSell1Volume;
	public int mSell1Price;
	public int mSell2Volume;
	public int mSell2Price;
	public int mSell3Volume;
	public int mSell3Price;
	public int mSell4Volume;
	public int mSell4Price;
	public int mSell5Volume;
	public int mSell5Price;
	public int mMarginFlag;
	public int mWB;
	public int mLB;
	public int mSYL;
	public int mSJL;
	public int mZT;
	public int mDT;
	public int mCC;
	public int mZC;
	public int mLTP;
	public int mZGB;
	public int mZhangSu;
	public int mBkId = -1;
	public int mTradeNum = 10;

	/**
	 * The one map instance that toMap fills and returns on every call, so a caller holding an
	 * earlier result sees its values overwritten.
	 */
	private Map<String, Object> map = new HashMap<String, Object>();

	/**
	 * Rebuilds a Goods through the Parcel constructor. Only the name and code are restored; every
	 * other field keeps its declared default.
	 */
	public static final Parcelable.Creator<Goods> CREATOR = new Parcelable.Creator<Goods>() {
		public Goods createFromParcel(Parcel source) {
			return new Goods(source);
		}

		public Goods[] newArray(int size) {
			return new Goods[size];
		}
	};

	public Goods() {
	}

	/**
	 * The fields must be read in the same order writeToParcel writes them: name first, then code.
	 */
	public Goods(Parcel source) {
		mGoodsName = source.readString();
		mGoodsCode = source.readString();
	}

	public Goods(String code, String name) {
		mGoodsName = name;
		mGoodsCode = code;
	}

	public void setGoodsName(String name) {
		mGoodsName = name;
	}

	public String getGoodsName() {
		return mGoodsName;
	}

	public void setGoodsCode(String code) {
		mGoodsCode = code;
	}

	public String getGoodsCode() {
		return mGoodsCode;
	}

	public void setGoodsType(int type) {
		mGoodsType = type;
	}

	public int getGoodsType() {
		return mGoodsType;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Only the name and code are written. Prices, lists and type do not cross a Parcel boundary.
	 */
	public void writeToParcel(Parcel parcel, int param) {
		parcel.writeString(mGoodsName);
		parcel.writeString(mGoodsCode);
	}

	public String getLTP() {
		return String.valueOf(mLTP);
	}

	public int getLTPColor() {
		return getEqualColor();
	}

	/**
	 * For index types mLTP is taken as already being in 亿. Above 10000 it is divided by 10000 and
	 * suffixed 万亿; otherwise the raw double is printed, so 5000 gives "5000.0亿" without the
	 * formatter. For other types the value is mLTP multiplied by mCurrPrice.
	 */
	public String getLTPAmount() {
		String amount;
		if (mGoodsType == GOODSTYPE_INDEX) {
			double temp = mLTP;
			if (temp > 10000) {
				temp = temp / 10000.0;
				amount = AMOUNT_FORMATER.format(temp) + "万亿";
			} else {
				amount = temp + "亿";
			}
		} else {
			double temp = mLTP;
			// The product is formed in double, so multiplying two large ints cannot overflow.
			// Example: 2e9 × 1500 = 3e12, which is above 1e12 and prints "3.00万亿".
			temp *= mCurrPrice;
			if (temp > 1000000000000d) {
				temp = temp / 1000000000000d;
				amount = AMOUNT_FORMATER.format(temp) + "万亿";
			} else {
				temp = temp / 100000000d;
				amount = AMOUNT_FORMATER.format(temp) + "亿";
			}
		}
		return amount;
	}

	public int getLTPAmountColor() {
		return getEqualColor();
	}

	public String getZGB() {
		return String.valueOf(mZGB);
	}

	public int getZGBColor() {
		return getEqualColor();
	}

	/**
	 * Follows the same branches and thresholds as getLTPAmount, applied to mZGB instead of mLTP.
	 */
	public String getZGBAmount() {
		String amount;
		if (mGoodsType == GOODSTYPE_INDEX) {
			double temp = mZGB;
			if (temp > 10000) {
				temp = temp / 10000.0;
				amount = AMOUNT_FORMATER.format(temp) + "万亿";
			} else {
				amount = temp + "亿";
			}
		} else {
			double temp = mZGB;
			temp *= mCurrPrice;
			if (temp > 1000000000000d) {
				temp = temp / 1000000000000d;
				amount = AMOUNT_FORMATER.format(temp) + "万亿";
			} else {
				temp = temp / 100000000d;
				amount = AMOUNT_FORMATER.format(temp) + "亿";
			}
		}
		return amount;
	}

	public int getZGBAmountColor() {
		return getEqualColor();
	}

	public String getWP() {
		// Computed as total volume minus mNP. A difference of zero, including when both are zero,
		// prints "--".
		int wp = mVolume - mNP;
		return wp == 0 ? "--" : String.valueOf(wp);
	}

	public int getWPColor() {
		return PageImpl.mTextColor;
	}

	public String getNP() {
		return mNP == 0 ? "--" : String.valueOf(mNP);
	}

	public int getNPColor() {
		return PageImpl.mTextColor;
	}

	public String getLB() {
		String lb;
		if (mLB == 0) {
			lb = "--";
		} else {
			float fLB = mLB / 100f;
			lb = LB_FORMATER.format(fLB);
		}
		return lb;
	}

	public int getLBColor() {
		return getEqualColor();
	}

	/**
	 * Index types always print "--". Otherwise a non-zero mHSL is read as ten-thousandths, so 250
	 * becomes 0.025 and prints "2.50%". When mHSL is zero the ratio mVolume/mLTP is used instead,
	 * provided both are non-zero; the float cast avoids integer division.
	 */
	public String getHSL() {
		String hsl;
		if (mGoodsType == GOODSTYPE_INDEX) {
			hsl = "--";
		} else {
			if (mHSL == 0) {
				if (mLTP == 0 || mVolume == 0) {
					hsl = "--";
				} else {
					float fHsl = mVolume / (float) mLTP;
					hsl = HSL_FORMATER.format(fHsl);
				}
			} else {
				float fHsl = mHSL / 10000f;
				hsl = HSL_FORMATER.format(fHsl);
			}
		}
		return hsl;
	}

	public int getHSLColor() {
		return getEqualColor();
	}

	/**
	 * mWB is read as ten-thousandths, so -1200 becomes -0.12 and prints "-12.00%". Its color
	 * depends only on the sign.
	 */
	public String getWB() {
		return mWB == 0 ? "--" : WB_FORMATER.format(mWB / 10000f);
	}

	public int getWBColor() {
		return getColor(mWB);
	}

	/**
	 * mSYL and mSJL are read as hundredths, so 1534 prints "15.34". Zero prints "--".
	 */
	public String getSYL() {
		return mSYL == 0 ? "--" : SYL_FORMATER.format(mSYL / 100f);
	}

	public int getSYLColor() {
		return getEqualColor();
	}

	public String getSJL() {
		return mSJL == 0 ? "--" : SJL_FORMATER.format(mSJL / 100f);
	}

	public int getSJLColor() {
		return getEqualColor();
	}

	public String getOpen() {
		return getPrice(mOpen);
	}

	public int getOpenColor() {
		return PageImpl.mTextColor;
	}

	public String getHigh() {
		return getPrice(mHigh);
	}

	public int getHighColor() {
		return PageImpl.mTextColor;
	}

	public String getLow() {
		return getPrice(mLow);
	}

	public int getLowColor() {
		return PageImpl.mTextColor;
	}

	public String getSell5Price() {
		return getPrice(mSell5Price);
	}

	public String getSell5Volume() {
		return getVolume(mSell5Volume);
	}

	public int getSell5PriceColor() {
		return getPriceColor(mSell5Price);
	}

	public String getSell4Price() {
		return getPrice(mSell4Price);
	}

	public String getSell4Volume() {
		return getVolume(mSell4Volume);
	}

	public int getSell4PriceColor() {
		return getPriceColor(mSell4Price);
	}

	public String getSell3Price() {
		return getPrice(mSell3Price);
	}

	public String getSell3Volume() {
		return getVolume(mSell3Volume);
	}

	public int getSell3PriceColor() {
		return getPriceColor(mSell3Price);
	}

	public String getSell2Price() {
		return getPrice(mSell2Price);
	}

	public String getSell2Volume() {
		return getVolume(mSell2Volume);
	}

	public int getSell2PriceColor() {
		return getPriceColor(mSell2Price);
	}

	public String getSell1Price() {
		return getPrice(mSell1Price);
	}

	public String getSell1Volume() {
		return getVolume(mSell1Volume);
	}

	public int getSell1PriceColor() {
		return getPriceColor(mSell1Price);
	}

	public String getBuy1Price() {
		return getPrice(mBuy1Price);
	}

	public String getBuy1Volume() {
		return getVolume(mBuy1Volume);
	}

	public int getBuy1PriceColor() {
		return getPriceColor(mBuy1Price);
	}

	public String getBuy2Price() {
		return getPrice(mBuy2Price);
	}

	public String getBuy2Volume() {
		return getVolume(mBuy2Volume);
	}

	public int getBuy2PriceColor() {
		return getPriceColor(mBuy2Price);
	}

	public String getBuy3Price() {
		return getPrice(mBuy3Price);
	}

	public String getBuy3Volume() {
		return getVolume(mBuy3Volume);
	}

	public int getBuy3PriceColor() {
		return getPriceColor(mBuy3Price);
	}

	public String getBuy4Price() {
		return getPrice(mBuy4Price);
	}

	public String getBuy4Volume() {
		return getVolume(mBuy4Volume);
	}

	public int getBuy4PriceColor() {
		return getPriceColor(mBuy4Price);
	}

	public String getZT() {
		return getPrice(mZT);
	}

	public int getZTColor() {
		return getPriceColor(mZT);
	}

	public String getDT() {
		return getPrice(mDT);
	}

	public int getDTColor() {
		return getPriceColor(mDT);
	}

	public String getBuy5Price() {
		return getPrice(mBuy5Price);
	}

	public String getBuy5Volume() {
		return getVolume(mBuy5Volume);
	}

	public int getBuy5PriceColor() {
		return getPriceColor(mBuy5Price);
	}

	public String getCurrVolume() {
		return getVolume(mCurrVolume);
	}

	public int getCurrVolumeColor() {
		return FontUtils.COLOR_VOLUME;
	}

	public String getVolume() {
		return getVolume(mVolume);
	}

	public int getVolumeColor() {
		return PageImpl.mTextColor;
	}

	/**
	 * A negative amount is printed with a leading "-" and the absolute value is then bucketed.
	 * Above 1e8 it is divided by 1e8 with 万亿; above 1e5 it is divided by 1e4 with 亿; otherwise it
	 * is truncated to an int with 万. Example: 250000 → "25.00亿", and 800 → "800万".
	 */
	public String getAmount(float amount) {
		String value = "";
		if (amount < 0) {
			value = "-";
			amount = -amount;
		}
		if (amount > 100000000) { // 一亿
			value += (AMOUNT_FORMATER.format(amount / 100000000) + "万亿");
		} else if (amount > 100000) { // 10万
			value += (AMOUNT_FORMATER.format(amount / 10000) + "亿");
		} else {
			value += ((int) amount + "万");
		}
		return value;
	}

	public String getAmount() {
		return getAmount(mAmount);
	}

	public int getAmountColor() {
		return PageImpl.mTextColor;
	}

	public String getCurrPrice() {
		return getPrice(mCurrPrice);
	}

	public int getCurrPriceColor() {
		return getPriceColor(mCurrPrice);
	}

	public String getLast() {
		return getPrice(getLastVal());
	}

	// Margin types compare against the last close price when one is known
	public int getLastVal() {
		// Example for a margin type: mLastPrice 1000 and mLastClosePrice 0 gives 1000. Once
		// mLastClosePrice is 1010, it gives 1010.
		return (mGoodsType != GOODSTYPE_MARGIN_IDNEX && mGoodsType != GOODSTYPE_MARGIN) ? mLastPrice
				: (mLastClosePrice == 0 ? mLastPrice : mLastClosePrice);
	}

	public int getLastColor() {
		return getPriceColor(getLastVal());
	}

	public String getWeightAvgPrice() {
		return getPrice(mWeightAvgPrice);
	}

	public int getWeightAvgPriceColor() {
		return getEqualColor();
	}

	public String getAvgPrice() {
		return getPrice(mAvgPrice);
	}

	public int getAvgPriceColor() {
		return getPriceColor(mAvgPrice);
	}

	public String getIndexAvgPrice() {
		return getPrice(mIndexAvgPrice);
	}

	public int getIndexAvgPriceColor() {
		return getEqualColor();
	}

	/**
	 * Returns the change as a scaled integer difference, or 0 when the needed operands are zero.
	 * Funds try current value minus last value first, then fall back to the price pair. Margin
	 * types try mLastClosePrice first, then mLastPrice. The rule that either operand zero yields 0
	 * keeps a missing quote from showing as a full price drop.
	 */
	public double getZDVal() {
		double zd = 0;
		if (mGoodsType == GOODSTYPE_FUND) { // 基金涨跌：市值变化 ZDVal = (CurrValue - LastValue)
			if (mCurrValue != 0 && mLastValue != 0) {
				zd = mCurrValue - mLastValue;
			} else if (mCurrPrice != 0 && mLastPrice != 0) {
				zd = mCurrPrice - mLastPrice;
			}
		} else if (mGoodsType == GOODSTYPE_MARGIN_IDNEX || mGoodsType == GOODSTYPE_MARGIN) {
			if (mCurrPrice != 0 && mLastClosePrice != 0) {
				zd = mCurrPrice - mLastClosePrice;
			} else if (mCurrPrice != 0 && mLastPrice != 0) {
				zd = mCurrPrice - mLastPrice;
			}
		} else {
			if (mCurrPrice != 0 && mLastPrice != 0) {
				zd = mCurrPrice - mLastPrice;
			}
		}
		return zd;
	}

	public String getZD() {
		return getZD(getZDVal());
	}

	/**
	 * Zero prints "--". Otherwise the scaled difference is divided by 10^mPriceDecimLen and
	 * formatted with that many decimals, with "+" added for positive values. Example: 150 with 2
	 * decimals gives "+1.50". With zero decimals, String.valueOf(double) is used, so 150 gives
	 * "150.0" and no "+".
	 */
	public String getZD(double zd) {
		String value;
		if (zd == 0) {
			value = "--";
		} else {
			if (mPriceDecimLen != 0) {
				double deciZD = zd / (Math.pow(10, mPriceDecimLen));
				StringBuffer strb = new StringBuffer();
				strb.append("0.");
				for (int i = 0; i < mPriceDecimLen; i++) {
					strb.append("0");
				}
				mZDFormatter.applyPattern(strb.toString());
				if (deciZD > 0) {
					value = "+" + mZDFormatter.format(deciZD);
				} else {
					value = mZDFormatter.format(deciZD);
				}
			} else {
				value = String.valueOf(zd);
			}
		}
		return value;
	}

	public int getZDColor() {
		return getColor(getZDVal());
	}

	/**
	 * Computes (high − low) divided by the reference price from getLastVal. All three share one
	 * scale, so the ratio needs no scaling. Example: high 1100, low 1000, last 1000 gives 0.1,
	 * printed "10.00%" with no sign. A zero range or a zero reference prints "--".
	 */
	public String getZhenFu() {
		float fZhenFu = mHigh - mLow;
		String strZhenFu = "";
		if (fZhenFu == 0) {
			strZhenFu = "--";
		} else {
			int last = getLastVal();
			if (last == 0)
				strZhenFu = "--";
			else {
				double deciZhenFU = fZhenFu / last;
				strZhenFu = ZHENFU_FORMATER.format(deciZhenFU);
			}
		}
		return strZhenFu;
	}

	public int getZhenFuColor() {
		return getEqualColor();
	}

	/**
	 * Divides the result of getZDVal by the base that matches its branch: mLastValue for funds,
	 * mLastClosePrice for margin types, mLastPrice otherwise. Each branch falls back to mLastPrice
	 * when its own base is zero, and returns 0 when no base is available. Example: zd 50 over a
	 * base of 1000 gives 0.05.
	 */
	public double getZFVal() {
		double zf = 0;
		double zd = getZDVal();
		if (mGoodsType == GOODSTYPE_FUND) { // 基金涨幅：ZD / 前一天市值
			if (mLastValue == 0) {
				if (mLastPrice != 0) {
					zf = zd / (double) mLastPrice;
				}
			} else {
				zf = zd / (double) mLastValue;
			}
		} else if (mGoodsType == GOODSTYPE_MARGIN_IDNEX
				|| mGoodsType == GOODSTYPE_MARGIN) { // 两融涨幅
			if (mLastClosePrice == 0) {
				if (mLastPrice != 0) {
					zf = zd / (double) mLastPrice;
				}
			} else {
				zf = zd / (double) mLastClosePrice;
			}
		} else {
			if (mLastPrice != 0) {
				zf = zd / (double) mLastPrice;
			}
		}
		return zf;
	}

	public String getZF() {
		return getZF(getZFVal());
	}

	/**
	 * Takes unscaled or equally scaled prices, since only their ratio is used. Example: 10.5 and
	 * 10.0 give 0.05, printed "+5.00%". A zero difference or a zero input prints "--".
	 */
	public String getZF(float currPrice, float lastPrice) {
		float zd = currPrice - lastPrice;
		String zf;
		if (zd == 0 || currPrice == 0 || lastPrice == 0)
			zf = "--";
		else {
			double deciZF = zd / lastPrice;
			if (deciZF > 0) {
				zf = "+" + ZF_FORMATER.format(deciZF);
			} else
				zf = ZF_FORMATER.format(deciZF);
		}
		return zf;
	}

	/**
	 * Expects a plain ratio, as returned by getZFVal. Zero prints "--" and positive values get a
	 * leading "+".
	 */
	public String getZF(double deciZF) {
		String value;
		if (deciZF == 0) {
			value = "--";
		} else {
			if (deciZF > 0) {
				value = "+" + ZF_FORMATER.format(deciZF);
			} else {
				value = ZF_FORMATER.format(deciZF);
			}
		}
		return value;
	}

	public int getZFColor() {
		return getZDColor();
	}

	/**
	 * mZhangSu is read as ten-thousandths, like mWB, and its color follows its sign.
	 */
	public String getZhangSu() {
		return mZhangSu == 0 ? "--" : ZHANGSU_FORMATER.format(mZhangSu / 10000f);
	}

	public int getZhangSuColor() {
		return getColor(mZhangSu);
	}

	public String getCurrValue() {
		return getPrice(mCurrValue);
	}

	public int getCurrValueColor() {
		return getZDColor();
	}

	public String getTotalValue() {
		return getPrice(mTotalValue);
	}

	public int getTotalValueColor() {
		return getEqualColor();
	}

	public String getLastValue() {
		return getPrice(mLastValue);
	}

	public String getLastDate() {
		return String.valueOf(mLastDate);
	}

	public int getLastValueColor() {
		return getEqualColor();
	}

	public String getDate() {
		return String.valueOf(mDate);
	}

	public int getDateColor() {
		return getEqualColor();
	}

	/**
	 * Profit-style fields are divided by 10000 and printed with four decimals, so 12345 gives
	 * "1.2345". Zero still prints "0.0000" rather than "--".
	 */
	public String getProfit() {
		double temp = mProfit / 10000d;
		return PROFIT_FORMATER.format(temp);
	}

	public String getProfit(float profit) {
		return PROFIT_FORMATER.format(profit / 10000f);
	}

	public int getProfitColor() {
		return getEqualColor();
	}

	public String getLastProfit() {
		double temp = mLastProfit / 10000d;
		return PROFIT_FORMATER.format(temp);
	}

	public int getLastProfitColor() {
		return getEqualColor();
	}

	public String get7DProfitRate() {
		double temp = m7DProfitRate / 10000d;
		return PROFIT_FORMATER.format(temp);
	}

	public int get7DProfitRateColor() {
		return getEqualColor();
	}

	public String getLast7DProfitRate() {
		double temp = mLast7DProfitRate / 10000d;
		return PROFIT_FORMATER.format(temp);
	}

	public int getLast7DProfitRateColor() {
		return getEqualColor();
	}

	public String getCC() {
		return mCC == 0 ? "--" : String.valueOf(mCC);
	}

	public int getCCColor() {
		return getEqualColor();
	}

	public String getLastCC() {
		return mCC == 0 ? "--" : String.valueOf(mLastCC);
	}

	public int getLastCCColor() {
		return getEqualColor();
	}

	/**
	 * The difference mCC − mLastCC. Zero prints "--", and a negative difference prints with its
	 * minus sign.
	 */
	public String getRZC() {
		int rzc = mCC - mLastCC;
		return rzc == 0 ? "--" : String.valueOf(mCC - mLastCC);
	}

	public int getRZCColor() {
		return getEqualColor();
	}

	public String getZC() {
		return mZC == 0 ? "--" : String.valueOf(mZC);
	}

	public int getZCColor() {
		return getEqualColor();
	}

	public String getClosePrice() {
		return mClosePrice == 0 ? "--" : getPrice(mClosePrice);
	}

	public int getClosePriceColor() {
		return getEqualColor();
	}

	public String getLastClosePrice() {
		return mLastClosePrice == 0 ? "--" : getPrice(mLastClosePrice);
	}

	public int getLastClosePriceColor() {
		return getEqualColor();
	}

	/**
	 * Returns the neutral color when either input is zero or the two are equal. Otherwise it
	 * returns the rise color when price is above last and the fall color when it is below. Both
	 * inputs must use the same scale.
	 */
	public int getColor(float last, float price) {
		return last == 0 ? getEqualColor() : (price == 0 ? getEqualColor() : (price == last ? getEqualColor() : (price > last ? PageImpl.mTxtRiseColor
				: PageImpl.mTxtFallColor)));
	}

	/**
	 * Chooses a color by sign alone. It serves values that are already differences or signed
	 * ratios, such as getZDVal, mWB and mZhangSu.
	 */
	private int getColor(double val) {
		return val == 0 ? getEqualColor() : (val > 0 ? PageImpl.mTxtRiseColor
				: PageImpl.mTxtFallColor);
	}

	/**
	 * Same formatting as the instance getPrice, but the decimal length is passed in. Example:
	 * price 98765 with decimLen 3 gives "98.765". With decimLen 0 the value is truncated to an
	 * int.
	 */
	public static String getPrice(float price, int decimLen) {
		String value;
		if (price == 0) {
			value = "--";
		} else {
			if (decimLen != 0) {
				double deciPrice = price / (Math.pow(10, decimLen));
				StringBuffer strb = new StringBuffer();
				strb.append("0.");
				for (int i = 0; i < decimLen; i++) {
					strb.append("0");
				}
				mPriceFormatter.applyPattern(strb.toString());
				value = mPriceFormatter.format(deciPrice);
			} else {
				value = String.valueOf(((int) price));
			}
		}
		return value;
	}

	/**
	 * Uses this instance's mPriceDecimLen and builds a pattern of "0." followed by that many
	 * zeros. Zero prints "--".
	 */
	public String getPrice(float price) {
		String value;
		if (price == 0) {
			value = "--";
		} else {
			if (mPriceDecimLen != 0) {
				double deciPrice = price / (Math.pow(10, mPriceDecimLen));
				StringBuffer strb = new StringBuffer();
				strb.append("0.");
				for (int i = 0; i < mPriceDecimLen; i++) {
					strb.append("0");
				}
				mPriceFormatter.applyPattern(strb.toString());
				value = mPriceFormatter.format(deciPrice);
			} else {
				value = String.valueOf(((int) price));
			}
		}
		return value;
	}

	/**
	 * Colors any price against the reference from getLastVal, so for margin types it is the last
	 * close price that sets rise or fall.
	 */
	public int getPriceColor(float price) {
		return getColor(getLastVal(), price);
	}

	public int getPriceDecimLen() {
		return mPriceDecimLen;
	}

	public int getMarketCode() {
		return QuoteUtils.getMarketCode(mGoodsCode);
	}

	/**
	 * Splits the code at index 2: the first two characters and the remainder. A code shorter than
	 * two characters makes substring throw StringIndexOutOfBoundsException.
	 */
	public String getMarket() {
		return mGoodsCode.substring(0, 2);
	}

	public String getTradeCode() {
		return mGoodsCode.substring(2);
	}

	/**
	 * Negative input is printed with a leading "-" and bucketed by absolute value. Above 1e7 it is
	 * divided by 1e8 with 亿; above 1e5 it is divided by 1e4 with 万; otherwise it is printed as a
	 * truncated int. Example: 500000 → "50.00万", 20000000 → "0.20亿", 99999 → "99999".
	 */
	public String getVolume(float volume) {
		String value = "";
		if (volume < 0) {
			value = "-";
			volume = -volume;
		}
		if (volume > 10000000) {
			value += (VOLUME_FORMATER.format(volume / 100000000) + "亿");
		} else if (volume > 100000) {
			value += (VOLUME_FORMATER.format(volume / 10000) + "万");
		} else {
			value += String.valueOf((int) volume);
		}
		return value;
	}

	public boolean isMargin() {
		return mMarginFlag == 1;
	}

	public boolean isGZQH() {
		return mGoodsType == GOODSTYPE_MARGIN || mGoodsType == GOODSTYPE_MARGIN_IDNEX;
	}

	public boolean isHK() {
		return QuoteUtils.isHK(mGoodsCode);
	}

	public boolean isBK() {
		return QuoteUtils.isBK(mGoodsCode);
	}

	public boolean isHH() {
		return QuoteUtils.isHH(mGoodsCode);
	}

	public boolean isHS() {
		return QuoteUtils.isHS(mGoodsCode);
	}

	public boolean hasMines() {
		return mMineNum > 0;
	}

	/**
	 * Returns false for null, empty or the "--" default, and true for any other name.
	 */
	public boolean hasGoodsName() {
		return mGoodsName == null || mGoodsName.length() == 0
				|| "--".equals(mGoodsName) ? false : true;
	}

	/**
	 * For the one code "SZ399006" all three count getters print "--家" whatever the stored count.
	 * Every other code prints the count followed by 家.
	 */
	public String getRiseNum() {
		return "SZ399006".equals(mGoodsCode) ? "--家" : (String.valueOf(mRiseNum) + "家");
	}

	public int getRiseNumColor() {
		return PageImpl.mTextColor;
	}

	public String getFallNum() {
		return "SZ399006".equals(mGoodsCode) ? "--家" : (String.valueOf(mFallNum) + "家");
	}

	public int getFallNumColor() {
		return PageImpl.mTextColor;
	}

	public String getEqualNum() {
		return "SZ399006".equals(mGoodsCode) ? "--家" : (String.valueOf(mEqualNum) + "家");
	}

	public int getEqualNumColor() {
		return getEqualColor();
	}

	/**
	 * Maps each period key to its own list of K-line bars. A list is created when getKLineDatas
	 * first asks for that period.
	 */
	private Map<Integer, List<KLineData>> mMapKLineDatas = new HashMap<Integer, List<KLineData>>();

	/**
	 * Searches linearly for a bar with the same date and updates it in place. With no match, a new
	 * bar is appended only when the list is empty or the date is later than the last bar's date.
	 * An unmatched date that is older than the last bar is silently dropped, which keeps appended
	 * bars in ascending date order.
	 */
	public void updateOrAddKLineData(int period, int open, int high,
			int close, int low, int date, long vol, long amount) {
		List<KLineData> lstKlineData = getKLineDatas(period);
		int size = lstKlineData.size();
		boolean flag = true;
		KLineData klineData = null;
		int index = 0;
		for (int i = 0; i < size; i++) {
			klineData = lstKlineData.get(i);
			if (date == klineData.mDate) {
				index = i;
				flag = false;
				break;
			}
			if (i == size - 1)
				flag = true;
		}
		if (flag) {
			if (lstKlineData.size() > 0) {
				klineData = lstKlineData.get(lstKlineData.size() - 1);
				if (klineData.mDate < date) {
					klineData = new KLineData(open, high, close, low, date, vol,
							amount);
					lstKlineData.add(klineData);
				}
			} else {
				klineData = new KLineData(open, high, close, low, date, vol,
						amount);
				lstKlineData.add(klineData);
			}
		} else {
			klineData = lstKlineData.get(index);
			klineData.update(open, high, close, low, date, vol, amount);
		}
	}

	/**
	 * Never returns null: a missing period gets an empty list that is stored in the map and handed
	 * back. Callers receive the live list, so changes they make show up in later reads.
	 */
	public List<KLineData> getKLineDatas(int period) {
		List<KLineData> lstKlineData = mMapKLineDatas.get(period);
		if (lstKlineData == null) {
			lstKlineData = new ArrayList<KLineData>();
			mMapKLineDatas.put(period, lstKlineData);
		}
		return lstKlineData;
	}

	private List<TradeDetailData> mLstTradeDetailDatas = new ArrayList<TradeDetailData>();

	public void addTradeDetailData(int price, int vol, int time, int direction) {
		mLstTradeDetailDatas.add(new TradeDetailData(price, vol, time,
				direction));
	}

	public void clearTradeDetailData() {
		mLstTradeDetailDatas.clear();
	}

	public int getTradeDetailDataCount() {
		return mLstTradeDetailDatas.size();
	}

	/**
	 * An index outside 0..size−1 returns null instead of throwing.
	 */
	public TradeDetailData getTradeDetailData(int index) {
		int size = mLstTradeDetailDatas.size();
		return index >= 0 && index <= size - 1 ? mLstTradeDetailDatas
				.get(index) : null;
	}

	private List<MinuteData> mLstMinuteDatas = new ArrayList<MinuteData>();

	/**
	 * An index that is negative or not below the current size appends at the end whatever its
	 * value, so index 10 with size 3 lands at position 3. An in-range index copies the four values
	 * into the existing object and keeps its identity.
	 */
	public void setMinuteData(int index, MinuteData minuteData) {
		int size = getMinuteDataCount();
		if (index < 0 || index > size - 1) {
			mLstMinuteDatas.add(minuteData);
		} else {
			MinuteData oldMinuteData = getMinuteData(index);
			oldMinuteData.update(minuteData.mPrice, minuteData.mAvgPrice,
					minuteData.mVolume, minuteData.mTime);
		}
	}

	/**
	 * With no entry at the index, an empty MinuteData is appended through setMinuteData and then
	 * filled. With an existing entry, every entry whose time is later than the new time is removed
	 * first. The values are then written into the object fetched before that pruning.
	 */
	public void updateOrAddMinuteData(int index, int price, int avgPrice,
			int volume, int time) {
		MinuteData minuteData = getMinuteData(index);
		if (minuteData == null) {
			minuteData = new MinuteData();
			setMinuteData(index, minuteData);
		}
		else{
			// The Iterator's own remove is used, because removing through the list while iterating
			// would throw ConcurrentModificationException.
			Iterator<MinuteData> sListIterator = mLstMinuteDatas.iterator();
			while(sListIterator.hasNext()){
				MinuteData data = sListIterator.next(); 
				if(data.mTime > time){
					sListIterator.remove();
				}
			}
		}
		minuteData.update(price, avgPrice, volume, time);
	}

	/**
	 * An out-of-range index returns null, and updateOrAddMinuteData relies on that null to decide
	 * whether to add an entry.
	 */
	public MinuteData getMinuteData(int index) {
		int size = mLstMinuteDatas.size();
		return index >= 0 && index <= size - 1 ? mLstMinuteDatas.get(index)
				: null;
	}

	public int getMinuteDataCount() {
		return mLstMinuteDatas.size();
	}

	/**
	 * Recomputes every formatted value on each call and overwrites the shared map. Most values are
	 * Strings and the colors are Integers. KEY_ZD_VAL holds a Double, and the KEY_IS_MARGIN,
	 * KEY_IS_HK and KEY_HAS_MINES flags hold Booleans.
	 */
	public Map<String, Object> toMap() {
		if (map == null) {
			map = new HashMap<String, Object>();
		}
		map.put(KEY_GOODSNAME, getGoodsName());
		map.put(KEY_GOODSCODE, getGoodsCode());

		map.put(KEY_CURRPRICE, getCurrPrice());
		map.put(KEY_CURRPRICE_COLOR, getCurrPriceColor());
		map.put(KEY_AVGPRICE, getAvgPrice());
		map.put(KEY_AVGPRICE_COLOR, getAvgPriceColor());

		// The raw difference is stored next to its formatted string, so consumers can sort or
		// compare numerically.
		map.put(KEY_ZD_VAL, getZDVal());
		map.put(KEY_ZD, getZD());
		map.put(KEY_ZD_COLOR, getZDColor());

		map.put(KEY_ZF, getZF());
		map.put(KEY_ZF_COLOR, getZFColor());

		map.put(KEY_LASTPRICE, getLast());
		map.put(KEY_LASTPRICE_COLOR, getLastColor());

		map.put(KEY_AMOUNT, getAmount());
		map.put(KEY_AMOUNT_COLOR, getAmountColor());

		map.put(KEY_VOLUME, getVolume());
		map.put(KEY_VOLUME_COLOR, getVolumeColor());

		map.put(KEY_HIGH, getHigh());
		map.put(KEY_HIGH_COLOR, getHighColor());

		map.put(KEY_LOW, getLow());
		map.put(KEY_LOW_COLOR, getLowColor());

		map.put(KEY_OPEN, getOpen());
		map.put(KEY_OPEN_COLOR, getOpenColor());

		map.put(KEY_ZHENFU, getZhenFu());
		map.put(KEY_ZHENFU_COLOR, getZhenFuColor());

		map.put(KEY_ZHANGSU, getZhangSu());
		map.put(KEY_ZHANGSU_COLOR, getZhangSuColor());

		map.put(KEY_HSL, getHSL());
		map.put(KEY_HSL_COLOR, getHSLColor());

		map.put(KEY_CURRVALUE, getCurrValue());
		map.put(KEY_CURRVALUE_COLOR, getCurrValueColor());

		map.put(KEY_TOTALVALUE, getTotalValue());
		map.put(KEY_TOTALVALUE_COLOR, getTotalValueColor());

		map.put(KEY_LASTVALUE, getLastValue());
		map.put(KEY_LASTVALUE_COLOR, getLastValueColor());

		map.put(KEY_DATE, getDate());
		map.put(KEY_DATE_COLOR, getDateColor());

		map.put(KEY_PROFIT, getProfit());
		map.put(KEY_PROFIT_COLOR, getProfitColor());

		map.put(KEY_LASTPROFIT, getLastProfit());
		map.put(KEY_LASTPROFIT_COLOR, getLastProfitColor());

		map.put(KEY_7DPROFITRATE, get7DProfitRate());
		map.put(KEY_7DPROFITRATE_COLOR, get7DProfitRateColor());

		map.put(KEY_LAST7DPROFITRATE, getLast7DProfitRate());
		map.put(KEY_LAST7DPROFITRATE_COLOR, getLast7DProfitRateColor());

		map.put(KEY_CC, getCC());
		map.put(KEY_CC_COLOR, getCCColor());

		map.put(KEY_ZC, getZC());
		map.put(KEY_ZC_COLOR, getZCColor());

		map.put(KEY_RZC, getRZC());
		map.put(KEY_RZC_COLOR, getRZCColor());

		map.put(KEY_CLOSEPRICE, getClosePrice());
		map.put(KEY_CLOSEPRICE_COLOR, getClosePriceColor());

		map.put(KEY_LASTCLOSEPRICE, getLastClosePrice());
		map.put(KEY_LASTCLOSEPRICE_COLOR, getLastClosePriceColor());

		map.put(KEY_WB, getWB());
		map.put(KEY_WB_COLOR, getWBColor());

		map.put(KEY_LB, getLB());
		map.put(KEY_LB_COLOR, getLBColor());

		map.put(KEY_SYL, getSYL());
		map.put(KEY_SYL_COLOR, getSYLColor());

		map.put(KEY_SJL, getSJL());
		map.put(KEY_SJL_COLOR, getSJLColor());

		map.put(KEY_ZT, getZT());
		map.put(KEY_ZT_COLOR, getZTColor());

		map.put(KEY_DT, getDT());
		map.put(KEY_DT_COLOR, getDTColor());

		map.put(KEY_NP, getNP());
		map.put(KEY_NP_COLOR, getNPColor());

		map.put(KEY_WP, getWP());
		map.put(KEY_WP_COLOR, getWPColor());

		map.put(KEY_LTP, getLTP());
		map.put(KEY_LTP_COLOR, getLTPColor());

		map.put(KEY_ZGB, getZGB());
		map.put(KEY_ZGB_COLOR, getZGBColor());

		map.put(KEY_LTP_AMOUNT, getLTPAmount());
		map.put(KEY_LTP_AMOUNT_COLOR, getLTPAmountColor());

		map.put(KEY_ZGB_AMOUNT, getZGBAmount());
		map.put(KEY_ZGB_AMOUNT_COLOR, getZGBAmountColor());

		map.put(KEY_INDEX_AVGPRICE, getIndexAvgPrice());
		map.put(KEY_INDEX_AVGPRICE_COLOR, getIndexAvgPriceColor());

		map.put(KEY_WEIGHT_AVGPRICE, getWeightAvgPrice());
		map.put(KEY_WEIGHT_AVGPRICE_COLOR, getWeightAvgPriceColor());

		map.put(KEY_ZC, getZC());
		map.put(KEY_ZC_COLOR, getZCColor());

		map.put(KEY_CC, getCC());
		map.put(KEY_CC_COLOR, getCCColor());

		map.put(KEY_LASTCC, getLastCC());
		map.put(KEY_LASTCC_COLOR, getLastCCColor());

		map.put(KEY_IS_MARGIN, isMargin());
		map.put(KEY_IS_HK, isHK());
		map.put(KEY_HAS_MINES, hasMines());

		map.put(KEY_RISENUM, getRiseNum());
		map.put(KEY_RISENUM_COLOR, getRiseNumColor());
		map.put(KEY_FALLNUM, getFallNum());
		map.put(KEY_FALLNUM_COLOR, getFallNumColor());
		map.put(KEY_EQUALNUM, getEqualNum());
		map.put(KEY_EQUALNUM_COLOR, getEqualNumColor());

		return map;
	}

	/**
	 * The shared neutral color used for fields whose color does not depend on any price
	 * comparison.
	 */
	private int getEqualColor() {
		return FLAG_COLOR ? PageImpl.mTxtEqualColor : PageImpl.mTextColor;
	}
}
