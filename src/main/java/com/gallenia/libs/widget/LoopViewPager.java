/*
 * A LoopAdapter wraps the caller's adapter and adds two slots to its count. An internal page
 * listener turns slot numbers into real positions, drops repeated selections, and after a swipe
 * settles on a copy jumps without animation to the matching real slot. The public current-item
 * methods shift by one, so callers use real positions only. The listener given to
 * setOnPageChangeListener is stored and fed by that internal listener.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * ViewPager that goes round: after the last page comes the first again, and before the first the
 * last. The pager holds two extra slots, a copy of the last page before the first and a copy of the
 * first after the last, and jumps from a copy to the page itself once a swipe settles there. The
 * adapter is asked for the pager's own slot positions (0 to count + 1) and maps them with
 * toRealPosition; the page change listener hears real positions.
 */
public class LoopViewPager extends ViewPager {
	private LoopAdapter mLoopAdapter = null;
	private ViewPager.OnPageChangeListener mOuterListener = null;
	/**
	 * The last real position sent to the outer listener. The jump from a copy to its page selects
	 * the same real position again, and this check hides that repeat.
	 */
	private int mLastReported = -1;

	public LoopViewPager(Context context) {
		super(context);
		init();
	}

	public LoopViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * The real position of a pager slot: slot 0 is the last page, slot count + 1 the first.
	 */
	public static int toRealPosition(int position, int count) {
		// With no pages, every slot maps to 0.
		if (count <= 0) {
			return 0;
		}
		// Java's % keeps the sign of a negative value, hence the added count: with 3 pages, slot 0
		// gives ((-1 % 3) + 3) % 3 = 2, slot 4 gives 0 and slot 2 gives 1.
		return ((position - 1) % count + count) % count;
	}

	private int getRealCount() {
		return mLoopAdapter == null ? 0 : mLoopAdapter.mAdapter.getCount();
	}

	private void init() {
		// Pages given as fragments are put in this view, which needs an id for them.
		if (getId() == NO_ID) {
			setId(generateViewId());
		}
		// The super setter is used because this class's override only stores the outer listener.
		super.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				int real = toRealPosition(position, getRealCount());
				if (real != mLastReported) {
					mLastReported = real;
					if (mOuterListener != null) {
						mOuterListener.onPageSelected(real);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				if (mOuterListener != null) {
					mOuterListener.onPageScrolled(toRealPosition(position, getRealCount()), positionOffset,
							positionOffsetPixels);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				int count = getRealCount();
				int current = LoopViewPager.super.getCurrentItem();
				// Settled on a copy: move to the page itself without a visible scroll.
				if (state == SCROLL_STATE_IDLE && count > 0 && (current == 0 || current == count + 1)) {
					// With count pages, slot 0 goes to slot count and slot count + 1 goes to slot
					// 1.
					LoopViewPager.super.setCurrentItem(toRealPosition(current, count) + 1, false);
				}
				if (mOuterListener != null) {
					mOuterListener.onPageScrollStateChanged(state);
				}
			}
		});
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mOuterListener = listener;
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// A new wrapper is made each time, and the reset makes the first selection always
		// reported.
		mLoopAdapter = adapter == null ? null : new LoopAdapter(adapter);
		mLastReported = -1;
		super.setAdapter(mLoopAdapter);
		if (mLoopAdapter != null) {
			// The pager starts on slot 1, the first real page, not on the copy at slot 0.
			super.setCurrentItem(1, false);
		}
	}

	@Override
	public PagerAdapter getAdapter() {
		// Returns the caller's adapter, not the wrapper.
		return mLoopAdapter == null ? null : mLoopAdapter.mAdapter;
	}

	@Override
	public int getCurrentItem() {
		return toRealPosition(super.getCurrentItem(), getRealCount());
	}

	@Override
	public void setCurrentItem(int item) {
		// Real item 0 is slot 1.
		super.setCurrentItem(item + 1);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		super.setCurrentItem(item + 1, smoothScroll);
	}

	/**
	 * Passes every call to the page adapter with the pager's slot positions.
	 */
	private static class LoopAdapter extends PagerAdapter {
		private final PagerAdapter mAdapter;

		LoopAdapter(PagerAdapter adapter) {
			mAdapter = adapter;
			mAdapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					// A change in the wrapped adapter's data makes the pager recount through the
					// wrapper.
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public int getCount() {
			int count = mAdapter.getCount();
			// No pages give 0 slots, not two copies of nothing; 3 pages give 5.
			return count == 0 ? 0 : count + 2;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			mAdapter.startUpdate(container);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return mAdapter.instantiateItem(container, position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			mAdapter.destroyItem(container, position, object);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			mAdapter.setPrimaryItem(container, position, object);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			mAdapter.finishUpdate(container);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return mAdapter.isViewFromObject(view, object);
		}

		@Override
		public int getItemPosition(Object object) {
			return mAdapter.getItemPosition(object);
		}

		@Override
		public Parcelable saveState() {
			return mAdapter.saveState();
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
			mAdapter.restoreState(state, loader);
		}
	}
}
