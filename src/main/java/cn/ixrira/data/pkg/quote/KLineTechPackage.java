/*
 * Builds a 2973 request that writes the bit flag as a short before the inherited goods code, which
 * is the reverse of the code-first order used by the other requests here.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class KLineTechPackage extends QuotePackageImpl {
    /**
     * Defaults to 15, which has the low four bits set; setBitFlag replaces the whole value rather
     * than adding bits to it.
     */
    private int mBitFlag = 15;

    public KLineTechPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest request = new StructRequest(2973);
        request.writeShort(this.mBitFlag);
        request.writeString(this.mGoodsCode);
        return new StructRequest[]{request};
    }

    public void setBitFlag(int flag) {
        this.mBitFlag = flag;
    }
}
