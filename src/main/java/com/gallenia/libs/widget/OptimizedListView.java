/*
 * List view that remembers the most recently added header and footer view. Like the grid variant,
 * it can measure to its full content height instead of scrolling once setScroll(false) is set.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class OptimizedListView extends ListView{
	private View mHeaderView = null;
	private View mFooterView = null;
	private boolean mIsScroll = true;

	public OptimizedListView(Context context) {
		super(context);
	}

	public OptimizedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OptimizedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void addHeaderView(View v) {
		super.addHeaderView(v);
		// Only the last header added is kept; earlier headers stay in the list but are no longer
		// returned.
		mHeaderView = v;
	}
	
	/**
	 * The footer is recorded only when it is added through this three-argument overload.
	 */
	@Override
	public void addFooterView(View v, Object data, boolean isSelectable) {
		super.addFooterView(v, data, isSelectable);
		mFooterView = v;
	}
	
	public View getHeaderView(){
		return mHeaderView;
	}
	
	public View getFooterView(){
		return mFooterView;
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
