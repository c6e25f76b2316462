/*
 * Builds a single 2984 request for a paged ranking list: three one-byte selectors, in the order
 * rank, list sort, stock sort, followed by the inherited start page and page count as shorts.
 * createRequests reads the fields when it runs, so the setters must be called before it; all three
 * selectors default to 0.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class BKListPackage extends QuotePackageImpl {
    private int mBKSortType = 0;
    private int mStockSortType = 0;
    private int mRankType = 0;

    public BKListPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2984);
        request.writeByte(mRankType);
        request.writeByte(mBKSortType);
        request.writeByte(mStockSortType);
        request.writeShort(mStartPage);
        request.writeShort(PAGE_COUNT);
        return new StructRequest[]{request};
    }

    public void setBKSortType(int sortType) {
        mBKSortType = sortType;
    }

    public void setStockSortType(int sortType) {
        mStockSortType = sortType;
    }

    public void setRankType(int rankType) {
        mRankType = rankType;
    }
}
