/*
 * Draws a row of axis labels spread evenly across the layer's width inside its padding. When no
 * height percentage is set, it sizes the layer to one line of text. prepareBeforeDraw must run
 * before doDraw, because it fixes the bounds and text height that the drawing and the label
 * positions read. Labels come from addValue or from the comma-separated data attribute of the
 * style.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gallenia.libs.tangram.TangramNode;

import java.util.ArrayList;
import java.util.List;

/**
 * X轴图层：把刻度文字等距排在去掉内边距的宽度上，第一个靠左、最后一个靠右、其余居中。
 * 例如宽度300、3个刻度时，刻度位于0、150和300。
 * 未给高度时，图层高度是一行文字加上下内边距。
 */
public class XAxisLayer extends ChartLayer {

	private List<String> mLstValues = new ArrayList<String>();
	private float mTextSize = 18;
	private float mTextHeight = 0;

	public XAxisLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		getPaint().setTextSize(mTextSize);
		getPaint().setAntiAlias(true);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// The text height is the font's ascent-to-descent span rounded up, plus two pixels: a span
		// of 21.3 gives 22 + 2 = 24.
		mTextHeight = (float) Math.ceil(fm.descent - fm.ascent) + 2;

		mLeft = rect.left;
		mTop = rect.top;
		mRight = rect.right;
		// With mHeightPercent above zero, the given rect's bottom is kept; otherwise the height is
		// one text line plus the top and bottom padding.
		mBottom = mHeightPercent > 0 ? rect.bottom : mTop + mTextHeight + mPaddingTop + mPaddingBottom;
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
	}

	/**
	 * 第pos个刻度的X坐标
	 */
	private float getAxisX(int pos) {
		int count = mLstValues.size();
		// With zero or one label there is no spacing to divide, so a single label sits at the left
		// padding edge.
		if (count <= 1) {
			return mLeft + mPaddingLeft;
		}
		return mLeft + mPaddingLeft + getAvailWidth() * pos / (count - 1);
	}

	@Override
	public void doDraw(Canvas canvas) {
		getPaint().setTextSize(mTextSize);
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setPathEffect(null);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// This baseline centres the text's top-to-bottom box in the available height: the free
		// space is halved, then subtracting fm.top moves from the box top down to the baseline.
		float baseY = mTop + mPaddingTop + (getAvailHeight() - fm.bottom + fm.top) / 2 - fm.top;

		int count = mLstValues.size();
		for (int i = 0; i < count; i++) {
			getPaint().setColor(mColor);
			// The listener runs after the colour reset, so it can change the paint for one label
			// without that change carrying over to the next.
			if (mDrawingListener != null) mDrawingListener.onDrawing(getPaint(), i);
			if (i == 0) {
				getPaint().setTextAlign(Paint.Align.LEFT);
			} else if (i == count - 1) {
				getPaint().setTextAlign(Paint.Align.RIGHT);
			} else {
				getPaint().setTextAlign(Paint.Align.CENTER);
			}
			canvas.drawText(mLstValues.get(i), getAxisX(i), baseY, getPaint());
		}
		// Alignment is reset so the paint is not left right-aligned from the last label for later
		// drawing.
		getPaint().setTextAlign(Paint.Align.LEFT);
	}

	public void addValue(String value) {
		mLstValues.add(value);
	}

	public void clearData() {
		mLstValues.clear();
	}

	@Override
	public void onApplyStyle(TangramNode style) {
		super.onApplyStyle(style);
		if (style != null) {
			mColor = style.getColorAttribute(getContext(), "textColor", mColor);
			mTextSize = style.getDimension2(getContext(), "textSize", mTextSize);
			String data = style.getAttribute("data", null);
			if (data != null) {
				// 逗号分隔的刻度文字
				String[] values = data.split(",");
				for (int i = 0; i < values.length; i++) {
					addValue(values[i]);
				}
			}
		}
	}
}
