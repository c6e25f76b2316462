/*
 * Draws its own letter index over the list and handles touches on it. Sections come from a
 * SectionIndexer adapter, found even inside the header wrapper. dispatchDraw spreads the section
 * labels evenly down a strip at the right edge and, during an index touch, draws the current label
 * large in the middle. A down touch on the strip is intercepted, and from then until release each
 * touch's height picks a section and jumps the list there. ContentAdapter makes its sections from
 * a data key.
 */
package com.gallenia.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;

import com.gallenia.libs.tangram.adapter.CommonAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * List with an index bar down its right edge: one letter per section of the adapter, and touching
 * a letter jumps to the section's first row while the letter shows large in the middle.
 */
public class IndexableListView extends OptimizedListView {
	/**
	 * False by default; the bar appears only after setFastScrollEnabled(true).
	 */
	private boolean mIndexEnabled;
	private final Paint mIndexPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mPreviewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * The width of the touchable strip at the right edge, 20 dp.
	 */
	private float mIndexWidth = 0;
	/**
	 * The section under the finger during an index touch, or -1.
	 */
	private int mCurrentSection = -1;
	/**
	 * True from a down touch on the strip until that touch ends.
	 */
	private boolean mIndexing = false;

	public IndexableListView(Context context) {
		super(context);
		init();
	}

	public IndexableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		mIndexWidth = 20 * density;
		mIndexPaint.setColor(Color.GRAY);
		mIndexPaint.setTextSize(12 * density);
		mIndexPaint.setTextAlign(Paint.Align.CENTER);
		mPreviewPaint.setColor(Color.BLACK);
		mPreviewPaint.setTextSize(48 * density);
		mPreviewPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Shows or hides the index bar.
	 */
	@Override
	public void setFastScrollEnabled(boolean enabled) {
		// super is not called, so the platform's own fast scroller is never turned on here; the
		// flag drives only this view's bar.
		mIndexEnabled = enabled;
		invalidate();
	}

	public void setPreviewTextColor(int color) {
		mPreviewPaint.setColor(color);
	}

	private SectionIndexer getIndexer() {
		ListAdapter adapter = getAdapter();
		// When the list has headers or footers, getAdapter returns a wrapper, and the adapter set
		// by the caller is inside it.
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof SectionIndexer ? (SectionIndexer) adapter : null;
	}

	private Object[] getSectionsOrNull() {
		SectionIndexer indexer = getIndexer();
		Object[] sections = indexer != null ? indexer.getSections() : null;
		// An empty array counts as no sections, so the division by the section count below never
		// divides by zero.
		return sections != null && sections.length > 0 ? sections : null;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		Object[] sections = getSectionsOrNull();
		if (!mIndexEnabled || sections == null) {
			return;
		}
		// Each label gets an equal slice of the full height: 26 sections on a 520 px list give 20
		// px cells.
		float cell = (float) getHeight() / sections.length;
		float x = getWidth() - mIndexWidth / 2;
		for (int i = 0; i < sections.length; i++) {
			// The baseline is half a text size below each cell's centre, which puts the label
			// roughly in the middle of its cell.
			canvas.drawText(String.valueOf(sections[i]), x, cell * i + (cell + mIndexPaint.getTextSize()) / 2,
					mIndexPaint);
		}
		if (mIndexing && mCurrentSection >= 0 && mCurrentSection < sections.length) {
			canvas.drawText(String.valueOf(sections[mCurrentSection]), getWidth() / 2f,
					getHeight() / 2f + mPreviewPaint.getTextSize() / 3, mPreviewPaint);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Taking the down touch on the strip keeps the rows from getting it, so the whole gesture
		// goes to onTouchEvent.
		if (mIndexEnabled && getSectionsOrNull() != null && ev.getAction() == MotionEvent.ACTION_DOWN
				&& ev.getX() >= getWidth() - mIndexWidth) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		Object[] sections = getSectionsOrNull();
		if (mIndexEnabled && sections != null
				&& (mIndexing || (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= getWidth() - mIndexWidth))) {
			int action = ev.getAction();
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				mIndexing = false;
				mCurrentSection = -1;
			} else {
				mIndexing = true;
				// The height maps to a section in proportion: y = 250 on a 520 px list with 26
				// sections gives 12. The clamp covers touches above or below the list, and
				// Math.max guards against a height of 0.
				int section = (int) (ev.getY() * sections.length / Math.max(getHeight(), 1));
				section = Math.max(0, Math.min(sections.length - 1, section));
				if (section != mCurrentSection) {
					mCurrentSection = section;
					// The list jumps only when the section changes; the header count is added
					// because the indexer counts data rows.
					setSelection(getIndexer().getPositionForSection(section) + getHeaderViewsCount());
				}
			}
			invalidate();
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * CommonAdapter whose sections are the rows' "key_index" values, in the order they first come.
	 */
	public static class ContentAdapter extends CommonAdapter implements SectionIndexer {
		public static final String KEY_INDEX = "key_index";

		public ContentAdapter(Context context, List<Map<String, Object>> data, List<Integer> viewItems) {
			super(context, data, viewItems);
		}

		private String keyAt(int position) {
			Object key = getData().get(position).get(KEY_INDEX);
			return key == null ? null : String.valueOf(key);
		}

		@Override
		public Object[] getSections() {
			// The sections are rebuilt on every call by scanning all rows, and null keys are
			// skipped: keys B, A, B give [B, A].
			List<String> sections = new ArrayList<String>();
			for (int i = 0; i < getCount(); i++) {
				String key = keyAt(i);
				if (key != null && !sections.contains(key)) {
					sections.add(key);
				}
			}
			return sections.toArray();
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			Object[] sections = getSections();
			if (sectionIndex < 0 || sectionIndex >= sections.length) {
				// An out-of-range section maps to the first row.
				return 0;
			}
			for (int i = 0; i < getCount(); i++) {
				if (sections[sectionIndex].equals(keyAt(i))) {
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			Object[] sections = getSections();
			String key = position >= 0 && position < getCount() ? keyAt(position) : null;
			for (int i = 0; i < sections.length; i++) {
				if (sections[i].equals(key)) {
					return i;
				}
			}
			// A row with a null or unknown key, or a position out of range, maps to section 0.
			return 0;
		}
	}
}
