/*
 * Hooks for one trade request's life: start, success with the received package, finish, and
 * failure with a message.
 */
package cn.ixrira.data.pkg.trade;

import com.gallenia.libs.network.pkg.DataPackageImpl;

/**
 * 交易请求回调
 *
 */
public interface IPackageHandler {

    void onRequestStart();
    void onRequestSuccess(DataPackageImpl pkg);
    void onRequestFinish();
    void onRequestFail(String errMsg);
}
