/*
 * Builds a 2929 request for one page of an index's contribution list, ordered by the sort type,
 * which defaults to 1.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class IndexContributePackage extends QuotePackageImpl {
    private int mSortType = 1;

    public IndexContributePackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2929);
        // Only the first two characters of the goods code are sent, as two separate bytes: for
        // "ab123" the bytes of 'a' and 'b' are written. A code shorter than two characters makes
        // substring throw.
        byte[] tmp = this.mGoodsCode.substring(0, 2).getBytes();
        output.writeByte(tmp[0]);
        output.writeByte(tmp[1]);
        output.writeByte(this.mSortType);
        output.writeShort(this.mStartPage);
        output.writeShort(PAGE_COUNT);
        return new StructRequest[]{output};
    }

    public void setSortType(int type) {
        this.mSortType = type;
    }

    public int getSortType() {
        return this.mSortType;
    }
}
