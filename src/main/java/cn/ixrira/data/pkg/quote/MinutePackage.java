/*
 * Builds a 2942 request from the inherited goods code and a start position sent as a short.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class MinutePackage extends QuotePackageImpl {
    /**
     * Defaults to 0; setStartPosition changes it for the next createRequests call, and the value
     * stays for later calls until it is set again.
     */
    private int mStartPosition = 0;

    public MinutePackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2942);
        request.writeString(this.mGoodsCode);
        request.writeShort(this.mStartPosition);
        return new StructRequest[]{request};
    }

    public void setStartPosition(int pos) {
        this.mStartPosition = pos;
    }
}
