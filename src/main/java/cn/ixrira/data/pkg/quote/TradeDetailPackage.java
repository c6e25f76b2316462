/*
 * Builds one type 2941 request with mGoodsCode, then mStartPage as an int and PAGE_COUNT as a
 * short, so the paging setters must run before writeData.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class TradeDetailPackage extends QuotePackageImpl{
	
	public TradeDetailPackage(DataHeadImpl frameHead) {
		super(frameHead);
	}
	
	@Override
	public StructRequest[] createRequests() {
		StructRequest output = null;
		
		output = new StructRequest(2941);
		output.writeString(mGoodsCode);
		output.writeInt(mStartPage);
		output.writeShort(PAGE_COUNT);
		
		return new StructRequest[]{output};
	}
}
