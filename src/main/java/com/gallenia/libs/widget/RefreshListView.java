/*
 * A touch state machine in onTouchEvent drives the header through pull, release and refreshing.
 * While the list is at its top, downward finger travel divided by RATIO becomes the header's top
 * padding, which starts at minus its height so the header is hidden. Lifting past the header's
 * full height calls beforeRefresh, then onRefresh, and holds the header open until
 * onRefreshFinished. Without an OnRefreshListener the pull is ignored. The list listens to its own
 * scrolling for autoload and passes every scroll event on.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.haitong.R;

/**
 * List that refreshes when pulled down from its top and asks for more rows when it comes to rest
 * at its last row. The pull header is the list's first header view.
 */
public class RefreshListView extends OptimizedListView implements AbsListView.OnScrollListener {
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;
	/**
	 * The header follows the finger at half its speed.
	 */
	private static final int RATIO = 2;

	private LinearLayout mRefreshHeader = null;
	private TextView mTvState = null;
	private TextView mTvDate = null;
	private ProgressBar mPbRefreshing = null;
	private int mHeaderHeight = 0;

	/**
	 * One of the STATE_ values; changed only through showState, so the text, spinner and padding
	 * always match it.
	 */
	private int mState = STATE_DONE;
	/**
	 * True while the gesture started at, or has since reached, the top of the list; only then does
	 * finger travel pull the header.
	 */
	private boolean mTracking = false;
	/**
	 * Y where tracking began; the pull distance is measured from here.
	 */
	private float mStartY = 0;

	private OnRefreshListener mRefreshListener = null;
	private OnAutoloadListener mAutoloadListener = null;
	private AbsListView.OnScrollListener mScrollListener = null;

	public RefreshListView(Context context) {
		super(context);
		init();
	}

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public interface OnRefreshListener {
		/**
		 * The pulled list asks for fresh data.
		 */
		void onRefresh();

		/**
		 * Called just before onRefresh, while the header shows that it is refreshing.
		 */
		void beforeRefresh();

		/**
		 * Called when onRefreshFinished has closed the header.
		 */
		void afterRefresh();
	}

	public interface OnAutoloadListener {
		void onAutoload();
	}

	private void init() {
		mRefreshHeader = new LinearLayout(getContext());
		mRefreshHeader.setOrientation(LinearLayout.VERTICAL);
		mRefreshHeader.setGravity(Gravity.CENTER);
		// 8 dp of vertical padding, turned into pixels.
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		mRefreshHeader.setPadding(0, pad, 0, pad);
		mPbRefreshing = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
		mPbRefreshing.setVisibility(View.GONE);
		mTvState = new TextView(getContext());
		mTvState.setGravity(Gravity.CENTER);
		mTvDate = new TextView(getContext());
		mTvDate.setGravity(Gravity.CENTER);
		mTvDate.setVisibility(View.GONE);
		mRefreshHeader.addView(mPbRefreshing);
		mRefreshHeader.addView(mTvState);
		mRefreshHeader.addView(mTvDate);
		// Measured once with the spinner and date hidden; this height is how far the header is
		// pushed up when hidden and how far the user must pull.
		mRefreshHeader.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mRefreshHeader.getMeasuredHeight();
		showState(STATE_DONE);
		// Added as a non-selectable header with no data.
		super.addHeaderView(mRefreshHeader, null, false);
		// Goes to super because this class's setOnScrollListener only stores the outside listener.
		super.setOnScrollListener(this);
	}

	/**
	 * Adds the inflated layout as a header below the pull header.
	 */
	public void initWithHeader(int layoutId) {
		addHeaderView(View.inflate(getContext(), layoutId, null));
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mRefreshListener = listener;
	}

	public void setOnAutoloadListener(OnAutoloadListener listener) {
		mAutoloadListener = listener;
	}

	/**
	 * The list keeps its own scroll listener and passes every event on to this one.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	/**
	 * Same as setOnScrollListener, for subclasses that keep the public one for themselves.
	 */
	public void setOnScrollListener1(AbsListView.OnScrollListener listener) {
		mScrollListener = listener;
	}

	/**
	 * Shows the text under the pull header's state, such as the time of the last refresh.
	 */
	public void updateRefreshDate(String text) {
		mTvDate.setText(text);
		// Null or empty text hides the line.
		mTvDate.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
	}

	/**
	 * Closes the header after a refresh; the data has come (or failed).
	 */
	public void onRefreshFinished() {
		// afterRefresh fires only if a refresh was running, so a call after a plain pull, or a
		// second call, does not repeat it.
		boolean wasRefreshing = mState == STATE_REFRESHING;
		showState(STATE_DONE);
		if (wasRefreshing && mRefreshListener != null) {
			mRefreshListener.afterRefresh();
		}
	}

	public boolean isPull2Refresh() {
		return mState == STATE_PULL;
	}

	public boolean isRelease2Refresh() {
		return mState == STATE_RELEASE;
	}

	private void showState(int state) {
		mState = state;
		mPbRefreshing.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		if (state == STATE_RELEASE) {
			mTvState.setText(R.string.refreshlist_release);
		} else if (state == STATE_REFRESHING) {
			mTvState.setText(R.string.refreshlist_refreshing);
			// Padding 0 shows the header at full height while refreshing, and DONE pushes it up by
			// its height; PULL and RELEASE leave the padding to onTouchEvent.
			setHeaderOffset(0);
		} else {
			mTvState.setText(R.string.refreshlist_pull);
			if (state == STATE_DONE) {
				setHeaderOffset(-mHeaderHeight);
			}
		}
	}

	private void setHeaderOffset(int top) {
		mRefreshHeader.setPadding(0, top, 0, mRefreshHeader.getPaddingBottom());
	}

	private boolean isAtTop() {
		// Position 0 is the pull header, so this holds when it is the first row and its top is not
		// above the list padding.
		return getFirstVisiblePosition() == 0
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getListPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no listener, or while refreshing, the list behaves as a plain list.
		if (mRefreshListener == null || mState == STATE_REFRESHING) {
			return super.onTouchEvent(event);
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// A gesture that starts away from the top may still begin tracking in MOVE once
				// the list scrolls back to the top; the start point then resets there.
				mTracking = isAtTop();
				mStartY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE: {
				if (!mTracking && isAtTop()) {
					mTracking = true;
					mStartY = event.getY();
				}
				// Example: header height 60. A 150 px drag gives pulled 75, padding 15 and
				// RELEASE; a 100 px drag gives 50, padding -10 and PULL. Upward travel gives 0 or
				// less.
				int pulled = mTracking ? (int) (event.getY() - mStartY) / RATIO : 0;
				if (pulled > 0) {
					if (mState == STATE_DONE) {
						// The list stops treating the touch as a press on a row.
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						super.onTouchEvent(cancel);
						cancel.recycle();
					}
					setHeaderOffset(pulled - mHeaderHeight);
					showState(pulled >= mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					// Keeps the list at its first row while the header grows; returning true stops
					// the list from scrolling on this move.
					setSelection(0);
					return true;
				} else if (mState != STATE_DONE) {
					showState(STATE_DONE);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				// Only a real lift in RELEASE starts a refresh; CANCEL, or a lift in PULL, just
				// hides the header.
				if (mState == STATE_RELEASE && event.getAction() == MotionEvent.ACTION_UP) {
					showState(STATE_REFRESHING);
					mRefreshListener.beforeRefresh();
					mRefreshListener.onRefresh();
				} else if (mState != STATE_DONE) {
					showState(STATE_DONE);
				}
				break;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Asks for more once the list comes to rest with its last row in view.
		if (scrollState == SCROLL_STATE_IDLE && mAutoloadListener != null && getCount() > 0
				&& getLastVisiblePosition() >= getCount() - 1) {
			// Fires every time scrolling stops at the end, so the listener may be called again
			// while a load is still running.
			mAutoloadListener.onAutoload();
		}
		if (mScrollListener != null) {
			mScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (mScrollListener != null) {
			mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}
