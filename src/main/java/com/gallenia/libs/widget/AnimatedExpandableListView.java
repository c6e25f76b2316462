/*
 * Wraps ExpandableListView so that groups open with a fade-in and close after a fade-out. The list
 * and its adapter share one marker, the group being opened: the list sets it, and the adapter
 * fades in that group's child views as they are made, clearing the marker at the last child.
 * Closing fades the child rows on screen and posts the real collapse for when the fade ends. A
 * scroll switch swaps the height limit for a very large one, so the list measures every row.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * ExpandableListView whose groups can open and close with their child rows fading in or out; it
 * can also measure at its full height to sit inside a scroll view.
 */
public class AnimatedExpandableListView extends ExpandableListView {
	private static final int ANIMATION_DURATION = 200;
	private AnimatedExpandableListAdapter mAdapter = null;
	/**
	 * True by default, so the list measures like a normal scrolling list.
	 */
	private boolean mIsScroll = true;

	public AnimatedExpandableListView(Context context) {
		super(context);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ExpandableListAdapter adapter) {
		super.setAdapter(adapter);
		// Only an AnimatedExpandableListAdapter is kept; with any other adapter the animated
		// methods simply expand or collapse.
		mAdapter = adapter instanceof AnimatedExpandableListAdapter ? (AnimatedExpandableListAdapter) adapter : null;
	}

	/**
	 * With scrolling off the list measures at the height of all its rows.
	 */
	public void setScroll(boolean scroll) {
		mIsScroll = scroll;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!mIsScroll) {
			// With an AT_MOST bound this large, the list's measuring adds up all its rows' heights
			// instead of clipping to the height given by the parent.
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(0x1FFFFFFF, MeasureSpec.AT_MOST);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Opens the group; its child rows fade in as they are shown.
	 */
	public boolean expandGroupWithAnimation(int groupPos) {
		if (mAdapter != null) {
			// This marks the group; the adapter's getChildView calls for it then start fades until
			// the last child is made.
			mAdapter.mAnimatingGroup = groupPos;
		}
		return expandGroup(groupPos);
	}

	/**
	 * Fades the group's visible child rows out, then closes the group.
	 */
	public boolean collapseGroupWithAnimation(final int groupPos) {
		int first = getFirstVisiblePosition();
		boolean animating = false;
		for (int i = 0; i < getChildCount(); i++) {
			// A packed position maps each visible row back to its group and child, so only this
			// group's child rows on screen are faded.
			long packed = getExpandableListPosition(first + i);
			if (getPackedPositionType(packed) == PACKED_POSITION_TYPE_CHILD
					&& getPackedPositionGroup(packed) == groupPos) {
				getChildAt(i).startAnimation(createAnimation(1f, 0f));
				animating = true;
			}
		}
		if (!animating) {
			// With no visible child (the group closed or scrolled away) there is nothing to wait
			// for, so the group collapses at once and the result of collapseGroup is returned.
			return collapseGroup(groupPos);
		}
		// The collapse waits as long as the fade, so the rows vanish before the list shrinks; true
		// is returned without knowing what collapseGroup will report.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				collapseGroup(groupPos);
			}
		}, ANIMATION_DURATION);
		return true;
	}

	private static Animation createAnimation(float from, float to) {
		Animation animation = new AlphaAnimation(from, to);
		animation.setDuration(ANIMATION_DURATION);
		return animation;
	}

	/**
	 * Adapter of an AnimatedExpandableListView: subclasses give the child rows through
	 * getRealChildView and getRealChildrenCount.
	 */
	public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {
		/**
		 * The group whose children are fading in, or -1 when none is.
		 */
		private int mAnimatingGroup = -1;

		public abstract View getRealChildView(int groupPos, int childPos, boolean isLastChild, View convertView,
				ViewGroup parent);

		public abstract int getRealChildrenCount(int groupPos);

		@Override
		public final View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView,
				ViewGroup parent) {
			View view = getRealChildView(groupPos, childPos, isLastChild, convertView, parent);
			// The fade runs on every child view made for the marked group until the last child's
			// view clears the marker.
			if (groupPos == mAnimatingGroup) {
				view.startAnimation(createAnimation(0f, 1f));
				if (isLastChild) {
					mAnimatingGroup = -1;
				}
			}
			return view;
		}

		@Override
		public final int getChildrenCount(int groupPos) {
			// Final so that the count always comes from getRealChildrenCount, as the child views
			// come from getRealChildView.
			return getRealChildrenCount(groupPos);
		}
	}
}
