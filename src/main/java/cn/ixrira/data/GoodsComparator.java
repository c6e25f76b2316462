/*
 * Orders Goods for a ranking list. The rank type picks the field to compare and the sort type
 * picks the direction: 0 sorts descending and 1 sorts ascending.
 */
package cn.ixrira.data;

import cn.ixrira.data.pkg.quote.QuoteInterface;

import java.util.Comparator;

/**
 * 个股比较器
 *
 *
 */
public class GoodsComparator implements Comparator<Goods>, QuoteInterface {
	/**
	 * 比较类型
	 */
	private int mSortType;
	
	/**
	 * 排行类型
	 */
	private int mRankType;
	
	/**
	 * 构造方法，设置比较类型和排行类型
	 * @param rankType
	 * @param sortType
	 */
	public GoodsComparator(int rankType, int sortType) {
		// The defaults are overwritten at once by the arguments.
		mSortType = -1;
		mRankType = 0;
		mSortType = sortType;
		mRankType = rankType;
	}

	@Override
	public int compare(Goods goods1, Goods goods2) {
		int ret = 0;
		
		if (mRankType == 4) {
			int price1 = goods1.mCurrPrice;
			int price2 = goods2.mCurrPrice;
			// With sort type 0, prices 1050 and 980 give compare(980, 1050) < 0, so the 1050 item
			// sorts first. Any sort type other than 0 or 1, or an unhandled rank type, leaves ret
			// at 0, so all items compare equal.
			if (mSortType == 0) {
				// Equal values compare as 0 in either direction.
				ret = Integer.compare(price2, price1);
			} else if (mSortType == 1) {
				ret = Integer.compare(price1, price2);
			}
		} else if (mRankType == 1) {
			double zf1 = goods1.getZFVal();
			double zf2 = goods2.getZFVal();
			if (mSortType == 0) {
				ret = Double.compare(zf2, zf1);
			} else if (mSortType == 1) {
				ret = Double.compare(zf1, zf2);
			}
		} else if (mRankType == 39) {
			double zd1 = goods1.getZDVal();
			double zd2 = goods2.getZDVal();
			if (mSortType == 0) {
				ret = Double.compare(zd2, zd1);
			} else if (mSortType == 1) {
				ret = Double.compare(zd1, zd2);
			}
		} else if (mRankType == 40) {
			// Trade codes are parsed with Integer.parseInt, so a code that is not a plain integer
			// throws NumberFormatException and aborts the sort.
			double code1 = Integer.parseInt(goods1.getTradeCode());
			double code2 = Integer.parseInt(goods2.getTradeCode());
			if (mSortType == 0) {
				ret = Double.compare(code2, code1);
			} else if (mSortType == 1) {
				ret = Double.compare(code1, code2);
			}
		} 
		
		return ret;
	}
}
