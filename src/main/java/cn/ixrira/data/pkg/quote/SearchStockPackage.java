/*
 * Builds a single type 2943 request carrying the keyword string from setKeyWords; the reply stays
 * in the inherited hash with no further parsing.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class SearchStockPackage extends QuotePackageImpl{
	
	private String mKeyWords = null;
	
	public SearchStockPackage(DataHeadImpl frameHead) {
		super(frameHead);
	}
	
	@Override
	public StructRequest[] createRequests() {
		StructRequest output = null;
		
		output = new StructRequest(2943);
		output.writeString(mKeyWords);
		
		return new StructRequest[]{output};
	}
	
	public void setKeyWords(String keyWords){
		mKeyWords = keyWords;
	}

}
