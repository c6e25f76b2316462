/*
 * Grid view that can stop scrolling by itself and report a height tall enough for all of its rows,
 * so that an enclosing scroll container shows every row. setScroll picks the mode for the next
 * measure.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView控件不能与ScrollView同时使用，与ScrollView配合使用时，只显示第一行
 */
public class OptimizedGridView extends GridView{
	private boolean mIsScroll = true;

	public OptimizedGridView(Context context) {
		super(context);
	}

	public OptimizedGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptimizedGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mIsScroll) {
			// 不滚动时按最大高度测量，显示全部内容
			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
					0x1FFFFFFF, MeasureSpec.AT_MOST));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	public void setScroll(boolean scroll) {
		mIsScroll = scroll;
	}
	
	@Override
	public void setOverScrollMode(int overscrollmode) {
		
		// If applying the requested mode throws OutOfMemoryError, overscroll is set to
		// OVER_SCROLL_NEVER instead.
		try {
			super.setOverScrollMode(overscrollmode);
		} catch (OutOfMemoryError e) {
			super.setOverScrollMode(OVER_SCROLL_NEVER);
		} 
	}
	
}
