/*
 * Sends the fund code given to setGoodsCode as the only field of a 2315 request. The override
 * stores the code in this class's own field, which createRequests reads, so setGoodsCode must be
 * called first.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class FundInfoPackage extends QuotePackageImpl {
    private String mGoodsCode = null;

    public FundInfoPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2315);
        output.writeString(this.mGoodsCode);
        return new StructRequest[]{output};
    }

    @Override
    public void setGoodsCode(String code) {
        this.mGoodsCode = code;
    }
}
