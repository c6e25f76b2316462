/*
 * Builds a 2314 request holding only a fund code. The overridden setGoodsCode stores that code in
 * this class's own field and createRequests reads it from there, so set the code first.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class FundStructurePackage extends QuotePackageImpl {
    private String mGoodsCode = null;

    public FundStructurePackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2314);
        output.writeString(this.mGoodsCode);
        return new StructRequest[]{output};
    }

    @Override
    public void setGoodsCode(String code) {
        this.mGoodsCode = code;
    }
}
