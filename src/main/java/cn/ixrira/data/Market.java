/*
 * Holds one quote market: a numeric id, a display name, a de-duplicated list of goods codes, a
 * list of child markets, and margin, global and parent-id flags. It passes between Android
 * components as a Parcelable, where writeToParcel and the Parcel constructor must use the same
 * field order and recurse into each sub-market, and it is also Serializable. The is... predicates
 * classify a market only by its id, so they reflect whatever id setMarketId last stored.
 */
package cn.ixrira.data;

import android.os.Parcel;
import android.os.Parcelable;

import cn.ixrira.data.pkg.quote.QuoteInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Market implements QuoteInterface, Parcelable, Serializable {
	private static final long serialVersionUID = 474670658301015841L;
	public String mMarketName = null;
	/**
	 * -1 means no id has been assigned; getFundId and every is... check read this value.
	 */
	private int mMarketId = -1;
	private List<String> mLstGoodCodes = new ArrayList<String>();
	private List<Market> mLstSubMarkets = new ArrayList<Market>();
	private boolean mIsMargin = false;

	// 全球市场标志
	private boolean mIsGlobal = false;

	// 父市场标识
	private int mParentMarketId = -1;

	public Market() {
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: name, id, two flag bytes,
	 * parent id, then a count-prefixed list of codes and a count-prefixed list of sub-markets.
	 * Each sub-market is rebuilt by a recursive call on the same Parcel, and a byte of 1 means
	 * true while any other byte means false.
	 */
	public Market(Parcel in) {
		mMarketName = in.readString();
		mMarketId = in.readInt();
		mIsMargin = in.readByte() == 1;
		mIsGlobal = in.readByte() == 1;
		mParentMarketId = in.readInt();

		int iSize = in.readInt();
		for (int i = 0; i < iSize; ++i) {
			mLstGoodCodes.add(in.readString());
		}

		iSize = in.readInt();
		for (int i = 0; i < iSize; ++i) {
			mLstSubMarkets.add(new Market(in));
		}
	}

	public void setMarketName(String name) {
		mMarketName = name;
	}

	public String getMarketName() {
		return mMarketName;
	}

	public List<String> getGoodsCodeList() {
		return mLstGoodCodes;
	}

	/**
	 * Duplicate codes are dropped, and contains scans the whole list, so each add takes time
	 * linear in the list's size.
	 */
	public void addGoodsCode(String code) {
		if (!mLstGoodCodes.contains(code)) {
			mLstGoodCodes.add(code);
		}
	}

	public void setMarketId(int id) {
		mMarketId = id;
	}

	public int getMarketId() {
		return mMarketId;
	}

	public void setParentMarketId(int id) {
		mParentMarketId = id;
	}

	public int getParentMarketId() {
		return mParentMarketId;
	}

	public boolean hasParentMarket() {
		return mParentMarketId != -1;
	}

	/**
	 * Market does not override equals, so contains compares references: the same object is
	 * skipped, but a different Market with the same id is still added.
	 */
	public void addSubMarket(Market market) {
		if (!mLstSubMarkets.contains(market)) {
			mLstSubMarkets.add(market);
		}
	}

	public List<Market> getSubMarkets() {
		return mLstSubMarkets;
	}

	public boolean hasSubMarkets() {
		return mLstSubMarkets.size() > 0;
	}

	public boolean hasGoods() {
		return mLstGoodCodes.size() > 0;
	}

	public boolean isFund() {
		return mMarketId == 10004
				|| mMarketId == 10005
				|| mMarketId == 10003
				|| mMarketId == 10000
				|| mMarketId == 10001
				|| mMarketId == 10002;
	}

	public boolean isCurrencyFund() {
		return mMarketId == 10005;
	}

	public boolean isBK() {
		return mMarketId == 105;
	}

	public boolean isZQ() {
		return mMarketId == 13
				|| mMarketId == 23
				|| mMarketId == 50
				|| mMarketId == 51
				|| mMarketId == 52
				|| mMarketId == 53
				|| mMarketId == 54;
	}

	/**
	 * True for ids 0 through 207 inclusive, so the default -1 and fund ids from 10000 up are not
	 * system markets.
	 */
	public boolean isSystem() {
		return mMarketId >= 0
				&& mMarketId <= 207;
	}

	public boolean isWH() {
		return mMarketId == 109
				|| mMarketId == 110
				|| mMarketId == 104;
	}

	public boolean isHK() {
		return mMarketId == 30
				|| mMarketId == 31
				|| mMarketId == 32
				|| mMarketId == 33
				|| mMarketId == 34
				|| mMarketId == 35;
	}

	public boolean isZXG() {
		return mMarketId == 107;
	}

	/**
	 * Offset from 10000, meaningful for the ids isFund accepts: 10003 gives 3, while the unset id
	 * -1 gives -10001.
	 */
	public int getFundId() {
		return mMarketId - 10000;
	}

	public void setMargin(boolean margin) {
		mIsMargin = margin;
	}

	public boolean isMargin() {
		return mIsMargin;
	}

	public void setGlobal(boolean global) {
		mIsGlobal = global;
	}

	public boolean isGlobal() {
		return mIsGlobal;
	}

	public static final Parcelable.Creator<Market> CREATOR = new Parcelable.Creator<Market>() {
		@Override
		public Market createFromParcel(Parcel in) {
			return new Market(in);
		}

		@Override
		public Market[] newArray(int size) {
			return new Market[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int arg1) {
		out.writeString(mMarketName);
		out.writeInt(mMarketId);
		out.writeByte((byte) (mIsMargin ? 1 : 0));
		out.writeByte((byte) (mIsGlobal ? 1 : 0));
		out.writeInt(mParentMarketId);

		int iSize = mLstGoodCodes.size();
		out.writeInt(iSize);
		for (int i = 0; i < iSize; ++i) {
			out.writeString(mLstGoodCodes.get(i));
		}

		iSize = mLstSubMarkets.size();
		out.writeInt(iSize);
		for (int i = 0; i < iSize; ++i) {
			mLstSubMarkets.get(i).writeToParcel(out, 0);
		}
	}

	public boolean isIndex() {
		return mMarketId == 101;
	}
}
