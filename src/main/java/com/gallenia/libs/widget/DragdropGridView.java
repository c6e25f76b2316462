/*
 * Reorders a grid's items by long press and release. The long-press listener starts a drag by
 * recording the cell and dimming it. While that drag lasts, onTouchEvent keeps every touch from
 * the grid, and on release it restores all cells and, if the finger rests on another cell, moves
 * the data item and refreshes. Nothing follows the finger during the move.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import com.gallenia.libs.tangram.adapter.CommonAdapter;

import java.util.List;
import java.util.Map;

/**
 * Grid whose cells are moved by a long press and a drag: on release over another cell the dragged
 * cell's data item is moved there in the adapter's data, and the grid is redrawn.
 */
public class DragdropGridView extends OptimizedGridView {
	/**
	 * The position of the long-pressed cell while a drag is going on, or INVALID_POSITION
	 * otherwise.
	 */
	private int mDragFrom = INVALID_POSITION;

	public DragdropGridView(Context context) {
		super(context);
		init();
	}

	public DragdropGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public DragdropGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				mDragFrom = position;
				// The dimmed cell marks the drag; every visible child is set back to full opacity
				// on release.
				view.setAlpha(0.5f);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no drag going on, touches go to the grid as usual, so scrolling and clicks still
		// work.
		if (mDragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			int to = pointToPosition((int) ev.getX(), (int) ev.getY());
			int from = mDragFrom;
			mDragFrom = INVALID_POSITION;
			for (int i = 0; i < getChildCount(); i++) {
				getChildAt(i).setAlpha(1f);
			}
			// A cancel only ends the drag, as does a release outside any cell or on the starting
			// cell.
			if (action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from) {
				moveItem(from, to);
			}
		}
		return true;
	}

	private void moveItem(int from, int to) {
		ListAdapter adapter = getAdapter();
		// Only a CommonAdapter's data list is reordered; with any other adapter the drop changes
		// nothing.
		if (adapter instanceof CommonAdapter) {
			List<Map<String, Object>> data = ((CommonAdapter) adapter).getData();
			// Remove-then-add shifts the items in between: moving 1 to 3 in [a, b, c, d] gives [a,
			// c, d, b].
			data.add(to, data.remove(from));
			((BaseAdapter) adapter).notifyDataSetChanged();
		}
	}
}
