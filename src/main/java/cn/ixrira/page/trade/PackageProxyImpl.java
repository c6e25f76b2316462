/*
 * Forwards request lifecycle callbacks to an AbstractNetworkHelper, and any received reply counts
 * as requestSuccess whatever it contains. With a null helper, every callback does nothing.
 */
package cn.ixrira.page.trade;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;

import com.gallenia.libs.helper.AbstractNetworkHelper;

public class PackageProxyImpl extends IPackageProxy {
	
	private AbstractNetworkHelper mNetworkHelper = null;
	
	public PackageProxyImpl(AbstractNetworkHelper networkHelper) {
		this.mNetworkHelper = networkHelper;
	}
	
	@Override
	public void onReceive(TradeDataHelper recvDataHelper) {
		if (mNetworkHelper != null) {
			mNetworkHelper.requestSuccess();
		}
	}
	
	@Override
	public void onRequestStart() {
		if (mNetworkHelper != null) {
			mNetworkHelper.requestStart();
		}
	}
	
	@Override
	public void onRequestFinish() {
		if (mNetworkHelper != null) {
			mNetworkHelper.requestFinish();
		}
	}
	
	@Override
	public void onRequestFail(String errMsg) {
		// errMsg is not passed on; only the failure itself is signalled.
		if (mNetworkHelper != null) {
			mNetworkHelper.requestFailure();
		}
	}

}
