/*
 * Builds the 1000 request from client settings: the version name, system id and platform strings
 * from ConfigInfo, then DataModule.G_VIP as one byte. These static values are read when
 * createRequests runs, so they must be set before it is called.
 */
package cn.ixrira.data.pkg.quote;

import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.zip.StructRequest;

import com.gallenia.libs.network.pkg.DataHeadImpl;

public class LbLoginPackage extends QuotePackageImpl {

	public LbLoginPackage(DataHeadImpl head) {

		super(head);
	}

	@Override
	public StructRequest[] createRequests() {
		StructRequest output = new StructRequest(1000);
		output.writeString(ConfigInfo.getVersionName());
		output.writeString(ConfigInfo.G_SYSTEM_ID);
		output.writeString(ConfigInfo.G_PLATFORM);
		output.writeByte(DataModule.G_VIP); //vip

		StructRequest[] outputs = { output };
		return outputs;
	}

}
