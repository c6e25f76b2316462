/*
 * Builds a 2944 request: the inherited goods code, the period as one byte, a zero int and the
 * fixed short 120.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class KLinePackage extends QuotePackageImpl {
    /**
     * Sent as one byte with each request; it defaults to 7 and keeps the last value given to
     * setPeriod, which getPeriod returns.
     */
    private int mPeriod = 7;

    public KLinePackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2944);
        request.writeString(this.mGoodsCode);
        request.writeByte(this.mPeriod);
        request.writeInt(0);
        request.writeShort(120);
        return new StructRequest[]{request};
    }

    public void setPeriod(int period) {
        this.mPeriod = period;
    }

    public int getPeriod() {
        return this.mPeriod;
    }
}
