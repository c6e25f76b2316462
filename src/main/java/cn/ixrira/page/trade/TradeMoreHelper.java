/*
 * Drives a ViewFlipper used as a "more" footer through request states: child 1 shows while a
 * request runs, child 0 on success, child 2 on request or decode failure. Click listeners attach
 * to child 0 (more) and child 2 (retry), so the wrapped view must be a ViewFlipper with at least
 * three children.
 */
package cn.ixrira.page.trade;

import android.view.View;
import android.widget.ViewFlipper;

import com.gallenia.libs.helper.AbstractNetworkHelper;

public class TradeMoreHelper extends AbstractNetworkHelper {

	public TradeMoreHelper(View view){
		super(view);
	}
	@Override
	public void onRequestStart(View view) {
		((ViewFlipper)view).setDisplayedChild(1);
	}

	/**
	 * Does nothing, so the child chosen by the success or failure callback stays shown.
	 */
	@Override
	public void onRequestFinish(View view) {
		
	}

	@Override
	public void onRequestFailure(View view) {
		((ViewFlipper)view).setDisplayedChild(2);
	}

	@Override
	public void onRequestSuccess(View view) {
		((ViewFlipper)view).setDisplayedChild(0);
	}

	@Override
	public void onDecodeFailure(View view) {
		((ViewFlipper)view).setDisplayedChild(2);
	}
	
	public void setOnRetryListener(View.OnClickListener listener){
		((ViewFlipper)mView).getChildAt(2).setOnClickListener(listener);;
	}
	
	public void setOnMoreListener(View.OnClickListener listener){
		((ViewFlipper)mView).getChildAt(0).setOnClickListener(listener);;
	}
	
	public void showMore(boolean show){
		mView.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	public void stopFlipping(){
		if(mView instanceof ViewFlipper){
			((ViewFlipper)mView).stopFlipping();
		}
	}
}
