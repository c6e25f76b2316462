/*
 * Builds one type 2930 request holding only mGoodsCode, so setGoodsCode must be called first; the
 * reply stays in the inherited hash.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class StockDDEPackage extends QuotePackageImpl{
	
	public StockDDEPackage(DataHeadImpl frameHead) {
		super(frameHead);
	}
	
	@Override
	public StructRequest[] createRequests() {
		StructRequest output = null;
		
		output = new StructRequest(2930);
		output.writeString(mGoodsCode);
		
		return new StructRequest[]{output};
	}

}
