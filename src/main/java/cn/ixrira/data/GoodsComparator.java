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
		mSortType = -1;
		mRankType = 0;
		mSortType = sortType;
		mRankType = rankType;
	}

	@Override
	public int compare(Goods goods1, Goods goods2) {
		int ret = 0;
		
		// The rank type picks the field compared; unknown rank or sort types return 0 and keep the
		// order.
		if (mRankType == 4) {
			int price1 = goods1.mCurrPrice;
			int price2 = goods2.mCurrPrice;
			if (mSortType == 0) {
				// Equal values still give -1, so ties never compare as 0 in either direction.
				ret = price1 < price2 ? 1 : -1;
			} else if (mSortType == 1) {
				ret = price1 > price2 ? 1 : -1;
			}
		} else if (mRankType == 1) {
			double zf1 = goods1.getZFVal();
			double zf2 = goods2.getZFVal();
			if (mSortType == 0) {
				ret = zf1 < zf2 ? 1 : -1;
			} else if (mSortType == 1) {
				ret = zf1 > zf2 ? 1 : -1;
			}
		} else if (mRankType == 39) {
			double zd1 = goods1.getZDVal();
			double zd2 = goods2.getZDVal();
			if (mSortType == 0) {
				ret = zd1 < zd2 ? 1 : -1;
			} else if (mSortType == 1) {
				ret = zd1 > zd2 ? 1 : -1;
			}
		} else if (mRankType == 40) {
			// Trade codes must be numeric; a non-numeric code throws NumberFormatException during
			// sorting.
			double code1 = Integer.parseInt(goods1.getTradeCode());
			double code2 = Integer.parseInt(goods2.getTradeCode());
			if (mSortType == 0) {
				ret = code1 < code2 ? 1 : -1;
			} else if (mSortType == 1) {
				ret = code1 > code2 ? 1 : -1;
			}
		} 
		
		return ret;
	}
}
