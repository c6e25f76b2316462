/*
 * Abstract base for one chart layer: it holds the layer's bounds, padding, border, background,
 * grid and column-width settings, plus one listener of each kind, and leaves measuring and drawing
 * to subclasses through three abstract methods. The bounds fields are only read here, by the size
 * getters, the tap hit-test and drawGrid, so subclasses must assign them before those results mean
 * anything. drawGrid is a shared helper that draws dashed grid lines with the layer's single
 * Paint. Touch callbacks default to consuming nothing, except onSingleTap, which forwards taps
 * inside the bounds. onApplyStyle overrides a subset of fields from a style node, keeping current
 * values as fallbacks.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.marker.Marker;

public abstract class ChartLayer implements ChartView.OnActionListener, Marker {

    /**
     * One Paint is reused for all drawing of this layer; drawGrid sets its color, stroke width,
     * style and dash effect and never restores them, so later drawing must set every attribute it
     * relies on.
     */
    private Paint mPaint = new Paint();
    protected int mColor = Color.BLACK;

    /**
     * No method in this class writes the bounds; they stay 0 until a subclass sets them, and until
     * then width and height are 0.
     */
    protected float mLeft = 0f;
    protected float mRight = 0f;
    protected float mTop = 0f;
    protected float mBottom = 0f;
    
    protected float mPaddingLeft = 0;
    protected float mPaddingTop = 0;
    protected float mPaddingRight = 0;
    protected float mPaddingBottom = 0;
    
    protected int mBorderColor = Color.GRAY;
    protected float mBorderWidth = 1;
    protected boolean mHasBorder = true;
    
    /**
     * Only stored and returned here; nothing in this class reads the percentages.
     */
    protected float mHeightPercent = 0;
    protected float mWidthPercent = 0;
    
    protected int mGridLineColor = Color.GRAY;
    protected float mGridLineWidth = 1;
    
    private ChartView mChartView = null;
   
    /**
     * 是否绘制水平网格线
     */
    private boolean mIsShowHGrid = false;
    
    /**
     * 是否绘制垂直网格线
     */
    private boolean mIsShowVGrid = false;
    
    /**
     * 水平线的数目
     */
    private int mHLineNum = 0;
    
    /**
     * 垂直线的数目
     */
    private int mVLineNum = 0;
    
    /**
     * 是否显示当前图层
     */
    private boolean mIsShow = true;
    
    private String mTag = null;
    
    private int mTeamId = -1;
    
    private Context mContext = null;
    
    /**
     * Zoom factor multiplied into mColumnWidth by getColumnWidth; setRate clamps it so the scaled
     * width stays within the min and max column widths.
     */
    protected float mRate = 1;
    
    /**
     * 显示数据的开始位置
     */
    protected int mStartPos = 0;
    
    /**
     * Unscaled column width; the min and max limits are compared against the scaled width in
     * setRate, not against this value.
     */
    protected float mColumnWidth = 8;
    protected float mMinColumnWidth = 2;
    protected float mMaxColumnWidth = 18;
    protected float mSpace = 3;
    
    /**
     * 根据窗口大小，得出的待显示数据的最大数据条数
     */
    protected int mMaxCount = 0;

    /**
     * Only exposed through isFixMaxCount; nothing in this class sets it to true.
     */
    protected boolean mIsFixMaxCount = false;
    
    /**
     * Any value other than "none", including the default "cross", makes isShowCheck return true.
     */
    protected String mCheckMode = "cross";
    
    protected int mBackgroundColor = Color.TRANSPARENT;
    
    protected boolean mIsIgnore = false;
    
    /**
     * Dash pattern of 5 on and 5 off, offset by a phase of 1, used for the grid lines.
     */
    protected PathEffect mDashEffect = new DashPathEffect(new float[]{5, 5, 5, 5}, 1);
    
    public ChartLayer (Context context) {
    	mContext = context;
    }
    
    public Paint getPaint() {
        return mPaint;
    }

    public void setColor(int color) {
        mColor = color;
    }
    
    public boolean isShowCheck() {
    	// Calls equals on the stored mode, so after setCheckMode(null) this throws a
    	// NullPointerException.
    	return !mCheckMode.equals("none");
    }
    
    /**
     * 
     * 显示水平网格线
     * @param count 需要绘制的行数
     */
    public void showHGrid(int count) {
    	// A count of zero or less turns the grid off but is still stored, so getHLineCount can
    	// return a negative number.
    	mHLineNum = count;
    	mIsShowHGrid = count > 0;
    }
    
    /**
     * 显示垂直网格线
     * @param count 需要绘制的列数
     */
    public void showVGrid(int count) {
    	// Same rule as showHGrid: counts of zero or less hide the vertical grid.
    	mVLineNum = count;
    	mIsShowVGrid = count > 0;
    }
    
    public int getHLineCount() {
    	return mHLineNum;
    }
    
    public int getVLineCount() {
    	return mVLineNum;
    }
    
    public boolean isShowHGrid() {
    	return mIsShowHGrid;
    }
    
    public boolean isShowVGrid() {
    	return mIsShowVGrid;
    }
    
    /**
     * Base layers report no value range by returning null; callers must handle null for layers
     * that do not override this.
     */
    public float[] calMinAndMaxValue() {
    	return null;
    }
    
    /**
     * The value-range setters in the base class do nothing; only subclasses that override them
     * store anything.
     */
    public void setMaxValue(float value) {
    }
    
    public void setMinValue(float value) {
    }
    
    public void setExtMaxValue(float value) {
    }
    
    /**
     * 
     * 设置扩展的最小值
     * @param min
     */
    public void setExtMinValue(float min) {
    }
    
    public void setPaddings(float left, float top, float right, float bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }
    
    public float getPaddingLeft() {
        return mPaddingLeft;
    }

    public float getPaddingRight() {
        return mPaddingRight;
    }

    public float getPaddingTop() {
        return mPaddingTop;
    }

    public float getPaddingBottom() {
        return mPaddingBottom;
    }
	
    public void setBorderColor(int color) {
        mBorderColor = color;
    }

    public int getBorderColor() {
        return this.mBorderColor;
    }

    public void setBackgroundColor(int color) {
    	mBackgroundColor = color;    	
    }
    
    public int getBackgroundColor() {
    	return mBackgroundColor;
    }
    
    public void setBorderWidth(float value) {
    	mBorderWidth = value;
    }

    public float getBorderWidth() {
        return mBorderWidth;
    }
	
    public float getLeft() {
        return mLeft;
    }

    public float getTop() {
        return mTop;
    }

    public float getRight() {
        return mRight;
    }

    public float getBottom() {
        return mBottom;
    }

    /**
     * Width minus horizontal padding; this goes negative when the padding exceeds the layer width.
     */
    public float getAvailWidth() {
    	return getWidth() - this.mPaddingLeft - this.mPaddingRight;
    }
    
    public float getWidth() {
    	return (mRight - mLeft);
    } 
    
    public float getAvailHeight() {
    	return getHeight() - this.mPaddingTop - this.mPaddingBottom;
    }

    public float getHeight() {
    	return (mBottom - mTop);
    }
    
    /**
     * A new RectF is built on each call, so callers can change it without moving the layer.
     */
    public RectF getRectF() {
        return new RectF(mLeft, mTop, mRight, mBottom);
    }
    
    public void setHeightPercent(float heightPercent) {
    	mHeightPercent = heightPercent;
    }

    public float getHeightPercent() {
    	return mHeightPercent;
    }
    
    public void setWidthPercent(float widthPercent) {
    	mWidthPercent = widthPercent;
    }

    public float getWidthPercent() {
    	return mWidthPercent;
    }
	
	public abstract RectF prepareBeforeDraw(RectF rect);
	
	/**
	 * 会在绘图过程中重新计算并设置Top和Bottom
	 * @param rect
	 */
	public abstract void rePrepareWhenDrawing(RectF rect);
	
	public abstract void doDraw(Canvas canvas);
	
	/**
	 * Default touch handlers consume nothing and ignore the event; subclasses override them to
	 * react.
	 */
	public boolean onActionPress(MotionEvent e) {
		return false;
	}
	
	public void onActionUp(MotionEvent e) {
	}
	
	public void onActionMove(MotionEvent e) {
	}
	
	public boolean onActionDown(MotionEvent e) {
	    return false;
	}
	
	public boolean onSingleTap(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		// The hit-test includes all four edges. A tap inside the bounds with no listener set still
		// returns false, so the event counts as not handled.
		if (x >= mLeft && x <= mRight && y >= mTop && y <= mBottom) {
			if (mSingleTapListener != null) {
				mSingleTapListener.onSingleTap(e);
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * 设置当前图层所属于的视图
	 * @param view
	 */
	public void setChartView(ChartView view) {
		mChartView = view;
	}
	
	public ChartView getChartView() {
		return mChartView;
	}
	
	/**
	 * Does nothing while the layer is detached from a view; invalidate only asks the view to
	 * redraw later.
	 */
	public void repaint() {
		if (mChartView != null) {
			mChartView.invalidate();
		}
	}
	
	/**
	 * 显示或隐藏此图层
	 * @param isShow
	 */
	public void show(boolean isShow) {
		mIsShow = isShow;
	}
	
	public boolean isShow() {
		return mIsShow;
	}
    
	/**
	 * 图层支持的触屏事件监听接口
	 */
	public interface OnActionListener {
		/**
		 * 手指离开图层时触发此事件
		 * @param layer 当前的图层
		 */
		public void onActionUp(ChartLayer layer);
		
		/**
		 * 手指在图层移动时触发此事件
		 * @param layer 当前图层
		 * @param pos 选中的数据索引位置
		 */
		public void onActionMove(ChartLayer layer, int pos);
		
		/**
		 * 手指按下的时候触发此事件
		 * @param layer 当前图层
		 * @param pos 选中的数据索引位置
		 */
		public void onActionDown(ChartLayer layer, int pos);
	}
	
	/**
	 * 点击事件
	 */
	public interface OnSingleTapListener {
		/**
		 * 在图形内有点击事件时调用此函数
		 * @param e
		 */
		public void onSingleTap(MotionEvent e);
	}
	
	/**
	 * 绘图事件
	 */
	public interface OnDrawingListener {
		/**
		 * 绘图时调用
		 * @param paint 画笔
		 */
		public void onDrawing(Paint paint, int pos);
	}
	
	/**
	 * Each listener slot holds one listener, and a new setter call replaces the previous one. The
	 * scroll and drawing listeners are stored only for subclasses, since nothing here calls them.
	 */
	protected OnActionListener mActionListener = null;
	protected OnSingleTapListener mSingleTapListener = null;
	protected OnDrawingListener mDrawingListener = null;
	protected OnScrollListener mScrollListener = null;
	
	public void setOnActionListener(OnActionListener listener) {
		mActionListener = listener;
	}
	
	public void setOnSingleTapListener(OnSingleTapListener listener) {
		mSingleTapListener = listener;
	}
	
	public void setOnDrawingListener(OnDrawingListener listener) {
		mDrawingListener = listener;
	}
	
    public void setTag(String tag) {
    	mTag = tag;
    }
    
    public String getTag() {
    	return mTag;
    }

    public void setTeamId(int teamId) {
    	mTeamId = teamId;
    }
    
    public int getTeamId() {
    	return mTeamId;
    }
    
    public Context getContext() {
    	return mContext;
    }
    
    public float getRate() {
        return mRate;
    }
    
    public void setStartPos(int startPos) {
    	mStartPos = startPos;
    }
    
    public int getStartPos() {
    	return mStartPos;
    }
    
    public float getColumnWidth () {
    	// Scaled width, for example 8 at a rate of 1.5 gives 12.
    	return mColumnWidth * mRate;
    }
    
    public float getMaxColumnWidth() {
    	return mMaxColumnWidth;
    }
    
    public float getMinColumnWidth() {
    	return mMinColumnWidth;
    }
    
    public void setColumnWidth(float width) {
    	mColumnWidth = width;
    }
    
    public void setCheckMode(String mode) {
    	mCheckMode = mode;
    }
    
    public String getCheckMode() {
    	return mCheckMode;
    }
    
    /**
     * 设置被选中的K线索引
     * @param position
     */
    public void setCheckPos(int position) {
    	
    }
    
    public void setRate(float rate) {
    	// Clamping uses the current mColumnWidth. With width 8 and max 18, rate 3 gives 24, so
    	// mRate becomes 18/8 = 2.25 and the scaled width is exactly 18. With min 2, rate 0.1 gives
    	// 0.8, so mRate becomes 2/8 = 0.25. A later setColumnWidth does not clamp the rate again.
    	float columnWidth = mColumnWidth * rate;
    	if (columnWidth > mMaxColumnWidth) {
    		mRate = mMaxColumnWidth / mColumnWidth;
    	} else if (columnWidth < mMinColumnWidth) {
    		mRate = mMinColumnWidth / mColumnWidth;
    	} else {
    		mRate = rate;
    	}
    }
    
    public void setSpace(float space) {
    	mSpace = space;
    }
    
    public float getSpace() {
    	return mSpace;
    }
    
    public boolean isFixMaxCount() {
    	return mIsFixMaxCount;
    }
    
    /**
     * 设置当前图层为忽略模式（用于缩放）
     * @param ignore
     */
    public void setIgnore(boolean ignore) {
    	mIsIgnore = ignore;
    }
    
    public boolean isIgnore() {
    	return mIsIgnore;
    }
    
    public interface OnScrollListener {
    	public void onScrollStarted(int pos);
    	
    	public void onScrolling(int pos);
    	
    	public void onScrollFinished();
    }
    
    public void setOnScrollListener(OnScrollListener listener) {
    	mScrollListener = listener;
    }
    
    public void setGridLineColor(int color) {
        mGridLineColor = color;
    }
    
    public int getGridLineColor() {
        return this.mGridLineColor;
    }
    
    public void setGridLineWidth(float width) {
        this.mGridLineWidth = width;
    }
    
    public float getGridLineWidth() {
        return this.mGridLineWidth;
    }
    
    public boolean hasBorder() {
    	return mHasBorder;
    }
    
    public void setBorder(boolean flag) {
    	mHasBorder = flag;
    }
    
    /**
     * 基类 公用绘制方法
     */
    protected void drawGrid(Canvas canvas){
    	//绘制水平网格线
    	if(isShowHGrid()) {
    		getPaint().setColor(getGridLineColor());
    		getPaint().setStrokeWidth(getGridLineWidth());
    		getPaint().setStyle(Paint.Style.STROKE);
    		getPaint().setPathEffect(this.mDashEffect);
    		
    		// Starts at the padded top and divides the available height into mHLineNum + 1 equal
    		// bands, so lines fall only between the edges. For example, an available height of 100
    		// with 3 lines gives a step of 25 and lines at 25, 50 and 75 below the padding. Each
    		// line spans the full layer width and ignores horizontal padding.
    		float y = getTop() + getPaddingTop();
    		float step =  getAvailHeight() / (mHLineNum + 1);
    		for (int i = 0; i < mHLineNum; i++) {
    			y += step;
    			canvas.drawLine(getLeft(), y, getRight(), y, getPaint());
    		}
    	}
    		
    	//绘制垂直网格线
    	if (isShowVGrid()) {
    		getPaint().setColor(getGridLineColor());
    		getPaint().setStrokeWidth(getGridLineWidth());
    		getPaint().setStyle(Paint.Style.STROKE);
    		getPaint().setPathEffect(mDashEffect);
    			
    		// Mirrors the horizontal case across the available width; each vertical line spans the
    		// full layer height and ignores vertical padding.
    		float x = getLeft() + this.getPaddingLeft();
    		float step = getAvailWidth() / (mVLineNum + 1);
    		for (int i = 0; i < mVLineNum; i++) {
    			x += step;
    			canvas.drawLine(x, getTop(), x, getBottom(), getPaint());
    		}
    	}
    	
    }
    
    /**
     * 设置当前图层的样式
     * @param styleNode
     */
    public void onApplyStyle(TangramNode styleNode) {
    	// A null node leaves every field unchanged. For each attribute, the current field value is
    	// passed as the default, so attributes missing from the node keep their earlier setting.
    	// Grid settings, colors other than border and background, and column width are not read
    	// from the style.
    	if (styleNode != null) {
    		mBackgroundColor = styleNode.getColorAttribute(getContext(), "backgroundColor", mBackgroundColor);
    		mPaddingLeft = styleNode.getDimension2(getContext(), "paddingLeft", mPaddingLeft);
    		mPaddingRight = styleNode.getDimension2(getContext(), "paddingRight", mPaddingRight);
    		mPaddingTop = styleNode.getDimension2(getContext(), "paddingTop", mPaddingTop);
    		mPaddingBottom = styleNode.getDimension2(getContext(), "paddingBottom", mPaddingBottom);
    		mIsShow = styleNode.getBooleanAttribute("show", mIsShow);
    		mBorderColor = styleNode.getColorAttribute(getContext(), "borderColor", mBorderColor);
    		mBorderWidth = styleNode.getDimension2(getContext(), "borderWidth", mBorderWidth);
    		mHasBorder = styleNode.getBooleanAttribute("border", mHasBorder);
    	}
    }
}
