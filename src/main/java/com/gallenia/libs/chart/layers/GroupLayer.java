/*
 * Lays child layers out one after another along one axis and passes view binding, drawing and
 * touch events down to them. prepareBeforeDraw divides the padded extent among the children, and
 * the rect each child returns decides where the next one starts. Drawing then frames each visible
 * child with its background and border, so nested groups recurse the same way. Hidden children
 * take no space and miss draw, down, press, move and tap events, but still get up events.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.chart.ChartView;

import java.util.ArrayList;
import java.util.List;

/**
 * 把子图层依次排列的图层：纵向时自上而下，横向时自左而右。
 * 子图层的高度（横向时为宽度）取自它的百分比：不大于1时是所占的比例，大于1时是像素，
 * 为0时由图层自己决定，它可用的是除去后面固定大小图层之后的剩余空间。隐藏的图层不占空间。
 */
public class GroupLayer extends ChartLayer implements ChartView.IGroupLayer {
	/**
	 * Holds the children in layout, draw and event order. getLayers returns this list itself, so
	 * changes made through it affect the group directly.
	 */
	protected List<ChartLayer> mLstLayers = new ArrayList<ChartLayer>();
	private boolean mIsVertical = true;

	public GroupLayer(Context context) {
		super(context);
	}

	public void setVertical(boolean vertical) {
		mIsVertical = vertical;
	}

	public void addLayer(ChartLayer layer) {
		mLstLayers.add(layer);
		// A group that is not yet attached leaves the child unbound. A later setChartView binds
		// all children at once, so adding a child before or after attaching both work.
		if (getChartView() != null) {
			layer.setChartView(getChartView());
		}
	}

	@Override
	public List<ChartLayer> getLayers() {
		return mLstLayers;
	}

	@Override
	public int getLayersCount() {
		return mLstLayers.size();
	}

	@Override
	public ChartLayer getLayerByTag(String tag) {
		// Searches depth-first in list order: a direct child's own tag is checked before its
		// descendants, and the first match wins. tag must not be null, since equals is called on
		// it.
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (tag.equals(layer.getTag())) {
				return layer;
			}
			if (layer instanceof ChartView.IGroupLayer) {
				ChartLayer result = ((ChartView.IGroupLayer) layer).getLayerByTag(tag);
				if (result != null) {
					return result;
				}
			}
		}
		return null;
	}

	@Override
	public void setChartView(ChartView view) {
		super.setChartView(view);
		for (int i = 0; i < mLstLayers.size(); i++) {
			mLstLayers.get(i).setChartView(view);
		}
	}

	/**
	 * 子图层的固定大小；0表示由图层自己决定，返回-1
	 */
	private float fixedSize(ChartLayer layer, float total) {
		// A percent of 0.25 with a total of 400 gives 100 px. A percent of 40 gives 40 px whatever
		// the total. A percent of 0 or less marks the child as auto-sized.
		float percent = mIsVertical ? layer.getHeightPercent() : layer.getWidthPercent();
		if (percent <= 0) {
			return -1;
		}
		return percent <= 1 ? total * percent : percent;
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		mLeft = rect.left;
		mTop = rect.top;
		mRight = rect.right;
		mBottom = rect.bottom;

		float start = mIsVertical ? mTop + mPaddingTop : mLeft + mPaddingLeft;
		float end = mIsVertical ? mBottom - mPaddingBottom : mRight - mPaddingRight;
		float total = end - start;
		float[] sizes = new float[mLstLayers.size()];
		for (int i = 0; i < sizes.length; i++) {
			sizes[i] = fixedSize(mLstLayers.get(i), total);
		}

		float pos = start;
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (!layer.isShow()) {
				continue;
			}
			float size = sizes[i];
			if (size < 0) {
				// 自适应的图层可用剩余空间，但要给后面固定大小的图层留出位置
				size = end - pos;
				// Example with total 300 starting at 0 and children 0.2, auto and 40 px: the first
				// takes 60, the auto child gets 300 - 60 - 40 = 200, and 40 is left for the last.
				// A second auto child later in the list gets only what the first one leaves.
				for (int k = i + 1; k < sizes.length; k++) {
					if (sizes[k] > 0 && mLstLayers.get(k).isShow()) {
						size -= sizes[k];
					}
				}
				if (size < 0) {
					size = 0;
				}
			}
			RectF child;
			if (mIsVertical) {
				// The next position comes from the rect the child returns. So a child that
				// computes its own height, such as one sized by its text, shifts everything after
				// it.
				child = layer.prepareBeforeDraw(new RectF(mLeft + mPaddingLeft, pos, mRight - mPaddingRight, pos + size));
				pos = child.bottom;
			} else {
				child = layer.prepareBeforeDraw(new RectF(pos, mTop + mPaddingTop, pos + size, mBottom - mPaddingBottom));
				pos = child.right;
			}
		}
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow()) {
				// Each child is re-prepared with the rect it already holds; the rect passed to the
				// group is not used.
				layer.rePrepareWhenDrawing(layer.getRectF());
			}
		}
	}

	/**
	 * 绘制本图层：背景、内容，再画边框
	 */
	public void drawLayer(Canvas canvas) {
		drawFramed(this, canvas);
	}

	private static void drawFramed(ChartLayer layer, Canvas canvas) {
		// One shared Paint serves both fill and stroke. Path effect, style and colour are reset
		// before each rect because doDraw may have left them changed.
		Paint paint = layer.getPaint();
		if (layer.getBackgroundColor() != Color.TRANSPARENT) {
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(layer.getBackgroundColor());
			canvas.drawRect(layer.getRectF(), paint);
		}
		// 图层画完后恢复画布，避免一个图层对画布的改动影响下一个
		int count = canvas.save();
		layer.doDraw(canvas);
		canvas.restoreToCount(count);
		if (layer.hasBorder() && layer.getBorderWidth() > 0) {
			paint.setPathEffect(null);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(layer.getBorderWidth());
			paint.setColor(layer.getBorderColor());
			canvas.drawRect(layer.getRectF(), paint);
		}
	}

	@Override
	public void doDraw(Canvas canvas) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow()) {
				drawFramed(layer, canvas);
			}
		}
	}

	@Override
	public boolean onActionDown(MotionEvent e) {
		boolean handled = false;
		// Every visible child sees the down event even after one has claimed it; the result is
		// true if any child did.
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow() && layer.onActionDown(e)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public boolean onActionPress(MotionEvent e) {
		boolean handled = false;
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow() && layer.onActionPress(e)) {
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onActionMove(MotionEvent e) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow()) {
				layer.onActionMove(e);
			}
		}
	}

	@Override
	public void onActionUp(MotionEvent e) {
		// 隐藏的图层也要收到抬起事件，以结束它们的按压状态
		for (int i = 0; i < mLstLayers.size(); i++) {
			mLstLayers.get(i).onActionUp(e);
		}
	}

	/**
	 * 单击交给点中的第一个图层，都不处理时才交给本图层的监听器
	 */
	@Override
	public boolean onSingleTap(MotionEvent e) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			if (layer.isShow() && layer.onSingleTap(e)) {
				return true;
			}
		}
		return super.onSingleTap(e);
	}
}
