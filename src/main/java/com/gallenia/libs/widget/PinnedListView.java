/*
 * After the list draws its rows, dispatchDraw finds the nearest section row at or above the first
 * visible row and paints a copy of its view over the top edge. The copy is built from the adapter
 * once per section and cached until the section or the data changes. Positions skip list header
 * views, and an adapter wrapped for headers is unwrapped.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

/**
 * List whose section rows (the view types that the adapter calls pinned) stay at the top while
 * their section scrolls under them; the next section row pushes the pinned one up.
 */
public class PinnedListView extends OptimizedListView {
	private View mPinnedView = null;
	/**
	 * Adapter position of the section that mPinnedView shows; -1 before any copy is made.
	 */
	private int mPinnedPosition = -1;

	public PinnedListView(Context context) {
		super(context);
	}

	public PinnedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PinnedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public interface PinnedListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	private PinnedListAdapter getPinnedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof PinnedListAdapter ? (PinnedListAdapter) adapter : null;
	}

	private boolean isPinned(PinnedListAdapter adapter, int position) {
		return position >= 0 && position < adapter.getCount()
				&& adapter.isItemViewTypePinned(adapter.getItemViewType(position));
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		// Forces a new copy at the next draw, since the row's content may have changed even at the
		// same position.
		mPinnedView = null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		PinnedListAdapter adapter = getPinnedAdapter();
		if (adapter == null || getChildCount() == 0) {
			return;
		}
		// Adapter position of the top row; it is negative while a list header is at the top, and
		// then nothing is pinned.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		// The row at the top that is itself a section row, fully in view, needs no copy.
		if (first < 0 || (isPinned(adapter, first) && getChildAt(0).getTop() >= 0)) {
			return;
		}
		int section = first;
		// Walks up to the section that owns the top row; if no row above is pinned, nothing is
		// drawn.
		while (section >= 0 && !isPinned(adapter, section)) {
			section--;
		}
		if (section < 0) {
			return;
		}
		if (section != mPinnedPosition || mPinnedView == null) {
			// With convertView null the copy is a new view, apart from the list's own rows.
			mPinnedView = adapter.getView(section, null, this);
			mPinnedPosition = section;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		mPinnedView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		int height = mPinnedView.getMeasuredHeight();
		mPinnedView.layout(0, 0, width, height);
		int offset = 0;
		// Looks for the next section row among the children that overlap the copy. Example: copy
		// height 40 and next section top 25 give offset -15, so the copy is drawn 15 pixels
		// higher, pushed up by that row.
		for (int i = 1; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getTop() >= height) {
				break;
			}
			if (isPinned(adapter, first + i)) {
				offset = child.getTop() - height;
				break;
			}
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop() + offset);
		mPinnedView.draw(canvas);
		canvas.restore();
	}
}
