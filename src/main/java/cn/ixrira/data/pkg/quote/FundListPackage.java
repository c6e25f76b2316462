/*
 * Builds a 2331 request for one page of a fund list, filtered by the type passed to setFundType,
 * which defaults to 0. Fields go out as a zero short, the inherited start page and page count as
 * shorts, then the bytes 1 and 0, then the fund type.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class FundListPackage extends QuotePackageImpl {
    private int mFundType = 0;

    public FundListPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2331);
        request.writeShort(0);
        request.writeShort(mStartPage);
        request.writeShort(PAGE_COUNT);
        request.writeByte(1);
        request.writeByte(0);
        request.writeByte(mFundType);
        return new StructRequest[]{request};
    }

    public void setFundType(int type) {
        mFundType = type;
    }
}
