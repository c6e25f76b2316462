/*
 * Both constructors call setSwitchable(false) right after PageSwitcher's own setup, so every
 * instance starts with swiping off.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page switcher that is not swiped: the code turns its pages with setCurrentItem.
 */
public class PageFlipper extends PageSwitcher {

	public PageFlipper(Context context) {
		super(context);
		setSwitchable(false);
	}

	public PageFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSwitchable(false);
	}
}
