/*
 * Builds one type 2931 request holding mGoodsCode followed by two fixed shorts, 0 then 20; no
 * reply parsing is added.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class StockBigTradePackage extends QuotePackageImpl{
	
	public StockBigTradePackage(DataHeadImpl frameHead) {
		super(frameHead);
	}
	
	@Override
	public StructRequest[] createRequests() {
		StructRequest output = null;
		
		output = new StructRequest(2931);
		output.writeString(mGoodsCode);
		output.writeShort(0);
		output.writeShort(20);
		
		return new StructRequest[]{output};
	}
}
