/*
 * Lets rows be dragged by a handle view. onInterceptTouchEvent checks whether a down touch lands
 * on a visible handle, and if so startDrag records the row's index and draws a snapshot of it.
 * From then on onTouchEvent has the gesture: it tracks the finger, reports changes of the row
 * under it, and scrolls near the edges. dispatchDraw paints the snapshot over the children at the
 * finger's height. On release, stopDrag clears the state and frees the snapshot before the drop is
 * reported.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.android.haitong.R;

/**
 * List whose rows are moved by dragging their handle (the view with id dragdroplistview_view in
 * the row): the row follows the finger, and on release the listener is told the row's old index
 * and the index of the row it was dropped on. The adapter's data is the listener's to reorder.
 */
public class DragdropListView extends OptimizedListView {
	private OnDragListener mDragListener = null;
	private OnDropListener mDropListener = null;

	/**
	 * A picture of the dragged row, or null when the row had no size.
	 */
	private Bitmap mDragBitmap = null;
	private final Paint mDragPaint = new Paint();
	/**
	 * The data index of the dragged row, or -1 when no drag is going on; onTouchEvent and
	 * dispatchDraw test it.
	 */
	private int mDragFrom = -1;
	/**
	 * The last row the finger was over, which is the drop target.
	 */
	private int mDragTo = -1;
	private int mDragY = 0;
	/**
	 * How far below the row's top the finger first touched, so the snapshot keeps that point under
	 * the finger.
	 */
	private int mDragOffset = 0;

	public DragdropListView(Context context) {
		super(context);
		// An alpha of 180 out of 255 makes the floating snapshot partly see-through.
		mDragPaint.setAlpha(180);
	}

	public DragdropListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDragPaint.setAlpha(180);
	}

	public DragdropListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mDragPaint.setAlpha(180);
	}

	public interface OnDragListener {
		/**
		 * The dragged row from fromIndex is now over the row at toIndex.
		 */
		void onDrag(int fromIndex, int toIndex);
	}

	public interface OnDropListener {
		/**
		 * The row from fromIndex was let go over the row at toIndex.
		 */
		void onDrop(int fromIndex, int toIndex);
	}

	public void setOnDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	public void setOnDropListener(OnDropListener listener) {
		mDropListener = listener;
	}

	/**
	 * Index of the data row under y, or -1 over a header, a footer or no row.
	 */
	private int rowAt(int y) {
		// Probing at the middle of the width means only the height decides the row.
		int position = pointToPosition(getWidth() / 2, y);
		// Header rows are subtracted so that indexes count data rows: with one header, list
		// position 3 is index 2.
		int index = position - getHeaderViewsCount();
		if (position == INVALID_POSITION || index < 0 || getAdapter() == null
				|| index >= getAdapter().getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
			return -1;
		}
		return index;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int index = rowAt(y);
			if (index >= 0) {
				// The child index is the list position minus the first visible position.
				View row = getChildAt(index + getHeaderViewsCount() - getFirstVisiblePosition());
				View handle = row.findViewById(R.id.dragdroplistview_view);
				if (handle != null && handle.getVisibility() == View.VISIBLE) {
					Rect rect = new Rect();
					handle.getDrawingRect(rect);
					// getDrawingRect is in the handle's own coordinates; this shifts the rectangle
					// into the list's, where x and y are.
					offsetDescendantRectToMyCoords(handle, rect);
					if (rect.contains(x, y)) {
						startDrag(row, index, y);
						// Taking the gesture here keeps it from the rows, so its later events come
						// to onTouchEvent.
						return true;
					}
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag(View row, int index, int y) {
		mDragFrom = index;
		mDragTo = index;
		mDragY = y;
		mDragOffset = y - row.getTop();
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			// The row is drawn into an offscreen bitmap and stays where it is in the list.
			row.draw(new Canvas(mDragBitmap));
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragFrom < 0) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_MOVE: {
				mDragY = (int) ev.getY();
				int index = rowAt(mDragY);
				// onDrag fires only when the row under the finger changes, and never over a
				// header, a footer or empty space.
				if (index >= 0 && index != mDragTo) {
					mDragTo = index;
					if (mDragListener != null) {
						mDragListener.onDrag(mDragFrom, mDragTo);
					}
				}
				// Near the top or bottom edge the list scrolls on under the dragged row.
				int edge = getHeight() / 6;
				// The edge zone is a sixth of the height, and each move inside it scrolls by half
				// of that: a 600 px list has a 100 px zone and scrolls 50 px.
				if (mDragY < edge) {
					smoothScrollBy(-edge / 2, 50);
				} else if (mDragY > getHeight() - edge) {
					smoothScrollBy(edge / 2, 50);
				}
				invalidate();
				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				// The indexes are read before stopDrag resets them to -1.
				int from = mDragFrom;
				int to = mDragTo;
				stopDrag();
				// A cancel, or a drop on the starting row, reports nothing.
				if (ev.getAction() == MotionEvent.ACTION_UP && from != to && mDropListener != null) {
					mDropListener.onDrop(from, to);
				}
				break;
			}
		}
		return true;
	}

	private void stopDrag() {
		mDragFrom = -1;
		mDragTo = -1;
		if (mDragBitmap != null) {
			// recycle frees the pixels at once; the field is then set to null so dispatchDraw
			// never draws a recycled bitmap.
			mDragBitmap.recycle();
			mDragBitmap = null;
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragFrom >= 0 && mDragBitmap != null) {
			// Drawn after the children so that it floats on top; its top is the finger's y minus
			// the touch offset.
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, mDragPaint);
		}
	}
}
