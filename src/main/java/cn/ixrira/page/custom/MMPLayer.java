/*
 * Paints a large "卖" centred in the upper half of the layer and a "买" centred in the lower half as
 * a backdrop, then lets the key-value text layer draw its content over them. setTextColor changes
 * only the backdrop colour.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import cn.ixrira.utils.FontUtils;

import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.utils.MetricsUtils;

public class MMPLayer extends KVTextLayer {
	/**
	 * 文字大小
	 */
	private int mTextSize = 80;
	/**
	 * 文字颜色
	 */
	private int mTextColor = FontUtils.COLOR_TXT_MM;

	public MMPLayer(Context context) {
		super(context);
		mTextSize = MetricsUtils.dip2px(getContext(),60f);
	}


	@Override
	public void doDraw(Canvas canvas) {
		
		getPaint().setTextSize(mTextSize);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		float textHeight = (float) (Math.ceil(fm.descent - fm.ascent) + 2); // 文字高度

		float word_wid = getPaint().measureText("卖");
		// Multiplying by 0 leaves word_hei equal to -fm.bottom, which raises the baseline by the
		// font's bottom extent.
		float word_hei = (fm.descent - fm.ascent) * 0 - fm.bottom;

		float startX = mLeft;
		float startY = mTop;

		getPaint().setColor(mTextColor);
		getPaint().setAntiAlias(true);
		getPaint().setPathEffect(null);
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setTypeface(Typeface.DEFAULT);

		// First baseline: top plus one text height minus the bottom extent, plus half the spare
		// room in the upper half; e.g. height 400 and textHeight 120 add (200 - 120) / 2 = 40. The
		// second glyph sits half the layer height lower.
		startY += textHeight + word_hei + (getHeight()/2f - textHeight)/2f;
		canvas.drawText("卖", startX - word_wid / 2 + (mRight - mLeft) / 2, startY, getPaint());
		startY += getHeight()/2f;
		canvas.drawText("买", startX - word_wid / 2 + (mRight - mLeft) / 2, startY, getPaint());

		super.doDraw(canvas);
	}

	@Override
	public void setTextColor(int textColor) {
		this.mTextColor = textColor;
	}
	
}
