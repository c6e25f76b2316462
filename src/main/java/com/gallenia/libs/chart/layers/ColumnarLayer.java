/*
 * Draws a window of candle-style columns (open, high, close, low) in this layer's rectangle.
 * prepareBeforeDraw sets the bounds. It then works out how many columns fit, moves the window to
 * the newest values and finds the window's value range. rePrepareWhenDrawing derives pixels per
 * value from that range. pos2X, x2Pos and value2Y turn window slots and values into pixels. Touch
 * either selects a column while pressed, reporting the data index to the action listener, or
 * scrolls the window through the scroll listener. The window start and the selection are state
 * shared by drawing and touch.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.tangram.TangramNode;

import java.util.ArrayList;
import java.util.List;

/**
 * 柱状图：每个数据是一根K线（开、高、收、低），只有一个值的数据画成从基准值起的柱子。
 * 窗口、坐标换算、选中和滚动的规则与LineLayer相同。
 */
public class ColumnarLayer extends ChartLayer {

	/**
	 * 一根柱子的数据。只有一个值时开盘为0、收盘为该值，最高和最低取两者的大小。
	 */
	public static class ColumnarAtom {
		public float mOpen = 0;
		public float mHigh = 0;
		public float mClose = 0;
		public float mLow = 0;
		/**
		 * 附加数据，例如K线的日期
		 */
		public Object mTag = null;

		/**
		 * A value of -5 gives open 0, close -5, high 0 and low -5, so the column runs from 0 down
		 * to -5.
		 */
		public ColumnarAtom(float value) {
			mOpen = 0;
			mClose = value;
			mHigh = Math.max(0, value);
			mLow = Math.min(0, value);
		}

		public ColumnarAtom(float open, float high, float close, float low) {
			mOpen = open;
			mHigh = high;
			mClose = close;
			mLow = low;
		}
	}

	private List<ColumnarAtom> mLstValues = new ArrayList<ColumnarAtom>();
	private float mMinValue = 0f;
	private float mMaxValue = 0f;
	/**
	 * 与LineLayer一样，这两个值代表"未设置"
	 */
	private float mExtMinValue = Float.MIN_VALUE;
	private float mExtMaxValue = Float.MAX_VALUE;
	/**
	 * The window's real data range, kept before the external max and min replace the drawing
	 * range.
	 */
	private float mAvailMinValue = 0f;
	private float mAvailMaxValue = 0f;
	/**
	 * Pixels per value unit, computed on every draw from the drawing range.
	 */
	private float mPosPerValue = 0f;

	/**
	 * 基准值：柱子从它开始画，数据和扩展最大最小值都是相对它的偏移
	 */
	private float mBaseValue = 0f;

	private boolean mIsPressed = false;
	/**
	 * A window-relative slot, not a data index; -1 means nothing is selected.
	 */
	private int mCheckPos = -1;
	private float mCheckWidth = 1f;
	private int mCheckColor = Color.GRAY;

	/**
	 * The window start and finger x when a scroll began; moves are measured from them.
	 */
	private int mLastStartPos = 0;
	private float mLastMoveX = 0f;
	private boolean mIsScrolled = false;

	private String mEmptyString = "正在加载中，请稍后...";
	/**
	 * The loading text is drawn only when this is on and there are no values.
	 */
	private boolean mIsShowEmpty = false;
	private float mEmptyTextSize = 24f;
	private int mEmptyTextColor = Color.GRAY;

	public ColumnarLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		getPaint().setColor(mColor);
		getPaint().setAntiAlias(true);

		mLeft = rect.left;
		mRight = rect.right;
		mTop = rect.top;
		mBottom = rect.bottom;

		calMaxCount();

		// 与LineLayer相同：显示最新的数据
		mStartPos = getValueCount() - mMaxCount;
		// Shows the newest values: 100 values with 60 slots give start 40, and 30 values give -30,
		// clamped to 0.
		if (mStartPos < 0) mStartPos = 0;
		// With no values, this clamp leaves -1; the min/max and drawing loops skip negative
		// indices.
		if (mStartPos > getValueCount() - 1) mStartPos = getValueCount() - 1;

		calMinAndMaxValue();

		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	private void calMaxCount() {
		if (!isFixMaxCount()) {
			// Free mode fits as many columns as the width allows: 300 px with an 8 px column and 2
			// px space gives 30.
			mMaxCount = (int) (getAvailWidth() / getRealSpace());
		} else if (mMaxCount > 0) {
			// Fixed mode keeps the count and derives the space: 300 / 30 - 8 gives 2 px. A count
			// of 0 leaves the space as it is.
			mSpace = getAvailWidth() / mMaxCount - getColumnWidth();
		}
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
		calMaxCount();
		// A flat range gives 0 pixels per value, so every value maps to the bottom line.
		mPosPerValue = mMaxValue != mMinValue ? getAvailHeight() / (mMaxValue - mMinValue) : 0f;
	}

	@Override
	public float[] calMinAndMaxValue() {
		boolean isNull = true;
		int max = getValueCount();
		// Only the visible window counts, so the range changes as it scrolls.
		for (int i = mStartPos; i < mStartPos + mMaxCount; i++) {
			if (i < 0 || i > max - 1) continue;
			ColumnarAtom atom = mLstValues.get(i);
			// Stored values are offsets from the base, so the range is in absolute terms: base 10
			// and high 3 give 13.
			float low = atom.mLow + mBaseValue;
			float high = atom.mHigh + mBaseValue;
			if (isNull) {
				mMinValue = low;
				mMaxValue = high;
				isNull = false;
			} else {
				if (mMinValue > low) mMinValue = low;
				if (mMaxValue < high) mMaxValue = high;
			}
		}

		mAvailMinValue = mMinValue;
		mAvailMaxValue = mMaxValue;

		float[] result = null;
		// With no value in the window, the range keeps its old values and null is returned.
		if (!isNull) {
			// External bounds replace the data range for drawing only. With base 10 and an
			// external max of 5, the top becomes 15.
			if (mExtMaxValue != Float.MAX_VALUE) mMaxValue = mExtMaxValue + mBaseValue;
			if (mExtMinValue != Float.MIN_VALUE) mMinValue = mExtMinValue + mBaseValue;
			result = new float[] { mMinValue, mMaxValue };
		}
		return result;
	}

	private float getRealSpace() {
		return getColumnWidth() + getSpace();
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (isShowEmptyString() && getValueCount() == 0) {
			getPaint().setColor(mEmptyTextColor);
			getPaint().setTextSize(mEmptyTextSize);
			getPaint().setPathEffect(null);
			getPaint().setStyle(Style.FILL);
			Paint.FontMetrics fm = getPaint().getFontMetrics();
			float width = getPaint().measureText(mEmptyString);
			float x = mLeft + mPaddingLeft + (getAvailWidth() - width) / 2;
			// Subtracting half of top plus bottom from the font metrics centres the text
			// vertically on the available area.
			float y = mTop + mPaddingTop + getAvailHeight() / 2 - (fm.bottom + fm.top) / 2;
			canvas.drawText(mEmptyString, x, y, getPaint());
			return;
		}

		drawGrid(canvas);

		getPaint().setPathEffect(null);
		int max = getValueCount();
		// i is the data index and k the slot in the window; k drives the x position.
		for (int i = mStartPos, k = 0; i < mStartPos + mMaxCount && i < max; i++, k++) {
			if (i < 0) continue;
			getPaint().setColor(mColor);
			getPaint().setStrokeWidth(1);
			// The paint is reset before the listener runs, so a listener can recolour single
			// columns without affecting the next.
			if (mDrawingListener != null) mDrawingListener.onDrawing(getPaint(), i);
			drawOneColumnar(i, pos2X(k), canvas, mLstValues.get(i));
		}

		// 选中线
		if (isShowCheck() && mCheckPos > -1 && mCheckPos < mMaxCount && mStartPos + mCheckPos < max) {
			// Drawn only for a slot that holds data and is in the window; cross mode adds a
			// horizontal line at that column's close.
			float x = pos2X(mCheckPos);
			getPaint().setStyle(Style.STROKE);
			getPaint().setStrokeWidth(mCheckWidth);
			getPaint().setColor(mCheckColor);
			canvas.drawLine(x, mTop, x, mBottom, getPaint());
			if ("cross".equals(mCheckMode)) {
				float y = value2Y(mLstValues.get(mStartPos + mCheckPos).mClose + mBaseValue);
				canvas.drawLine(mLeft, y, mRight, y, getPaint());
			}
		}
	}

	/**
	 * 绘制一根柱子：影线从最低到最高，实体从开盘到收盘。
	 *
	 * @param pos    数据索引
	 * @param xpos   柱子中心的X坐标
	 * @param canvas 画布
	 * @param value  数据
	 */
	protected void drawOneColumnar(int pos, float xpos, Canvas canvas, ColumnarAtom value) {
		float half = getColumnWidth() / 2;
		float yOpen = value2Y(value.mOpen + mBaseValue);
		float yClose = value2Y(value.mClose + mBaseValue);
		float top = Math.min(yOpen, yClose);
		float bottom = Math.max(yOpen, yClose);
		// A column whose open equals its close still gets a 1 px body.
		if (bottom - top < 1) {
			bottom = top + 1;
		}

		getPaint().setStyle(Style.STROKE);
		float yHigh = value2Y(value.mHigh + mBaseValue);
		float yLow = value2Y(value.mLow + mBaseValue);
		// Shadows are drawn only where high or low reach beyond the body.
		if (yHigh < top) canvas.drawLine(xpos, yHigh, xpos, top, getPaint());
		if (yLow > bottom) canvas.drawLine(xpos, bottom, xpos, yLow, getPaint());

		getPaint().setStyle(Style.FILL);
		canvas.drawRect(xpos - half, top, xpos + half, bottom, getPaint());
	}

	/**
	 * Centre of slot pos: with left and padding 0, width 8 and space 2, slot 3 is at 4 + 30 = 34.
	 */
	protected float pos2X(int pos) {
		return mLeft + getColumnWidth() / 2 + mPaddingLeft + (getColumnWidth() + mSpace) * pos;
	}

	/**
	 * Inverse of pos2X, rounded: x 38 gives (38 - 4) / 10 = 3.4, so slot 3.
	 */
	protected int x2Pos(float x) {
		// 点在两根柱子之间时取离它最近的一根
		return Math.round((x - mLeft - getColumnWidth() / 2 - mPaddingLeft) / (getColumnWidth() + mSpace));
	}

	/**
	 * Larger values sit higher: bottom 200, min 10 and 2 px per unit put 20 at y 180, less the
	 * bottom padding.
	 */
	protected float value2Y(float val) {
		return mBottom - mPosPerValue * (val - mMinValue) - mPaddingBottom;
	}

	public void addValue(ColumnarAtom atom) {
		mLstValues.add(atom);
	}

	public ColumnarAtom getValue(int i) {
		return mLstValues.get(i);
	}

	public List<ColumnarAtom> getValues() {
		return mLstValues;
	}

	public int getValueCount() {
		return mLstValues.size();
	}

	/**
	 * 返回最后一个数据，没有数据时返回null
	 */
	public ColumnarAtom getLastValue() {
		return getValueCount() > 0 ? mLstValues.get(getValueCount() - 1) : null;
	}

	public void setMaxCount(int maxCount) {
		mMaxCount = maxCount;
		// Moves the window to show the newest values, like prepareBeforeDraw.
		mStartPos = mLstValues.size() > mMaxCount ? mLstValues.size() - mMaxCount : 0;
	}

	public int getMaxCount() {
		return mMaxCount;
	}

	public float getMaxValue() {
		return mMaxValue;
	}

	@Override
	public void setMaxValue(float maxValue) {
		// Holds only until the next calMinAndMaxValue, which prepareBeforeDraw runs and which
		// overwrites it.
		mMaxValue = maxValue;
	}

	public float getMinValue() {
		return mMinValue;
	}

	@Override
	public void setMinValue(float minValue) {
		mMinValue = minValue;
	}

	public float getAvailMaxValue() {
		return mAvailMaxValue;
	}

	public float getAvailMinValue() {
		return mAvailMinValue;
	}

	@Override
	public void setExtMaxValue(float maxValue) {
		// Kept as an offset from the base value; it is applied in calMinAndMaxValue.
		mExtMaxValue = maxValue;
	}

	@Override
	public void setExtMinValue(float minValue) {
		mExtMinValue = minValue;
	}

	public void setBaseValue(float baseValue) {
		mBaseValue = baseValue;
	}

	public void setEmptyTextSize(float size) {
		mEmptyTextSize = size;
	}

	public void showEmptyString(boolean isShow) {
		mIsShowEmpty = isShow;
	}

	public boolean isShowEmptyString() {
		return mIsShowEmpty;
	}

	public void clear() {
		mLstValues.clear();
		mMinValue = 0;
		mMaxValue = 0;
		mExtMinValue = Float.MIN_VALUE;
		// Also puts the external bounds back to their unset markers.
		mExtMaxValue = Float.MAX_VALUE;
	}

	@Override
	public void setCheckPos(int checkPos) {
		mCheckPos = checkPos;
	}

	public int getCheckPos() {
		return mCheckPos;
	}

	/**
	 * 窗口内选中的位置，限制在窗口和数据之内
	 */
	private int checkPosAt(float x) {
		int pos = x2Pos(x);
		// The last slot with data: 30 slots, 100 values and start 80 give min(30, 20) - 1 = 19.
		int last = Math.min(mMaxCount, getValueCount() - mStartPos) - 1;
		if (pos > last) pos = last;
		if (pos < 0) pos = 0;
		return pos;
	}

	@Override
	public boolean onActionPress(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		// Presses outside the layer's rectangle or on an empty chart are left to other layers.
		if (x < mLeft || x > mRight || y < mTop || y > mBottom) return false;
		if (getValueCount() == 0) return false;

		// The press is marked even without a listener, which makes onActionUp skip the scroll end.
		mIsPressed = true;
		if (mActionListener != null) {
			mCheckPos = checkPosAt(x);
			mActionListener.onActionDown(this, mStartPos + mCheckPos);
			return true;
		}
		return false;
	}

	@Override
	public void onActionMove(MotionEvent event) {
		// Only real move events are handled.
		if (event.getAction() != MotionEvent.ACTION_MOVE) return;
		if (mActionListener != null && mIsPressed) {
			mCheckPos = checkPosAt(event.getX());
			mActionListener.onActionMove(this, mStartPos + mCheckPos);
		} else if (mScrollListener != null && mIsScrolled) {
			// Dragging left moves to later data: with 10 px per column, going from x 300 to x 250
			// advances 5 columns.
			int offset = (int) ((mLastMoveX - event.getX()) / getRealSpace());
			mStartPos = mLastStartPos + offset;
			// Stops at the newest window. With fewer values than slots, the result is negative and
			// the next line raises it to 0.
			if (mStartPos > getValueCount() - mMaxCount) mStartPos = getValueCount() - mMaxCount;
			if (mStartPos < 0) mStartPos = 0;
			mScrollListener.onScrolling(mStartPos);
		}
	}

	@Override
	public void onActionUp(MotionEvent event) {
		boolean wasPressed = mIsPressed;
		mIsPressed = false;
		mIsScrolled = false;
		// Ending a press clears the selection; otherwise the scroll ends and its start position is
		// kept.
		if (mActionListener != null && wasPressed) {
			mCheckPos = -1;
			mActionListener.onActionUp(this);
		} else if (mScrollListener != null) {
			mLastStartPos = mStartPos;
			mScrollListener.onScrollFinished();
		}
	}

	@Override
	public boolean onActionDown(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		if (x < mLeft || x > mRight || y < mTop || y > mBottom) return false;

		// Set even without a scroll listener, but moves scroll only when one is set.
		mIsScrolled = true;
		if (mScrollListener != null) {
			mLastMoveX = x;
			mLastStartPos = mStartPos;
			mScrollListener.onScrollStarted(mStartPos);
		}
		// Every press inside the rectangle is claimed.
		return true;
	}

	@Override
	public void onApplyStyle(TangramNode style) {
		super.onApplyStyle(style);
		if (style != null) {
			mColor = style.getColorAttribute(getContext(), "color", mColor);
			mSpace = style.getDimension2(getContext(), "space", mSpace);
			mMaxCount = style.getIntAttribute("maxCount", mMaxCount);
			mIsFixMaxCount = style.getBooleanAttribute("fixMaxCount", mIsFixMaxCount);
			mCheckMode = style.getAttribute("checkMode", mCheckMode);
			mCheckColor = style.getColorAttribute(getContext(), "checkColor", mCheckColor);
			mCheckWidth = style.getDimension2(getContext(), "checkWidth", mCheckWidth);
			mColumnWidth = style.getDimension2(getContext(), "columnWidth", mColumnWidth);
			mMinColumnWidth = style.getDimension2(getContext(), "minColumnWidth", mMinColumnWidth);
			mMaxColumnWidth = style.getDimension2(getContext(), "maxColumnWidth", mMaxColumnWidth);
			String data = style.getAttribute("data", null);
			if (data != null) {
				// 逗号分隔的数值，每个是一根单值柱子
				String[] values = data.split(",");
				for (int i = 0; i < values.length; i++) {
					// Each comma-separated entry is appended as a single-value column. A
					// non-numeric entry throws NumberFormatException out of this method.
					addValue(new ColumnarAtom(Float.parseFloat(values[i].trim())));
				}
			}
		}
	}
}
