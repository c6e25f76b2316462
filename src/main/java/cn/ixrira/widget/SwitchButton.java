/*
 * Builds a two-state toggle from plain views: a bottom track shows the ON and OFF labels side by
 * side, and a top layer holds a half-width slider that sits at the left when off and at the right
 * when on. A click on the top layer calls toggle, which flips the state and slides the slider by
 * half the width. When that animation ends, the track background and slider gravity are set to
 * match the state and the listener is told. setChecked applies the same final look at once, with
 * no animation.
 */
package cn.ixrira.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.utils.MetricsUtils;

public class SwitchButton extends FrameLayout{

	public interface OnSwitchListener{
		void onSwitch(SwitchButton switchView, boolean isChecked);
	}
	
	/**
	 * The single source of truth for the state; the background and slider side are always derived
	 * from it once a change settles.
	 */
	private boolean mChecked = false;
	/**
	 * Overwritten in init; the whole switch is this wide, and each label and the slider take half
	 * of it.
	 */
	private int mWidth = 120;
	private TextView mSlider = null;
	private LinearLayout mTopLayout = null;
	private String strTextOn = "ON";
	private String strTextOff = "OFF";
	private OnSwitchListener mSwitchListener = null;
	private LinearLayout mBottomArea = null;
	private TextView mTvOn = null;
	private TextView mTvOff = null;
	
	public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwitchButton(Context context) {
		super(context);
		init();
	}
	
	private void init(){
		mTvOn = new TextView(getContext());
		mTvOn.setText(strTextOn);
		mTvOn.setTextSize(14);
		mTvOn.setSingleLine();
		mTvOn.setTextColor(Color.WHITE);
		mTvOn.setGravity(Gravity.CENTER);
		// The width is twice the ON text width plus a fixed margin, so each half fits the ON text.
		// For example, a 30px text and a margin that converts to 75px give 135, and integer
		// division makes each half 67. Only strTextOn is measured, and only here.
		mWidth = (int) (2 * mTvOn.getPaint().measureText(strTextOn)) + MetricsUtils.dip2px(getContext(), 50);
		
		LayoutParams lp = new LayoutParams(mWidth/2, LayoutParams.WRAP_CONTENT);
		mTvOn.setLayoutParams(lp);
		
		mBottomArea = new LinearLayout(getContext());
		lp = new LayoutParams(mWidth, LayoutParams.WRAP_CONTENT);
		mBottomArea.setLayoutParams(lp);
		mBottomArea.setOrientation(LinearLayout.HORIZONTAL);
		mBottomArea.setGravity(Gravity.CENTER);
		// mChecked is always false while init runs, because its field initializer runs before the
		// constructor body, so this applies the off background.
		if( mChecked ){
			mBottomArea.setBackgroundResource(R.drawable.switch_on_bg);
		}else{
			mBottomArea.setBackgroundResource(R.drawable.switch_off_bg);
		}
		mBottomArea.addView(mTvOn);
		
		mTvOff  = new TextView(getContext());
		lp = new LayoutParams(mWidth/2, LayoutParams.WRAP_CONTENT);
		mTvOff.setLayoutParams(lp);
		mTvOff.setText(strTextOff);
		mTvOff.setTextColor(Color.BLACK);
		mTvOff.setTextSize(14);
		mTvOff.setSingleLine();
		mTvOff.setGravity(Gravity.CENTER);
		mBottomArea.addView(mTvOff);
		
		mTopLayout = new LinearLayout(getContext());
		lp = new LayoutParams(mWidth, LayoutParams.WRAP_CONTENT);
		mTopLayout.setLayoutParams(lp);
		if(mChecked){
			mTopLayout.setGravity(Gravity.RIGHT);
		}else{
			mTopLayout.setGravity(Gravity.LEFT);
		}
		// Clicks are taken on the top layer, which spans the full width above the track.
		mTopLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggle();
			}
		});
		
		mSlider = new TextView(getContext());
		lp = new LayoutParams(mWidth/2, LayoutParams.WRAP_CONTENT);
		mSlider.setLayoutParams(lp);
		mSlider.setGravity(Gravity.CENTER);
		mSlider.setBackgroundResource(R.drawable.switch_slip_btn);
		mTopLayout.addView(mSlider);
		
		
		// The track is added first so the slider layer is drawn over it.
		addView(mBottomArea);
		addView(mTopLayout);
	}
	
	
	
	/**
	 * The state flips at once, so isChecked returns the new value during the 100 ms slide, but the
	 * final look and the listener call wait for the animation end. Turning off moves the slider by
	 * -mWidth/2 (right to left), and turning on moves it by +mWidth/2.
	 */
	public void toggle(){
		if(mChecked){
			mChecked = false;
			animationStart(-mWidth/2);
		}else{
			mChecked = true;
			animationStart(mWidth/2);
		}
		
		
	}
	
	/**
	 * Applies the new state at once and notifies the listener; passing the current value returns
	 * early without notifying.
	 */
	public void setChecked(boolean flag){
		if(mChecked == flag) return;
		
		mChecked = flag;
		if(mChecked){
			mBottomArea.setBackgroundResource(R.drawable.switch_on_bg);
			mTopLayout.setGravity(Gravity.RIGHT);
		}else{
			mBottomArea.setBackgroundResource(R.drawable.switch_off_bg);
			mTopLayout.setGravity(Gravity.LEFT);
		}
		if( mSwitchListener != null ){
			mSwitchListener.onSwitch(this, mChecked);
		}
	}
	
	/**
	 * Only the label text changes; the width computed in init stays as it was.
	 */
	public void setTextOn(String onText){
		this.strTextOn = onText;
		mTvOn.setText(onText);
	}
	
	public void setTextOff(String offText){
		this.strTextOff = offText;
		mTvOff.setText(offText);
	}
	
	public boolean isChecked(){
		return mChecked;
	}
	
	private void animationStart(int left)
	{		
		// Only X moves, by an absolute pixel offset. fillAfter is false, so the slider returns to
		// its laid-out place when the animation ends, which is why onAnimationEnd moves it for
		// real by changing the layout gravity.
		TranslateAnimation trans = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.ABSOLUTE, left,
				Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0f);
		
		trans.setStartOffset(0);
		trans.setDuration(100); //设置变化的时间 
		trans.setFillBefore(true);
		trans.setFillAfter(false);
		
		mSlider.startAnimation(trans);
		trans.setRepeatCount(0);
		trans.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mSlider.clearAnimation();
				// Reads mChecked at the end of the animation, so the final look and the listener
				// reflect the state at that moment.
				if(mChecked){
					mBottomArea.setBackgroundResource(R.drawable.switch_on_bg);
					mTopLayout.setGravity(Gravity.RIGHT);
				}else{
					mBottomArea.setBackgroundResource(R.drawable.switch_off_bg);
					mTopLayout.setGravity(Gravity.LEFT);
				}
				if( mSwitchListener != null ){
					mSwitchListener.onSwitch(SwitchButton.this, mChecked);
				}
			}
		});

	}

	public void setOnSwitchListener(OnSwitchListener listener){
		this.mSwitchListener = listener;
	}

}
