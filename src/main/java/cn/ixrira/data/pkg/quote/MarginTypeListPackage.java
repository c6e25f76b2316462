/*
 * Creates a 2981 request with no fields, so it needs no setup before createRequests and each call
 * produces the same request.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class MarginTypeListPackage extends QuotePackageImpl {
    public MarginTypeListPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2981);
        return new StructRequest[]{request};
    }
}
