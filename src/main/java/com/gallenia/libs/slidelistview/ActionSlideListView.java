/*
 * Extends a list so that every layout pass shows or hides each row's action area by comparing the
 * row's position with one shared open position. Each row's toggle rewrites that position and asks
 * for another layout. Nothing happens until setAdapter is called with the two view ids, and that
 * call also closes any open row.
 */
package com.gallenia.libs.slidelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;

import com.gallenia.libs.widget.OptimizedListView;

/**
 * List whose rows each hold a hidden action area (the slide view): tapping a row's toggle view
 * opens that row's action area and closes any other one; tapping it again closes it.
 */
public class ActionSlideListView extends OptimizedListView {
	/**
	 * An id of 0 means unset; layoutChildren then finds no views and leaves every row untouched.
	 */
	private int mToggleId = 0;
	private int mSlideId = 0;
	/**
	 * Adapter position of the row whose action area is open, or -1.
	 */
	private int mOpenPosition = -1;

	public ActionSlideListView(Context context) {
		super(context);
	}

	public ActionSlideListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActionSlideListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Sets the adapter and the ids of the toggle view and of the action area inside each row.
	 */
	public void setAdapter(ListAdapter adapter, int toggleId, int slideId) {
		mToggleId = toggleId;
		mSlideId = slideId;
		mOpenPosition = -1;
		setAdapter(adapter);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		int first = getFirstVisiblePosition();
		boolean changed = false;
		for (int i = 0; i < getChildCount(); i++) {
			View row = getChildAt(i);
			// The position counts header rows too, in the same numbering as
			// getFirstVisiblePosition.
			final int position = first + i;
			View slide = mSlideId != 0 ? row.findViewById(mSlideId) : null;
			View toggle = mToggleId != 0 ? row.findViewById(mToggleId) : null;
			if (slide == null || toggle == null) {
				continue;
			}
			// Only the row at the open position shows its action area and all others are GONE, so
			// at most one is open at a time.
			int visibility = position == mOpenPosition ? View.VISIBLE : View.GONE;
			if (slide.getVisibility() != visibility) {
				slide.setVisibility(visibility);
				changed = true;
			}
			// The listener is set again on every layout because a row view is reused for other
			// positions, and the captured position must be the row's current one.
			toggle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the open row's toggle gives -1, which closes it; tapping any other
					// row's toggle opens that row and so closes the old one. requestLayout reruns
					// layoutChildren to apply the change.
					mOpenPosition = mOpenPosition == position ? -1 : position;
					requestLayout();
				}
			});
		}
		// Rows whose action area changed size are measured and placed again.
		if (changed) {
			super.layoutChildren();
		}
	}
}
