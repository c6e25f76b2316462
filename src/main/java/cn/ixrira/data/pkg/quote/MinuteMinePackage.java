/*
 * Packs the inherited goods code and a constant zero int into one 2957 request; only the goods
 * code has to be set before createRequests runs.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class MinuteMinePackage extends QuotePackageImpl {
    public MinuteMinePackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2957);
        request.writeString(mGoodsCode);
        request.writeInt(0);
        return new StructRequest[]{request};
    }
}
