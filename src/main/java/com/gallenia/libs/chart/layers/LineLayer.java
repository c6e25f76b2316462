/*
 * A line-chart layer that keeps a list of float values, lays out a window of mMaxCount consecutive
 * values across its width and joins each pair of neighbours with a segment. prepareBeforeDraw
 * copies the bounds, derives either the column count or the spacing, moves the window to the
 * newest values and computes the value range. rePrepareWhenDrawing turns that range into a
 * pixels-per-unit scale, which value2Y uses while doDraw runs. The touch handlers share mStartPos,
 * mCheckPos and the pressed and scrolled flags. A press with an action listener selects a value,
 * while a down followed by moves with a scroll listener shifts the window.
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
 * 数据折线图。
 */
public class LineLayer extends ChartLayer {

	/**
	 * Indices here are absolute, while drawing slots and mCheckPos count from mStartPos.
	 */
	private List<Float> mLstValues = new ArrayList<Float>();
	/**
	 * mMinValue and mMaxValue are the range that value2Y maps onto the height. calMinAndMaxValue,
	 * setMinValue and setMaxValue all overwrite them.
	 */
	private float mMinValue = 0f;
	private float mMaxValue = 0f;
	/**
	 * Float.MIN_VALUE and Float.MAX_VALUE act as "not set" markers, so an explicit value equal to
	 * a marker behaves as unset.
	 */
	private float mExtMinValue = Float.MIN_VALUE;
	private float mExtMaxValue = Float.MAX_VALUE;
	/**
	 * Pixels per value unit, set in rePrepareWhenDrawing from the current range.
	 */
	private float mPosPerValue = 0f;
	
	/**
	 * The range of values actually in the window before any ext override, kept for
	 * getAvailMinValue and getAvailMaxValue.
	 */
	private float mAvailMinValue = 0f;
	private float mAvailMaxValue = 0f;
	private boolean mIsPressed = false;
	/**
	 * A slot relative to mStartPos, where -1 means nothing is selected.
	 */
	private int mCheckPos = -1;
	
	private float mLineWidth  = 2f;
	private float mCheckWidth = 1f;
	private int mCheckColor = Color.GRAY;
	
	/**
	 * The default Integer.MIN_VALUE, widened to float, lets practically every value through.
	 * Values below the floor, or equal to it when the floor is excluded, are left out of both the
	 * range and the drawing.
	 */
	private float mFloorValue = Integer.MIN_VALUE;
	private boolean mIsIncludeFloor = true; // 是否包含底线
	
	private float mCeilingValue = Integer.MAX_VALUE;
	private boolean mIsIncludeCeiling = true; // 是否包含顶线
	
	/**
	 * 用于记录滚动相关的数据
	 */
	private int mLastStartPos = 0;
	/**
	 * The x position and window start recorded at touch-down. A move measures its offset from
	 * these.
	 */
	private float mLastMoveX = 0f;
	private int mMoveOffset = 0;
	private boolean mIsScrolled = false;
	
	// 数据为空时的提示信息
	private String mEmptyString = "正在加载中，请稍后...";
	/**
	 * The hint is drawn only when this flag is true and the list is empty.
	 */
	private boolean mIsShowEmpty = false;
	private float mEmptyTextSize = 24f;
	private int mEmptyTextColor = Color.GRAY;
	
	public LineLayer(Context context) {
		super(context);
	}
	
	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		this.getPaint().setColor(this.mColor);
		this.getPaint().setStrokeWidth(mLineWidth);
		this.getPaint().setAntiAlias(true);
		
		// The bounds are cached because pos2X, value2Y and the touch bounds checks all read them.
		this.mLeft   = rect.left;
		this.mRight  = rect.right;
		this.mTop    = rect.top;
		this.mBottom = rect.bottom;

		// 如果是不限制最大项数的情况下，需要计算一个控件最多可以占用的Column数（在减去左右的Padding后）
		if(!this.isFixMaxCount()) {
			// With a free count, as many slots fit as the width allows. For example, an available
			// width of 300 with column 10 plus space 5 gives 20 slots.
			this.mMaxCount = (int) (this.getAvailWidth() / this.getRealSpace());
		} else {
			// With a fixed count, the spacing is derived so the columns fill the width. For
			// example, 300 / 20 - 10 gives a space of 5.
			this.mSpace = this.getAvailWidth() / this.getMaxCount() - this.getColumnWidth();
		}
		
		// The window shows the newest values: 50 values with 20 slots start at 30, and fewer
		// values than slots start at 0.
		this.mStartPos = this.getValueCount() - this.mMaxCount; if(this.mStartPos < 0) this.mStartPos = 0;
		// With an empty list this clamps the start to -1, which the drawing loops skip through
		// their i < 0 checks.
		if(this.mStartPos > this.getValueCount() - 1) this.mStartPos = this.getValueCount() - 1;
		
		// 计算最大最小值
		this.calMinAndMaxValue();
		
		return new RectF(this.mLeft, this.mTop, this.mRight, this.mBottom);
	}
	
	/**
	 * 用于返回当前控件是否已经被长按状态。
	 * @return	返回是否被长按状态
	 */
	public boolean isLongPressed() {
		return this.mIsPressed;
	}
	
	/**
	 * 返回当前是否被滚动了。
	 * @return	是否已经被Scroll了
	 */
	public boolean isScrolled() {
		return this.mIsScrolled;
	}
	
	@Override
	public float[] calMinAndMaxValue() {
		// isNull stays true until some value in the window passes the floor.
		boolean isNull = true;

		int max = this.getValueCount();
		if(this.mIsIncludeFloor) {// 包含底线
			// Slots past the end of the data, or at negative indices, are skipped, so a partly
			// filled window only measures real values.
			for(int i=this.mStartPos; i<this.mStartPos + this.mMaxCount; i++) {
				if(i <= max - 1 && max != 0 && i >= 0) {
					float v = this.getValue(i);
					// With an inclusive floor, a value equal to the floor still counts toward the
					// range.
					if(v < this.mFloorValue) continue; // 小于底线的忽略掉
					if(isNull) {
						this.mMinValue = v;
						this.mMaxValue = v;
						isNull = false; // 已找到第一个有效值
					} else {
						// 更新最小最大值
						if(this.mMinValue > v) this.mMinValue = v;
						if(this.mMaxValue < v) this.mMaxValue = v;
					}
				}
			}
		} else {
			for(int i=this.mStartPos; i<this.mStartPos + this.mMaxCount; i++) {
				if(i <= max-1 && max!=0 && i >= 0) {
					float v = mLstValues.get(i);
					// With an exclusive floor, a value equal to the floor is skipped as well.
					if(v <= this.mFloorValue) continue; // 不大于底线的忽略掉
					if(isNull) {
						this.mMinValue = v;
						this.mMaxValue = v;
						isNull = false; // 已找到第一个有效值
					} else {
						// 更新最小最大值
						if(this.mMinValue > v) this.mMinValue = v;
						if(this.mMaxValue < v) this.mMaxValue = v;
					}
				}
			}
		}
		
		// 记忆当前实际可以显示的最大和最小值，用于外部计算用
		mAvailMinValue = this.mMinValue;
		// The range is recorded before the ext overrides, so callers see the data's own span even
		// when the axis is stretched. If no value qualified, this span is simply the previous
		// range.
		mAvailMaxValue = this.mMaxValue;

		float[] result = null;
		// The result is null when no value qualified, and mMinValue and mMaxValue then keep their
		// earlier values.
		if(!isNull) {
			// An ext bound replaces the computed one only when it differs from its "not set"
			// marker.
			if(this.mExtMaxValue != Float.MAX_VALUE) this.mMaxValue = this.mExtMaxValue;
			if(this.mExtMinValue != Float.MIN_VALUE) this.mMinValue = this.mExtMinValue;
			result = new float[] {this.mMinValue, this.mMaxValue};
		}

		return result;
	}
	
	// 代表每一个数据之间的真正的LineSpace（包括一个宽度和一个间隔的距离）
	private float getRealSpace() {
		return this.getColumnWidth() + this.getSpace();
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		if(this.isShowEmptyString() && this.getValueCount() == 0) {
		    Paint.FontMetrics fm = this.getPaint().getFontMetrics();
		    
		    float startX = this.mLeft + mPaddingLeft;
		    // This first finds the vertical centre of the padded area. The next line shifts it by
		    // half of the font's top plus bottom, so the text's middle lands on that centre, then
		    // adds the top padding.
		    float startY = this.mTop + (this.mBottom - this.mTop - this.mPaddingTop - this.mPaddingBottom)/2;
		    startY = startY - (fm.bottom + fm.top)/2 + this.mPaddingTop;
		    
			this.getPaint().setColor(this.mEmptyTextColor);
			this.getPaint().setTextSize(this.mEmptyTextSize);
			this.getPaint().setAntiAlias(true);
			this.getPaint().setPathEffect(null);
			this.getPaint().setStyle(Style.FILL);

			float width = this.getPaint().measureText(this.mEmptyString);
			// Starting from the left padding, the text is moved back by half its width and forward
			// by half the content width, which centres it horizontally.
			startX -= width / 2;
			startX += (mRight - mLeft - mPaddingLeft - mPaddingRight) / 2; 
			canvas.drawText(this.mEmptyString, startX, startY, this.getPaint());
		} else {
			// Grid lines are drawn before the series so that the line sits on top of them.
			this.drawGrid(canvas); // 画分割线
			
			int max = this.getValueCount();
			this.getPaint().setStyle(Style.FILL);
			this.getPaint().setPathEffect(null);
	
			if(this.mIsIncludeFloor) {// 包含底线
				// 绘制点和线
				for(int i=mStartPos, k=0; i<mStartPos+mMaxCount; i++) {
					if(i < 0) continue;
					
					// A segment needs i + 1 inside both the window and the data. For example, 5
					// values in a 20-slot window draw segments 0-1 through 3-4 and stop at i = 4.
					if(i>=mStartPos+mMaxCount-1 || i>=max-1) break; // 如果第一个点到了倒数第二个位置，就直接返回了，不需要再画了
					
					this.getPaint().setStrokeWidth(mLineWidth);
					this.getPaint().setColor(this.mColor);
					// Width and colour are reset before each call, so a listener's per-segment
					// changes never carry over to the next segment.
					if(this.mDrawingListener != null) this.mDrawingListener.onDrawing(this.getPaint(), i);
					
					float x = this.pos2X(k);
					if(i >= 0) {
						float lastVal  = this.getValue(i);
						float nextVal  = this.getValue(i + 1);
						
						// 实际值的高度越高，position值就越低（因为原点是在最上面），所以这里要用bottom-高度才是position
						if(lastVal >= this.mFloorValue && nextVal >= this.mFloorValue) {
							float y1 = this.value2Y(lastVal);
							float y2 = this.value2Y(nextVal);
							this.drawOneLine(i, x, y1, x + this.getRealSpace(), y2, canvas, lastVal, nextVal);
						}
					}
					// k advances even for skipped segments, so later points keep their horizontal
					// positions.
					k++;
				}
			} else {
				for(int i=mStartPos, k=0; i<mStartPos+mMaxCount; i++) {
					if(i < 0) continue;
					
					if(i>=mStartPos+mMaxCount-1 || i>=max-1) break; // 如果第一个点到了倒数第二个位置，就直接返回了，不需要再画了
					
					this.getPaint().setStrokeWidth(mLineWidth);
					this.getPaint().setColor(this.mColor);
					if(this.mDrawingListener != null) this.mDrawingListener.onDrawing(this.getPaint(), i);
					
					float x = this.pos2X(k);
					if(i >= 0) {
						float lastVal  = this.getValue(i) ;
						float nextVal  = this.getValue(i + 1);

						// 实际值的高度越高，position值就越低（因为原点是在最上面），所以这里要用bottom-高度才是position
						if(lastVal > this.mFloorValue && nextVal > this.mFloorValue) {
							float y1 = this.value2Y(lastVal);
							float y2 = this.value2Y(nextVal);
							this.drawOneLine(i, x, y1, x + this.getRealSpace(), y2, canvas, lastVal, nextVal);
						}
					}
					k++;
				}
			}
			
			// 画长按时的选择区域线
			if(this.isShowCheck() && this.mCheckPos > -1 && this.mCheckPos < this.mMaxCount && (this.mStartPos + this.mCheckPos < this.getValueCount())) {
				float x = this.pos2X(this.mCheckPos);
				this.getPaint().setStrokeWidth(this.mCheckWidth);
				this.getPaint().setColor(this.mCheckColor);
				canvas.drawLine(x, mTop, x, mBottom, this.getPaint());
				
				// In "cross" mode a horizontal line is added at the selected value's height, using
				// the same floor rule as the series.
				if(this.mCheckMode.equals("cross")) {
					float val = this.mLstValues.get(this.mStartPos + this.mCheckPos);
					if(this.mIsIncludeFloor) {// 包含底线
						if(val >= mFloorValue) {
							float y = this.value2Y(val);
							canvas.drawLine(mLeft, y, mRight, y, this.getPaint());
						}
					} else {
						if(val > mFloorValue) {
							float y = this.value2Y(val);
							canvas.drawLine(mLeft, y, mRight, y, this.getPaint());
						}
					}
				}
			}
		}
	}
	
	/**
	 * 绘制一条线条。子类可以重写此方法增加渐变或者更多的效果。
	 * 
	 * @param pos			当前是第几条，0~N-1
	 * @param lastX			上一个座标点的X坐标
	 * @param lastY			上一个座标点的Y坐标
	 * @param x				当前要绘制这条线的X坐标
	 * @param y				当前要绘制这条线的Y坐标
	 * @param canvas		要绘制的Canvas
	 * @param lastVal		上一个值
	 * @param nextVal		当前值
	 */
	protected void drawOneLine(int pos, float lastX, float lastY, float x, float y, Canvas canvas, float lastVal, float nextVal) {
		// The default draws a straight segment. Overrides also receive the absolute index of the
		// left point and both raw values.
		canvas.drawLine(lastX, lastY, x, y, this.getPaint());
	}
	
	/**
	 * 设置折线图的线条颜色。
	 * @param lineColor		线条颜色。
	 */
	public void setLineColor(int lineColor) {
		this.mColor = lineColor;
	}
	
	/**
	 * 设置折线图的线条宽度。
	 * @param lineWidth		线条宽度。
	 */
	public void setLineWidth(int lineWidth) {
		this.mLineWidth = lineWidth;
	}
	
	/**
	 * 设置按压时选中的线条宽度。
	 * @param lineWidth		线条宽度。
	 */
	public void setCheckWidth(int lineWidth) {
		this.mCheckWidth = lineWidth;
	}
	
	/**
	 * 设置线条图的最低可显示分值。比此分值低的不显示。
	 * @param floor			底线值,Integer.MIN_VALUE 代表不限制
	 * @param isInclude		是否包含此线，false代表不包含该值，比它大的才绘制，但是在计算最小最大值即背景区域等分时不参与计算，若真是该值则不绘制
	 */
	public void setFloorValue(float floor, boolean isInclude) {
		this.mFloorValue		= floor;
		this.mIsIncludeFloor 	= isInclude;
	}

	/**
	 * 设置线条图的顶线值。
	 * @param ceiling		顶线值
	 * @param isInclude		是否包含该值
	 */
	public void setCeilingValue(float ceiling, boolean isInclude) {
		this.mCeilingValue		= ceiling;
		this.mIsIncludeCeiling 	= isInclude;
	}
	
	/**
	 * 设置当前选中数据边线的颜色。
	 * @param checkColor		选中边线的颜色
	 */
	public void setCheckColor(int checkColor) {
		this.mCheckColor = checkColor;
	}
	
	// 根据索引值计算出几个柱状实际所处的位置
	@SuppressWarnings("static-access")
	protected float pos2X(int pos) {
		// This returns the centre of a slot. For example, left 0, padding 10, column 10, space 5
		// and pos 2 give 0 + 5 + 10 + 30 = 45.
		return this.mLeft + this.getColumnWidth() / 2 + this.mPaddingLeft + (this.getColumnWidth() + this.mSpace) * pos;
	}
	
	// 根据当前X座标计算出它所在的索引值
	@SuppressWarnings("static-access")
	protected int x2Pos(float x) {
		// The inverse of pos2X, truncated toward zero. For example, x = 50 gives (50 - 5 - 10) /
		// 15 = 2.33, which becomes 2.
		return (int) ((x - this.mLeft - this.getColumnWidth() / 2 - this.mPaddingLeft)  / (this.getColumnWidth() + this.mSpace));
	}
	
	/**
	 * 把当前实际值转换为所在View的Y座标。
	 * 因为View座标系是左上角为原点，所以这里返回的是一个View座标系下的Y值。
	 * 
	 * @param val		实际值
	 * @return			返回Y座标
	 */
	protected float value2Y(float val) {
		// For example, with bottom 220, padding 10, min 10 and a scale of 4, a value of 35 maps to
		// 220 - 100 - 10 = 110.
		return mBottom - mPosPerValue * (val - mMinValue) - this.mPaddingBottom;
	}
	
	/**
	 * 在绘制之前，根据“isFixMaxCount”的设置，决定如何设置“mMaxCount”属性的值。
	 * @param rect		绘制区域
	 */
	@Override
	public void rePrepareWhenDrawing(RectF rect) {
		// 如果是不限制最大项数的情况下，需要计算一个控件最多可以占用的Column数（在减去左右的Padding后）
		if(!this.isFixMaxCount()) {
			// This repeats the count and spacing rule from prepareBeforeDraw, so the layout
			// follows any size or style change made since then.
			this.mMaxCount = (int) (this.getAvailWidth() / this.getRealSpace());
		} else {
			this.mSpace = this.getAvailWidth() / this.getMaxCount() - this.getColumnWidth();
		}
		
		// Pixels per unit of value, recomputed on each draw from the current min and max. For
		// example, a height of 200 and a range of 10 to 60 gives 4 px per unit. When max equals
		// min, the scale is 0, so every value lands on the bottom line.
		this.mPosPerValue = mMaxValue != mMinValue ? this.getAvailHeight() / (mMaxValue - mMinValue) : 0f;
	}
	
	/**
	 * 为某个位置设置相应的值。
	 * 
	 * @param pos		0~
	 * @param val		值
	 */
	public void setValue(int pos, float val) {
		// An in-range pos replaces a value, pos equal to size appends one, and any other pos is
		// ignored.
		if(pos >= 0 && pos <= this.mLstValues.size()-1) { // 大于0和小于size-1时，是修改实际数值
			this.mLstValues.set(pos, val);
		} else if(pos == this.mLstValues.size()) { // 等于size的可以是添加实际数值
			this.addValue(val);
		}
	}

	/**
	 * 添加一个值
	 * @param val	值
	 */
	public void addValue(float val) {
		this.mLstValues.add(val);
	}
	
	public float getValue(int i) {
		return this.mLstValues.get(i);
	}
	
	/**
	 * 设置最大项数。
	 */
	public void setMaxCount(int maxCount) {
		// Changing the count also moves the window to the newest values, so 50 values with a count
		// of 20 start at 30.
		this.mMaxCount = maxCount;
		if(this.mLstValues.size() > this.mMaxCount) {
			mStartPos = this.mLstValues.size() - this.mMaxCount;
		} else {
			mStartPos = 0;
		}
	}
	
	/**
	 * 返回最大项数。
	 */
	public int getMaxCount() {
		return this.mMaxCount;
	}

	/**
	 * 返回总的数据项数。
	 * @return	返回总的数据项数。
	 */
	public int getValueCount() {
		return this.mLstValues.size();
	}
	
	/**
	 * 返回最后一个数据
	 * @return	返回最后一个数据
	 */
	public float getLastValue() {
		// An empty list returns 0, which is indistinguishable from a stored 0.
		return this.getValueCount() > 0 ? this.getValue(this.getValueCount() - 1) : 0.0f;
	}
	
	/**
	 * 返回当前最大分值。
	 */
	public float getMaxValue() {
		return this.mMaxValue;
	}
	
	/**
	 * 强行设置最大分值，一般用于给几组数据共同设置一个最大最小值的情况。
	 */
	@Override
	public void setMaxValue(float maxValue) {
		// The next calMinAndMaxValue that finds a value replaces this, so a lasting shared range
		// needs setExtMaxValue.
		this.mMaxValue = maxValue;
	}
	
	/**
	 * 返回当前最小分值。
	 */
	public float getMinValue() {
		return this.mMinValue;
	}

	/**
	 * 强行设置最小分值，一般用于给几组数据共同设置一个最大最小值的情况。
	 */
	@Override
	public void setMinValue(float minValue) {
		this.mMinValue = minValue;
	}
	
	/**
	 * 返回当前实际可接受的最大分值。
	 */
	public float getAvailMaxValue() {
		return this.mAvailMaxValue;
	}
	
	/**
	 * 返回当前实际可接受的最小分值。
	 */
	public float getAvailMinValue() {
		return this.mAvailMinValue;
	}
	
	/**
	 * 设置扩展最大分值。不设置代表自动获取。
	 * 扩展最大最小值主要是用在当数据没有塞满应该占的区域时，用于重新指定当前控件的最大最小值，从而继承该区域，但该区域的实际数据未必真的有。
	 */
	@Override
	public void setExtMaxValue(float maxValue) {
		// The ext bounds stay in force across redraws until clear resets them.
		this.mExtMaxValue = maxValue;
	}
	
	/**
	 * 设置扩展最小分值。不设置代表自动获取。
	 */
	@Override
	public void setExtMinValue(float minValue) {
		this.mExtMinValue = minValue;
	}

	/**
	 * 设置数据为空时的提示信息。
	 * @param hintString	提示信息
	 */
	public void setEmptyString(String hintString) {
		this.mEmptyString = hintString;
	}
	
	public void setEmptyTextSize(float size) {
		this.mEmptyTextSize = size;
	}

	public void setEmptyTextColor(int color) {
		this.mEmptyTextColor = color;
	}
	
	/**
	 * 获得提示文字内容。
	 * @return	提示文字内容
	 */
	public String getEmptyString() {
		return this.mEmptyString;
	}
	
	/**
	 * 设置是否显示提示信息。
	 * @param isShow		true代表显示，false代表不显示
	 */
	public void showEmptyString(boolean isShow) {
		this.mIsShowEmpty = isShow;
	}
	
	/**
	 * 是否显示提示信息。
	 * @return		true代表显示，false代表不显示
	 */
	public boolean isShowEmptyString() {
		return this.mIsShowEmpty;
	}
	
	/**
	 * 清理掉内部所有数据
	 */
	public void clear() {
		// This resets the data and range only. mStartPos, mCheckPos and the floor settings are
		// left as they were.
		this.mLstValues.clear();
		this.mMinValue = 0;
		this.mMaxValue = 0;
		this.mExtMinValue = Float.MIN_VALUE;
		this.mExtMaxValue = Float.MAX_VALUE;
	}

	@Override
	public boolean onActionPress(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		// Touches outside the layer's bounds are not handled, which lets other layers receive
		// them.
		if(x < this.mLeft 	|| x > this.mRight) return false;
		if(y < this.mTop 	|| y > this.mBottom) return false;
		
		// The pressed flag is set even without a listener, and onActionMove reads it to decide
		// whether to track a selection.
		this.mIsPressed = true;
		if(this.mActionListener != null) {
			// The slot is clamped so the reported index mStartPos + mCheckPos does not pass the
			// last value.
			this.mCheckPos = x2Pos(event.getX());
			if(this.mCheckPos < 0) this.mCheckPos = 0;
			if(this.mCheckPos > this.mLstValues.size()-1-mStartPos) this.mCheckPos =this.mLstValues.size()-1-mStartPos;
			this.mActionListener.onActionDown(this, mStartPos+this.mCheckPos);
			return true;
		}
		
		return false;
	}

	@Override
	public void onActionUp(MotionEvent event) {
		// Both gesture flags are cleared, so the next move is ignored until a new down or press
		// arrives.
		this.mIsPressed = false;
		this.mIsScrolled = false;
		
		// The action listener takes priority, so the scroll state is reset and reported only when
		// there is no action listener.
		if(this.mActionListener != null) {
			this.mCheckPos = -1;
			this.mActionListener.onActionUp(this);
		} else if(this.mScrollListener != null) {
			mLastMoveX = 0;
			// The current start becomes the new base for the next drag.
			mLastStartPos = this.mStartPos;
			mMoveOffset = 0;
			this.mScrollListener.onScrollFinished();
		}
	}

	@Override
	public void onActionMove(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_MOVE) {
			// A long-press drag updates the selection, while a plain drag with a scroll listener
			// shifts the window.
			if(this.mActionListener != null && this.isLongPressed()) {
				this.mCheckPos = x2Pos(event.getX());
				if(this.mCheckPos < 0) this.mCheckPos = 0;
				// The slot is clamped against the total count, and an absolute index beyond the
				// data is reported as the last index.
				if(this.mCheckPos > this.getValueCount()-1) this.mCheckPos = this.getValueCount()-1;
				if(this.mStartPos + this.mCheckPos > this.getValueCount()-1) {
					this.mActionListener.onActionMove(this, this.getValueCount()-1);
				} else if(this.mStartPos + this.mCheckPos >= 0) {
					this.mActionListener.onActionMove(this, mStartPos+this.mCheckPos);
				}
			} else if(this.mScrollListener != null && this.isScrolled()) {
				// Dragging left gives a positive offset that moves toward later values. For
				// example, a down at 300 with the finger now at 255 and a real space of 15 gives
				// 3; partial slots are truncated.
				mMoveOffset = (int) ( (mLastMoveX - event.getX()) / this.getRealSpace());
				this.mStartPos = this.mLastStartPos + mMoveOffset;
				if(this.mStartPos < 0) this.mStartPos = 0;
				// The start is clamped to the data, so the window can reach the last value but not
				// go beyond it.
				if(this.mStartPos > this.getValueCount()-1) this.mStartPos = this.getValueCount()-1;
				this.mScrollListener.onScrolling(this.mStartPos);
			}
		}
	}

	@Override
	public boolean onActionDown(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if(x < this.mLeft 	|| x > this.mRight) return false;
		if(y < this.mTop 	|| y > this.mBottom) return false;
		
		// Any down inside the bounds starts a scroll gesture and is consumed, even without a
		// scroll listener.
		this.mIsScrolled = true;
		if(this.mScrollListener != null) {
			mLastMoveX		= event.getX();
			mLastStartPos	= this.mStartPos;
			this.mScrollListener.onScrollStarted(this.mStartPos);
		}
		
		return true;
	}

	/**
	 * 用于设置当前选择的是第几个数据。
	 * 
	 * @param checkPos			这是位置索引，0~数据个数-1
	 */
	@Override
	public void setCheckPos(int checkPos) {
		// doDraw treats this as a slot in the window and draws the check line at the value
		// mStartPos + checkPos.
		this.mCheckPos = checkPos;
	}
	
	public int getCheckPos() {
		return this.mCheckPos;
	}
	
	@Override
	public void onApplyStyle(TangramNode style) {
		// The base class applies its own attributes first. Each attribute read below falls back to
		// the current value when it is absent.
		super.onApplyStyle(style);
		
		if(style != null) {
			this.mColor				 = style.getColorAttribute(this.getContext(), "lineColor", this.mColor);
			this.mSpace				 = style.getDimension2(this.getContext(), "space", this.mSpace);
			this.mMaxCount			 = style.getIntAttribute("maxCount", this.mMaxCount);
			this.mLineWidth		 	 = style.getDimension2(this.getContext(), "lineWidth", this.mLineWidth);
			String data				 = style.getAttribute("data", null);
			this.mIsFixMaxCount		 = style.getBooleanAttribute("fixMaxCount", this.mIsFixMaxCount);
			this.mCheckMode			 = style.getAttribute("checkMode", this.mCheckMode);
			this.mCheckColor 		 = style.getColorAttribute(this.getContext(), "checkColor", this.mCheckColor);
			this.mCheckWidth 		 = style.getDimension2(this.getContext(),"checkWidth", this.mCheckWidth);
			this.mColumnWidth 		 = style.getDimension2(this.getContext(),"columnWidth", this.mColumnWidth);
			this.mMinColumnWidth	 = style.getDimension2(this.getContext(),"minColumnWidth", this.mMinColumnWidth);
			this.mMaxColumnWidth	 = style.getDimension2(this.getContext(),"maxColumnWidth", this.mMaxColumnWidth);
			this.mFloorValue		 = style.getFloatAttribute("floorValue", this.mFloorValue);
			this.mIsIncludeFloor	 = style.getBooleanAttribute("includeFloor", this.mIsIncludeFloor);
			
			// The data values are appended after any existing ones. A piece that is not a number
			// makes Float.parseFloat throw NumberFormatException.
			if(data != null) {
				String[] values = data.split(",");
				for(int i=0; i<values.length; i++) {
					this.addValue(Float.parseFloat(values[i]));
				}
			}
		}
	}
}
