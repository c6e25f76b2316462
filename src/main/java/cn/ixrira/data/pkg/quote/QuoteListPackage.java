/*
 * Builds the quote list request for ID 2955. The list type and the bit flag are always written as
 * shorts. After that, goods codes are sent for the watch-list (107) and recent-browse (106) types;
 * for any other market, the rank byte, sort byte, inherited start page and page count are sent
 * instead. Setters take effect at the next createRequests call, which reads the fields as they
 * stand.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class QuoteListPackage extends QuotePackageImpl {

	/** 商品代码 */
	private String[] mGoodsCodes = null;

	/**
	 * 自选股和最近浏览时发送商品代码，其他市场发送排序及分页参数
	 */
	private int mListType = QuoteInterface.MARKET_TYPE_ZXG; // 市场代码
	private int mRankType = QuoteInterface.RANK_TYPE_NONE; // 排序类型
	private int mSortType = QuoteInterface.SORT_RISE; // 升降序

	/**
	 * 协议中 wBitFlag 的标志位
	 */
	private int mBitFlag = 0;

	private int mQuoteListIndex = 0;

	/**
	 * 构造函数
	 */
	public QuoteListPackage(DataHeadImpl head) {
		super(head);
	}
	@Override
	public StructRequest[] createRequests() {
		StructRequest structRequest = new StructRequest(
				QuoteInterface.ID_QUOTE_LIST);
		
		structRequest.writeShort(mListType);
		structRequest.writeShort(mBitFlag);
		// The list type defaults to 107, so this branch is taken unless setListType is called. A
		// caller that never sets a list type therefore sends whatever codes were given to
		// setGoodsCodes.
		if (mListType == QuoteInterface.MARKET_TYPE_ZXG || mListType == QuoteInterface.MARKET_TYPE_ZJ) {
			structRequest.writeStrings(mGoodsCodes);
		} else {
			structRequest.writeByte(mRankType);
			structRequest.writeByte(mSortType);
			structRequest.writeShort(mStartPage);
			structRequest.writeShort(PAGE_COUNT);
		}
		
		StructRequest[] output = { structRequest };
		return output;
	}
	
	public void setGoodsCodes(String[] codes) {
		mGoodsCodes = codes;
	}
	
	public void setListType(int type) {
		mListType = type;
	}

	public void setRankType(int rankType) {
		mRankType = rankType;
	}

	public void setSortType(int sortType) {
		mSortType = sortType;
	}
	public int getSortType() {
		return mSortType;
	}
	
	public void setBitFlag(int flag) {
		mBitFlag = flag;
	}
	
	public void setQuoteListIndex(int index) {
		mQuoteListIndex = index;
	}
	
	public int getQuoteListIndex() {
		return mQuoteListIndex;
	}
}
