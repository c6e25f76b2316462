/*
 * Draws a text layer with an optional rounded button on its right edge and turns taps in that
 * strip into a click callback. doDraw paints the inherited text first. It then draws the button
 * fill and a centred label with the shared paint, and records the button rectangle. onActionDown
 * hit-tests against the layer's right edge. showLearn points a guide sequence at the rectangle
 * recorded by the last draw.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.android.haitong.R;
import com.gallenia.libs.chart.layers.TextLayer;
import com.gallenia.libs.guide.GuideShowingFactory;
import com.gallenia.libs.guide.GuideShowingSequence;
import com.gallenia.libs.guide.target.CanvasTarget;
import com.gallenia.libs.utils.MetricsUtils;

/**
 * 描述：画按钮文字
 *
 */
public class BtnTextLayer extends TextLayer {
	public static interface OnBtnClickListener {
		void onClick();
	}

	/**
	 * 按钮文字
	 */
	private String mBtnText = "";

	/**
	 * 按钮文字大小(单位:px)
	 */
	private int mBtnTextSize = 14;

	/**
	 * 按钮宽度(单位:px)
	 */
	private int mBtnWidth = 100;

	/**
	 * 是否显示按钮
	 */
	private boolean mIsShowBtn=true;

	/**
	 * 按钮背景色
	 */
	private int mBtnBgColor = 0xFF1953CE;

	/**
	 * 按钮区域
	 */
	private RectF mBtnRectF = null;

	/**
	 * 按钮点击事件
	 */
	private OnBtnClickListener mBtnClickListener = null;

	public BtnTextLayer(Context context) {
		super(context);

		// The dp conversions here replace the field defaults.
		mBtnTextSize = MetricsUtils.dip2px(getContext(), 13); // 转换为像素(px)
		mBtnWidth = MetricsUtils.dip2px(getContext(), 54); // 转换为像素(px)
	}

	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);

		if (mIsShowBtn) {
			// The button is inset 3 px from the layer's right, top and bottom. Its rectangle is
			// rebuilt on every draw.
			final int paddings = 3; // 按钮内间距(单位:px)

			// 设置画笔
			getPaint().setStyle(Paint.Style.FILL);
			getPaint().setColor(mBtnBgColor);

			// 画背景
			mBtnRectF = new RectF(getRight() - mBtnWidth - paddings, getTop() + paddings, getRight() - paddings, getBottom() - paddings);
			canvas.drawRoundRect(mBtnRectF, 5, 5, getPaint());

			// 设置画笔
			getPaint().setColor(Color.WHITE);
			getPaint().setTextSize(mBtnTextSize);

			// 画文字
			Paint.FontMetrics fm = getPaint().getFontMetrics();
			// Centres the text vertically: baseline = mTop + (height - (bottom - top)) / 2 - top.
			// Example: height 40, fm.top -12 and fm.bottom 4 give mTop + 12 + 12 = mTop + 24.
			float startY = mTop + ((mBottom - mTop) - fm.bottom + fm.top) / 2 - fm.top;
			float textWidth = getPaint().measureText(mBtnText);
			// Centres the label within the button width and shifts it left by the inset, so it
			// lines up with the drawn rectangle.
			canvas.drawText(mBtnText, getRight() - mBtnWidth + ((mBtnWidth - textWidth) / 2) - paddings,
					startY, getPaint());
		}
	}

	/**
	 * 设置按钮文字
	 *
	 * @param text
	 */
	public void setBtnText(String text) {
		this.mBtnText = text;

		// 刷新区域
		repaint();
	}

	@Override
	public boolean onActionDown(MotionEvent e) {
		boolean isEventConsumed = false; // 事件是否被消费
		float x = e.getX();
		float y = e.getY();
		// The hit area covers the whole strip and ignores the inset. A tap there is consumed even
		// when the button is hidden or no listener is set, and every other touch goes to the text
		// layer.
		if ((x >= getRight() - mBtnWidth) && (x <= getRight()) && (y >= getTop()) && (y <= getBottom())) {
			if (mBtnClickListener != null && mIsShowBtn) {
				mBtnClickListener.onClick();
			}
			isEventConsumed = true;
		} else {
			isEventConsumed = super.onActionDown(e);
		}
		return isEventConsumed;
	}

	public void setOnBtnClickListener(OnBtnClickListener listener) {
		this.mBtnClickListener = listener;
	}

	public void showBtn(boolean show) {
		// Takes effect only on the next draw, because no repaint is requested here.
		mIsShowBtn = show;
	}

	public void showLearn() {
		// Before the first draw there is no button rectangle to point at, so the guide is skipped,
		// as KLineLayer.showLearn does.
		if (mBtnRectF == null) {
			return;
		}
		GuideShowingSequence sequence = GuideShowingFactory.getInstance(getContext()).createSequence();
		// Anchors the guide on the rectangle kept from the last draw and shows the given layout as
		// its content.
		sequence.addSequenceItem(new CanvasTarget(mBtnRectF, getChartView()), R.layout.layout_learn_klineset, 3, 0);
		sequence.start();
	}
}
