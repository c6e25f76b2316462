/*
 * Sends the inherited goods code followed by a zero int and the short 120 as one 2920 request;
 * only the code needs setting before createRequests.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class KLineDDZPackage extends QuotePackageImpl {
    public KLineDDZPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2920);
        request.writeString(this.mGoodsCode);
        request.writeInt(0);
        request.writeShort(120);
        return new StructRequest[]{request};
    }
}
