/*
 * Switches a ViewFlipper between children as a network request runs: child 1 on start, 0 on
 * success, 2 on failure, where child 2 also gets the retry listener.
 */
package cn.ixrira.page.trade.helper;

import android.view.View;
import android.widget.ViewFlipper;

import com.gallenia.libs.helper.AbstractNetworkHelper;

public class BalanceHelper extends AbstractNetworkHelper {

	private View.OnClickListener mReytryListener = null;
	
	public BalanceHelper(View view) {
		super(view);
	}
	
	@Override
	public void onRequestStart(View view) {
		((ViewFlipper)view).setDisplayedChild(1);
	}

	@Override
	public void onRequestFinish(View view) {
	}

	/**
	 * The listener is attached only when a failure occurs, so a listener set later through
	 * setOnRetryListener takes effect at the next failure.
	 */
	@Override
	public void onRequestFailure(View view) {
		((ViewFlipper)view).setDisplayedChild(2);
		((ViewFlipper)view).getChildAt(2).setOnClickListener(mReytryListener);
	}

	@Override
	public void onRequestSuccess(View view) {
		((ViewFlipper)view).setDisplayedChild(0);
	}

	@Override
	public void onDecodeFailure(View view) {
	}

	public void setOnRetryListener(View.OnClickListener listener) {
		mReytryListener = listener;
	}
}
