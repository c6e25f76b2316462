/*
 * Requests trend data for the inherited goods code and picks one of two request ids by a flag:
 * 2316 once setCurrency(true) has been called, 2311 otherwise. The flag is read when
 * createRequests runs, so it must be set beforehand, and it keeps its value until changed again.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class FundTrendPackage extends QuotePackageImpl {
    private boolean mIsCurrency = false;

    public FundTrendPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request;
        if (this.mIsCurrency) {
            request = new StructRequest(2316);
        } else {
            request = new StructRequest(2311);
        }
        request.writeString(this.mGoodsCode);
        return new StructRequest[]{request};
    }

    public void setCurrency(boolean isCurrency) {
        this.mIsCurrency = isCurrency;
    }

    public boolean isCurrency() {
        return this.mIsCurrency;
    }
}
