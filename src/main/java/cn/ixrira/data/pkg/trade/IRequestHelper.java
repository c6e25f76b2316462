/*
 * Lifecycle hooks for a request: success passes the command and proxy, failure passes an error
 * code, and decode failures have their own hook.
 */
package cn.ixrira.data.pkg.trade;

public interface IRequestHelper {

    //请求
    void onRequestStart();
    void onRequestSuccess(short command, IPackageProxy proxy);
    void onRequestFail(int errCode, String errMsg);
    void onRequestFinish();

    //解析
    void onDecodeFail(String errMsg);
}
