/*
 * Builds a 2938 request for one page of a list in the market set by setMarketId (default 0): the
 * market id as a short, two zero bytes, then the inherited start page and page count as shorts.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class MarginListPackage extends QuotePackageImpl {
    private int mMarketId = 0;

    public MarginListPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2938);
        request.writeShort(mMarketId);
        request.writeByte(0);
        request.writeByte(0);
        request.writeShort(mStartPage);
        request.writeShort(PAGE_COUNT);
        return new StructRequest[]{request};
    }

    public void setMarketId(int id) {
        mMarketId = id;
    }
}
