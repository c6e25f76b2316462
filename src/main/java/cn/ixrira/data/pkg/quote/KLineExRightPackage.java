/*
 * Builds a 2958 request from the inherited goods code and one byte chosen through setExRight.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class KLineExRightPackage extends QuotePackageImpl {
    /**
     * Intended values for setExRight; the field's default of 0 equals TYPE_EXRIGHT_PREVIOUS.
     */
    public static final int TYPE_EXRIGHT_NEXT = 1;
    public static final int TYPE_EXRIGHT_PREVIOUS = 0;
    private int mExRight = 0;

    public KLineExRightPackage(DataHeadImpl head) {
        super(head);
    }

    @Override
    public StructRequest[] createRequests() {
        StructRequest output = new StructRequest(2958);
        output.writeString(this.mGoodsCode);
        output.writeByte(this.mExRight);
        return new StructRequest[]{output};
    }

    public void setExRight(int right) {
        this.mExRight = right;
    }
}
