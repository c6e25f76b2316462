/*
 * Builds the one minute trade volume request. It uses request ID 2924, writes the inherited goods
 * code as a string followed by an int of zero, and returns it as a one-element array.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class MinuteTradeVolPackage extends QuotePackageImpl {
	
	public MinuteTradeVolPackage(DataHeadImpl head) {
		super(head);
	}

	@Override
	public StructRequest[] createRequests() {
		StructRequest structRequest = new StructRequest(
				QuoteInterface.ID_QUOTE_MINUTE_TRADEVOL);
		structRequest.writeString(mGoodsCode);
		structRequest.writeInt(0);

		StructRequest[] output = { structRequest };
		return output;
	}
}
