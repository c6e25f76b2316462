/*
 * A view that owns a root GroupLayer, lays all chart layers out in its rectangle and draws them.
 * Layout is lazy: adding layers, changing mode or style, or a size change sets a flag. onDraw then
 * calls prepareBeforeDraw once, and calls rePrepareWhenDrawing on every frame. Touch goes first to
 * two-finger zoom when a zoom listener is set. Otherwise it goes to a GestureDetector for long
 * press and tap, and then to the layers' down, move and up handlers.
 */
package com.gallenia.libs.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.chart.layers.GroupLayer;
import com.gallenia.libs.tangram.TangramNode;

import java.util.List;

/**
 * 图表视图：按顺序排列并绘制图层（"V"自上而下，"H"自左而右），把触屏事件分发给图层。
 * 按下、长按、移动、抬起和单击分别交给图层的onActionDown、onActionPress、onActionMove、
 * onActionUp和onSingleTap；两指缩放交给OnZoomActionListener。
 */
public class ChartView extends View {

	/**
	 * 图层的触屏事件接口
	 */
	public interface OnActionListener {
		public boolean onActionDown(MotionEvent e);

		public boolean onActionPress(MotionEvent e);

		public void onActionMove(MotionEvent e);

		public void onActionUp(MotionEvent e);

		public boolean onSingleTap(MotionEvent e);
	}

	/**
	 * 含有子图层的图层
	 */
	public interface IGroupLayer {
		public List<ChartLayer> getLayers();

		public int getLayersCount();

		public ChartLayer getLayerByTag(String tag);
	}

	/**
	 * 两指缩放的监听接口；rate是当前两指距离与开始缩放时距离之比
	 */
	public interface OnZoomActionListener {
		public void onStartZoom();

		public void onZooming(float rate);

		public void onFinishZoom(float rate);
	}

	/**
	 * 所有图层都放在这个根图层里，由它负责排列
	 */
	private GroupLayer mRootLayer = null;

	/**
	 * Set by anything that changes layers or layout; cleared only by adjustLayers.
	 */
	private boolean mIsNeedAdjust = true;
	/**
	 * The size used by the last layout; onDraw re-lays out when the view size differs.
	 */
	private float mLastWidth = 0;
	private float mLastHeight = 0;

	private GestureDetector mGestureDetector = null;
	private OnZoomActionListener mZoomListener = null;
	private boolean mIsZooming = false;
	/**
	 * Finger distance when zooming began, used as the divisor for the rate.
	 */
	private float mZoomStartDistance = 0;
	/**
	 * The last reported rate, passed to onFinishZoom.
	 */
	private float mZoomRate = 1f;

	public ChartView(Context context) {
		super(context);
		init(context);
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mRootLayer = new GroupLayer(context);
		mRootLayer.setBorder(false);
		mRootLayer.setChartView(this);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public void onLongPress(MotionEvent e) {
				// A long press is ignored while zooming, and acts only when a layer takes it.
				if (!mIsZooming && mRootLayer.onActionPress(e)) {
					// 长按选中后，由图表独占后续的滑动
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					invalidate();
				}
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!mIsZooming && mRootLayer.onSingleTap(e)) {
					invalidate();
				}
				// Reports the tap as handled even when no layer took it.
				return true;
			}
		});
	}

	public void addLayer(ChartLayer layer) {
		if (layer != null) {
			layer.setChartView(this);
			mRootLayer.addLayer(layer);
			// Layout waits for the next draw or forceAdjustLayers.
			mIsNeedAdjust = true;
		}
	}

	/**
	 * 在所有图层（包括组内的子图层）中查找标签为tag的图层，找不到时返回null
	 */
	public ChartLayer getLayerByTag(String tag) {
		return mRootLayer.getLayerByTag(tag);
	}

	/**
	 * "H"横向排列图层，其他值纵向排列
	 */
	public void setLayerMode(String mode) {
		// Null and any value other than "H" give vertical stacking.
		mRootLayer.setVertical(!"H".equals(mode));
		mIsNeedAdjust = true;
	}

	public void setOnZoomActionListener(OnZoomActionListener listener) {
		mZoomListener = listener;
	}

	public void onApplyStyle(TangramNode style) {
		mRootLayer.onApplyStyle(style);
		mIsNeedAdjust = true;
	}

	/**
	 * 立即按当前大小重新排列所有图层（数据或显示状态改变后调用），并请求重绘
	 */
	public void forceAdjustLayers() {
		mIsNeedAdjust = true;
		// With no size yet, only the flag is set, and onDraw lays out once the view has a size.
		if (getWidth() > 0 && getHeight() > 0) {
			adjustLayers();
		}
		// postInvalidate can be called from any thread, so this method may be too.
		postInvalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		forceAdjustLayers();
	}

	private void adjustLayers() {
		mLastWidth = getWidth();
		mLastHeight = getHeight();
		mRootLayer.prepareBeforeDraw(new RectF(0, 0, mLastWidth, mLastHeight));
		mIsNeedAdjust = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (getWidth() <= 0 || getHeight() <= 0) {
			return;
		}
		// Layout is redone only when flagged or when the size changed since the last layout.
		if (mIsNeedAdjust || mLastWidth != getWidth() || mLastHeight != getHeight()) {
			adjustLayers();
		}
		// Runs every frame, unlike adjustLayers, so layers can update per-frame values such as
		// scale after data changes.
		mRootLayer.rePrepareWhenDrawing(mRootLayer.getRectF());
		mRootLayer.drawLayer(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		// While a zoom is active, no event reaches the gesture detector or the layers.
		if (mZoomListener != null && handleZoom(event, action)) {
			return true;
		}

		// The detector must see every event, including down, to recognise a long press and a tap.
		mGestureDetector.onTouchEvent(event);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mRootLayer.onActionDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			mRootLayer.onActionMove(event);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		// A cancel is treated as an up, so layers always get their release.
		case MotionEvent.ACTION_CANCEL:
			mRootLayer.onActionUp(event);
			invalidate();
			break;
		default:
			break;
		}
		// All touches are consumed, so the view keeps receiving the rest of each gesture.
		return true;
	}

	/**
	 * 第二根手指按下时开始缩放，期间的事件不再交给图层；返回事件是否被缩放处理
	 */
	private boolean handleZoom(MotionEvent event, int action) {
		// Starts only when exactly the second finger lands; a third finger does not restart zoom.
		if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
			mZoomStartDistance = distance(event);
			// Two fingers at the same point give distance 0 and no zoom, but the event is still
			// consumed.
			if (mZoomStartDistance > 0) {
				mIsZooming = true;
				mZoomRate = 1f;
				// 结束图层上进行中的按压或滚动
				mRootLayer.onActionUp(event);
				mZoomListener.onStartZoom();
			}
			return true;
		}
		if (!mIsZooming) {
			return false;
		}
		if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
			// For example, a start distance of 200 px and a current one of 300 px give a rate of
			// 1.5.
			mZoomRate = distance(event) / mZoomStartDistance;
			mZoomListener.onZooming(mZoomRate);
			invalidate();
		} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			// Any finger lifting ends the zoom, even if two remain.
			mIsZooming = false;
			mZoomListener.onFinishZoom(mZoomRate);
			invalidate();
		}
		return true;
	}

	private float distance(MotionEvent event) {
		// Uses the first two pointers by index.
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
