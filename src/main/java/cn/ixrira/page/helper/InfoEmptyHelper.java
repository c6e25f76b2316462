/*
 * Switches a ViewFlipper between three children as a request progresses. Child 0 shows when the
 * request starts, child 1 on success and child 2 on failure, and the retry listener is attached to
 * child 2 at that point.
 */
package cn.ixrira.page.helper;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ViewFlipper;

import com.gallenia.libs.helper.AbstractNetworkHelper;

public class InfoEmptyHelper extends AbstractNetworkHelper {

    /**
     * Read only in onRequestFailure, so a listener set after a failure has been shown applies from
     * the next failure.
     */
    private OnClickListener mReytryListener = null;

    public InfoEmptyHelper(View view) {
        super(view);
    }

    public void onRequestStart(View v) {
        if (v != null){
            ((ViewFlipper) v).setDisplayedChild(0);
        }
    }

    public void onRequestFinish(View v) {

    }

    public void onRequestFailure(View v) {
        ((ViewFlipper) v).setDisplayedChild(2);
        ((ViewFlipper) v).getChildAt(2).setOnClickListener(mReytryListener);
    }

    public void onRequestSuccess(View v) {
        ((ViewFlipper) v).setDisplayedChild(1);
    }

    public void onDecodeFailure(View v) {
    }
    public void setOnRetryListener(OnClickListener l){
        mReytryListener = l ;
    }
    public void stopFlipping() {
        if (mView instanceof ViewFlipper) {
            ((ViewFlipper) mView).stopFlipping();
        }
    }
}
