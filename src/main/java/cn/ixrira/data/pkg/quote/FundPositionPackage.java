/*
 * Builds a 2312 request whose only field is the fund code. The overridden setGoodsCode keeps that
 * code in this class's own field, which createRequests reads, so it must be called before the
 * request is built.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class FundPositionPackage extends QuotePackageImpl {
    private String mGoodsCode = null;

    public FundPositionPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2312);
        output.writeString(this.mGoodsCode);
        return new StructRequest[]{output};
    }

    @Override
    public void setGoodsCode(String code) {
        this.mGoodsCode = code;
    }
}
