/*
 * Rewrites both measure specs to EXACTLY before DrawerLayout measures. An AT_MOST or EXACTLY limit
 * is used as the exact size, and an unspecified one is replaced by the screen's width or height.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * DrawerLayout that can sit in a wrapping or scrolling parent: it takes the size it is offered
 * instead of failing on a measure that is not exact.
 */
public class RevisedDrawerLayout extends DrawerLayout {

	public RevisedDrawerLayout(Context context) {
		super(context);
	}

	public RevisedDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RevisedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Example: AT_MOST 800 wide becomes EXACTLY 800, so the layout always fills the whole
		// limit it is offered.
		widthMeasureSpec = MeasureSpec.makeMeasureSpec(exactSize(widthMeasureSpec, true), MeasureSpec.EXACTLY);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(exactSize(heightMeasureSpec, false), MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private int exactSize(int spec, boolean width) {
		if (MeasureSpec.getMode(spec) != MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.getSize(spec);
		}
		// With no limit at all, the screen's size stands in.
		return width ? getResources().getDisplayMetrics().widthPixels
				: getResources().getDisplayMetrics().heightPixels;
	}
}
