/*
 * Drives a "load more" footer that is a ViewFlipper. Child 0 is a TextView prompt, child 1 shows
 * while a request runs and child 2 shows on failure. Both child 0 and child 2 take the more
 * listener, so tapping either starts a load. canLoading and isStarted read the displayed child to
 * keep a second request from starting while one runs.
 */
package cn.ixrira.page.helper;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.gallenia.libs.helper.AbstractNetworkHelper;

public class InfoMoreHelper extends AbstractNetworkHelper {

	public InfoMoreHelper(View view) {
		super(view);
	}

	public void onRequestStart(View v) {
		if (v != null) {
			((ViewFlipper) v).setDisplayedChild(1);
		}
	}

	public void onRequestFinish(View v) {
	}

	public void onRequestFailure(View v) {
		((ViewFlipper) v).setDisplayedChild(2);
	}

	public void onRequestSuccess(View v) {
		((ViewFlipper) v).setDisplayedChild(0);
	}

	/**
	 * A decode failure shows the same child as a request failure, so the user can tap to retry.
	 */
	public void onDecodeFailure(View v) {
		((ViewFlipper) v).setDisplayedChild(2);
	}

	/**
	 * Needs mView to be a ViewFlipper with at least three children.
	 */
	public void setOnMoreListener(OnClickListener l) {
		((ViewFlipper) mView).getChildAt(2).setOnClickListener(l);
		((ViewFlipper) mView).getChildAt(0).setOnClickListener(l);
	}

	public void showMore(boolean show) {
		mView.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void stopFlipping() {
		if (mView instanceof ViewFlipper) {
			((ViewFlipper) mView).stopFlipping();
		}
	}

	public void setLoadMoreHint(int total, int count) {
		TextView tvView = ((TextView) ((ViewFlipper) mView).getChildAt(0));
		// For total 50 and count 20, the text ends "(20/50)".
		String string = "点击加载更多(" + count + "/" + total + ")";
		tvView.setText(string);
	}
	
	public boolean isStarted() {
		if(mView == null){
			return false;
		}
		return (((ViewFlipper)mView).getDisplayedChild() == 1);
	}

	public boolean canLoading() {
		if (mView == null) {
			return false;
		} else {
			if (mView.getVisibility() != View.VISIBLE) {
				return false;
			} else {
				// Loading is allowed only while the footer is visible and not on child 1, the
				// in-progress child.
				return (((ViewFlipper) mView).getDisplayedChild() != 1);
			}
		}
	}
}
