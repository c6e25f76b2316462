/*
 * Builds a 2965 request from the inherited goods code followed by a fixed zero short; the goods
 * code is the only input to set beforehand.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class IndexZDNumPackage extends QuotePackageImpl {
    public IndexZDNumPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2965);
        output.writeString(this.mGoodsCode);
        output.writeShort(0);
        return new StructRequest[]{output};
    }
}
