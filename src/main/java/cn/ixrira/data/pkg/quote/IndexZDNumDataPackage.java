/*
 * Wraps the inherited goods code as the single string field of a 2206 request, so the code must be
 * set before createRequests is called.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class IndexZDNumDataPackage extends QuotePackageImpl {
    public IndexZDNumDataPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2206);
        output.writeString(this.mGoodsCode);
        return new StructRequest[]{output};
    }
}
