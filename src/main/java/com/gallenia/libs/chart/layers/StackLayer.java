/*
 * Places every child over the same rect using the stack's own paddings, then computes one shared
 * value range through TeamLayer.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

/**
 * 叠放的图层：所有子图层画在同一区域，共用一个最大最小值（忽略模式的图层除外）。
 * 与TeamLayer的区别是没有分组，子图层的显示与否由它们自己决定。
 */
public class StackLayer extends TeamLayer {

	public StackLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		mLeft = rect.left;
		mRight = rect.right;
		mTop = rect.top;
		mBottom = rect.bottom;
		for (int i = 0; i < mLstLayers.size(); i++) {
			ChartLayer layer = mLstLayers.get(i);
			// Each child's paddings are overwritten with the stack's, and the rects the children
			// return are ignored.
			layer.setPaddings(mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom);
			layer.prepareBeforeDraw(rect);
		}
		calMinAndMaxValue();
		return new RectF(rect);
	}

	@Override
	public List<ChartLayer> getCurrentLayers() {
		// Returns a new list holding all children, visible or not; changes to it do not reach the
		// stack.
		return new ArrayList<ChartLayer>(mLstLayers);
	}

	@Override
	public void setExtMaxValue(float value) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			// Children that report isIgnore() are not given the external limit.
			if (!mLstLayers.get(i).isIgnore()) {
				mLstLayers.get(i).setExtMaxValue(value);
			}
		}
	}

	@Override
	public void setExtMinValue(float value) {
		for (int i = 0; i < mLstLayers.size(); i++) {
			if (!mLstLayers.get(i).isIgnore()) {
				mLstLayers.get(i).setExtMinValue(value);
			}
		}
	}
}
