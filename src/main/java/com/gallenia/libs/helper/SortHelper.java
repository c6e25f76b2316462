/*
 * Keeps parallel lists of header views and their allowed state bits, plus the one current header
 * and its state. Every change goes through updateItem, which redraws each header's right-side
 * image and text colour from that shared state. Taps arrive through one shared click listener,
 * which looks up the header's bits by index and picks the next state with nextSort.
 */
package com.gallenia.libs.helper;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorting by the column headers of a quote list. Each header TextView is added with the sort
 * states it allows, as bits: SORT_RISE (1, ascending), SORT_FALL (2, descending) and SORT_NONE
 * (4, unsorted). One header is sorted at a time; a tap on another header sorts by it descending,
 * a tap on the sorted one goes on to its next allowed state (descending, ascending, unsorted), and
 * the listener hears the header and its new state. The sorted header shows the rise or fall image
 * and the selected text color.
 */
public class SortHelper {
	public static final int SORT_RISE = 1;
	public static final int SORT_FALL = 2;
	public static final int SORT_NONE = 4;
	/**
	 * The order taps step through; nextSort wraps round it, so unsorted is followed by descending
	 * again.
	 */
	private static final int[] CYCLE = { SORT_FALL, SORT_RISE, SORT_NONE };

	private final List<TextView> mItems = new ArrayList<TextView>();
	private final List<Integer> mItemModes = new ArrayList<Integer>();
	private TextView mCurrItem = null;
	/**
	 * SORT_NONE with a null current item means nothing is sorted.
	 */
	private int mCurrSort = SORT_NONE;
	private int mImageRise = 0;
	private int mImageFall = 0;
	private int mItemTextColor = Color.GRAY;
	private int mItemSelectedTextColor = Color.BLACK;
	private boolean mSortEnabled = true;
	private OnSortListener mSortListener = null;

	public interface OnSortListener {
		void onSort(TextView tv, int sortType);
	}

	private final View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (!mSortEnabled) {
				return;
			}
			TextView tv = (TextView) v;
			// The index lookup relies on mItems and mItemModes staying in step; they are always
			// added to, set and cleared together.
			int modes = mItemModes.get(mItems.indexOf(tv));
			// A header that is not the sorted one starts from 0, which gives its first allowed
			// state in cycle order.
			int sort = nextSort(modes, tv == mCurrItem ? mCurrSort : 0);
			// 0 means the header allows no state at all, so the tap changes nothing.
			if (sort == 0) {
				return;
			}
			setDefaultSort(tv, sort);
			if (mSortListener != null) {
				mSortListener.onSort(tv, sort);
			}
		}
	};

	/**
	 * The allowed state after the given one in the order descending, ascending, unsorted; with no
	 * state given, the first allowed one. 0 when nothing is allowed.
	 */
	private static int nextSort(int modes, int current) {
		// Starts just after the current state in CYCLE; a current of 0 leaves start at 0. With
		// modes 3 and current SORT_RISE, start is 2, SORT_NONE is skipped as not allowed, and the
		// loop wraps to SORT_FALL.
		int start = 0;
		for (int i = 0; i < CYCLE.length; i++) {
			if (CYCLE[i] == current) {
				start = i + 1;
			}
		}
		for (int i = 0; i < CYCLE.length; i++) {
			int sort = CYCLE[(start + i) % CYCLE.length];
			if ((modes & sort) != 0) {
				return sort;
			}
		}
		return 0;
	}

	/**
	 * Adds a header, or changes the states of one already added.
	 */
	public void addSortItem(TextView tv, int sortModes) {
		int index = mItems.indexOf(tv);
		if (index >= 0) {
			mItemModes.set(index, sortModes);
		} else {
			mItems.add(tv);
			mItemModes.add(sortModes);
		}
		// Re-adding a header only sets the same shared listener again.
		tv.setOnClickListener(mClickListener);
		updateItem(tv);
	}

	public void clearSortItems() {
		for (int i = 0; i < mItems.size(); i++) {
			mItems.get(i).setOnClickListener(null);
		}
		mItems.clear();
		mItemModes.clear();
		// The current header is dropped as well, so no removed view stays marked as sorted.
		mCurrItem = null;
		mCurrSort = SORT_NONE;
	}

	/**
	 * Shows every header unsorted.
	 */
	public void resetSortItems() {
		mCurrItem = null;
		mCurrSort = SORT_NONE;
		for (int i = 0; i < mItems.size(); i++) {
			updateItem(mItems.get(i));
		}
	}

	/**
	 * Shows the header sorted in the given state, without telling the listener.
	 */
	public void setDefaultSort(TextView tv, int sortType) {
		mCurrItem = tv;
		mCurrSort = sortType;
		for (int i = 0; i < mItems.size(); i++) {
			updateItem(mItems.get(i));
		}
	}

	/**
	 * With sorting off, taps on the headers do nothing.
	 */
	public void setSortEnabled(boolean enabled) {
		mSortEnabled = enabled;
	}

	public void setImageRise(int resId) {
		mImageRise = resId;
	}

	public void setImageFall(int resId) {
		mImageFall = resId;
	}

	public void setItemTextColor(int color) {
		mItemTextColor = color;
		resetColors();
	}

	public void setItemSelectedTextColor(int color) {
		mItemSelectedTextColor = color;
		resetColors();
	}

	public void setOnSortListener(OnSortListener listener) {
		mSortListener = listener;
	}

	private void resetColors() {
		for (int i = 0; i < mItems.size(); i++) {
			updateItem(mItems.get(i));
		}
	}

	private void updateItem(TextView tv) {
		// A header that is current but in SORT_NONE shows as unsorted.
		boolean sorted = tv == mCurrItem && mCurrSort != SORT_NONE;
		int image = 0;
		if (sorted) {
			image = mCurrSort == SORT_RISE ? mImageRise : mImageFall;
		}
		// The image goes in the right-hand drawable slot; 0 removes it.
		tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, image, 0);
		tv.setTextColor(sorted ? mItemSelectedTextColor : mItemTextColor);
	}
}
