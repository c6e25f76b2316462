/*
 * Builds the watch-list info request with ID 3005. It writes a leading byte of 2, then a JSON text
 * body that carries the inherited start page and every goods code read from the DataModule
 * singleton's watch list.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

import java.util.List;

public class OptionalInfoPackage extends QuotePackageImpl {

	public OptionalInfoPackage(DataHeadImpl head) {
		super(head);
	}

	@Override
	public StructRequest[] createRequests() {
		StructRequest output = new StructRequest(
				QuoteInterface.ID_INFO_OPTIONAL);

		output.writeByte(2);
		
		// 将自选股拼接成字符串，以逗号分隔
		StringBuffer sb = new StringBuffer();
		OptionalInfo optionalInfo = DataModule.getInstance().getOptionalInfo();
		List<String> mLstGoodsCodes = optionalInfo.getGoodsCodeList();
		// Commas go only between codes. For example, the codes 600000 and 000001 yield
		// 600000,000001, with no comma at the end.
		for(int i = 0; i < mLstGoodsCodes.size(); i++) {
			sb.append(mLstGoodsCodes.get(i));
			if(i != mLstGoodsCodes.size() - 1) {
				sb.append(",");
			}
		}
		
		String data = "[{\"data\":{\"mac\":\"\"," + 
				"\"page\":\"" + mStartPage + "\"," +
				"\"stocks\":\""+ sb.toString() +"\"," +
				"\"type\":\"0\"," +
				"\"user\":\"\"},\"header\":{\"service\":\"100\"}}]";
		
		output.writeByteArray(data.getBytes());
		StructRequest[] outputs = { output };
		return outputs;
	}
}
