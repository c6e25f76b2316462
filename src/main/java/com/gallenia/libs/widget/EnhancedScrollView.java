/*
 * Passes a ScrollView's vertical scroll changes on to registered listeners and detects a stop with
 * a self-cancelling delayed task. Each change tells every listener the new offset and restarts a
 * timer. When the timer runs out, the same listeners hear that scrolling stopped. Listeners are
 * kept in adding order.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * ScrollView that tells any number of listeners when its content scrolls vertically and when the
 * scrolling has stopped (no change for STOP_DELAY ms).
 */
public class EnhancedScrollView extends ScrollView {
	private static final int STOP_DELAY = 100;
	private final List<OnScrollChangedListener> mListeners = new ArrayList<OnScrollChangedListener>();
	/**
	 * Posted after every vertical change and removed at the next one, so it runs only after
	 * changes pause.
	 */
	private final Runnable mStopCheck = new Runnable() {
		@Override
		public void run() {
			for (int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).onVerticalScrollStopped();
			}
		}
	};

	public EnhancedScrollView(Context context) {
		super(context);
	}

	public EnhancedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnhancedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface OnScrollChangedListener {
		void onVerticalScrollChanged(int scrollY);

		void onVerticalScrollStopped();
	}

	public void addOnScrollListener(OnScrollChangedListener listener) {
		// Null and repeated listeners are ignored, so each registered listener hears each event
		// once.
		if (listener != null && !mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// Changes that are only horizontal notify no one and leave the timer as it is.
		if (t == oldt) {
			return;
		}
		for (int i = 0; i < mListeners.size(); i++) {
			mListeners.get(i).onVerticalScrollChanged(t);
		}
		// Removing before posting restarts the timer: changes at 0, 50 and 120 ms give one stop
		// call at 220 ms.
		removeCallbacks(mStopCheck);
		postDelayed(mStopCheck, STOP_DELAY);
	}
}
