/*
 * Draws one bitmap, decoded from the style's src resource, centred in the padded area and shrunk
 * to fit but never enlarged.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.gallenia.libs.tangram.TangramNode;

/**
 * 图片图层：图片按比例缩放到去掉内边距的区域内并居中。
 * 样式属性src给出图片资源；未给高度时，图层高度是图片高度加上下内边距。
 */
public class ImageLayer extends ChartLayer {

	private Bitmap mBitmap = null;

	public ImageLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		mLeft = rect.left;
		mTop = rect.top;
		mRight = rect.right;
		// If a height percent is given, or no bitmap is loaded yet, the layer takes the parent's
		// bottom. Otherwise it sizes itself to the bitmap height plus padding.
		if (mHeightPercent > 0 || mBitmap == null) {
			mBottom = rect.bottom;
		} else {
			mBottom = mTop + mBitmap.getHeight() + mPaddingTop + mPaddingBottom;
		}
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
	}

	@Override
	public void doDraw(Canvas canvas) {
		if (mBitmap == null || getAvailWidth() <= 0 || getAvailHeight() <= 0) {
			return;
		}
		// The scale is capped at 1 so small images keep their size. For example, a 40x20 bitmap in
		// a 100x50 area stays 40x20 and starts 30 px right of the padded left edge.
		float scale = Math.min(1f, Math.min(getAvailWidth() / mBitmap.getWidth(), getAvailHeight() / mBitmap.getHeight()));
		float width = mBitmap.getWidth() * scale;
		float height = mBitmap.getHeight() * scale;
		float left = mLeft + mPaddingLeft + (getAvailWidth() - width) / 2;
		float top = mTop + mPaddingTop + (getAvailHeight() - height) / 2;
		canvas.drawBitmap(mBitmap, null, new RectF(left, top, left + width, top + height), getPaint());
	}

	@Override
	public void onApplyStyle(TangramNode style) {
		super.onApplyStyle(style);
		if (style != null) {
			int resId = style.getResourceIdAttribute(getContext(), "src");
			// An id of 0 means no src, and any bitmap loaded earlier is kept.
			if (resId != 0) {
				mBitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
			}
		}
	}
}
