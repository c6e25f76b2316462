/*
 * A page whose initData reports the start to the listener and posts a finish task to a Handler;
 * after the delay the task reports the end and closes the page through finish.
 */
package com.gallenia.libs.page;

import android.os.Handler;
import android.view.View;

/**
 * 闪屏页面：显示setContentView设置的内容，创建时通知onSplashStarted，延迟setDelayedTime毫秒后
 * 通知onSplashFinished并关闭自己
 */
public class SplashPage extends Page {

    private long mDelayedTime = 0;
    private OnSplashListener mSplashListener = null;
    /**
     * Handler() binds to the looper of the thread that constructs the page.
     */
    private Handler mHandler = new Handler();

    public interface OnSplashListener {
        void onSplashStarted(View view);

        void onSplashFinished(View view);
    }

    private Runnable mFinishTask = new Runnable() {
        @Override
        public void run() {
            if (mSplashListener != null) {
                mSplashListener.onSplashFinished(getContentView());
            }
            finish();
        }
    };

    /**
     * Read once in initData; a value set after that does not move the posted task, and 0 finishes
     * on the next pass of the message loop.
     */
    public void setDelayedTime(long delayedTime) {
        mDelayedTime = delayedTime;
    }

    public void setOnSplashListener(OnSplashListener listener) {
        mSplashListener = listener;
    }

    @Override
    protected void initPage() {
    }

    @Override
    protected void initData() {
        if (mSplashListener != null) {
            mSplashListener.onSplashStarted(getContentView());
        }
        mHandler.postDelayed(mFinishTask, mDelayedTime);
    }

    @Override
    protected void onPageDestroy() {
        super.onPageDestroy();
        // Removing the pending task keeps it from calling finish on a destroyed page.
        mHandler.removeCallbacks(mFinishTask);
    }
}
