/*
 * Base for request-state UI handlers. Each public request method passes the view given at
 * construction to the matching abstract hook, so a subclass reacts to start, finish, success,
 * request failure and decode failure against one view. Callers decide the order of these calls.
 */
package com.gallenia.libs.helper;

import android.view.View;

/**
 * 自定义网络请求辅助抽象类
 */
public abstract class AbstractNetworkHelper {

    /**
     * Protected, so subclasses can read or replace the view the hooks receive.
     */
    protected View mView = null;

    public AbstractNetworkHelper(View view) {
        super();
        mView = view;
    }

    public void requestStart() {
        onRequestStart(mView);
    }

    public void requestFinish() {
        onRequestFinish(mView);
    }

    public void requestFailure() {
        onRequestFailure(mView);
    }

    public void requestSuccess() {
        onRequestSuccess(mView);
    }

    public void decodeFailure() {
        onDecodeFailure(mView);
    }

    public View getView() {
        return mView;
    }

    public abstract void onRequestStart(View view);

    public abstract void onRequestFinish(View view);

    public abstract void onRequestFailure(View view);

    public abstract void onRequestSuccess(View view);

    public abstract void onDecodeFailure(View view);
}
