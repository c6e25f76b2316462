/*
 * A base adapter whose hooks all do nothing. Subclasses override onSend to fill the request and
 * onReceive to read the parsed reply, and CommonPackage calls both. onRequestSuccess is final and
 * empty, so subclasses never see the raw package.
 */
package cn.ixrira.data.pkg.trade;

import com.gallenia.libs.network.pkg.DataPackageImpl;

/**
 * 交易请求结果回调
 *
 */
public class IPackageProxy implements IPackageHandler {

    public void onSend(TradeDataHelper request) {

    }

    public void onReceive(TradeDataHelper response) {

    }

    @Override
    public void onRequestStart() {

    }

    @Override
    @Deprecated
    public final void onRequestSuccess(DataPackageImpl pkg) {
        //禁用掉，在CommonPackage中回调，对返回值进行封装
    }

    @Override
    public void onRequestFinish() {

    }

    @Override
    public void onRequestFail(String errMsg) {

    }
}
