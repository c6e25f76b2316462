/*
 * Extends a line chart layer to draw the per-minute series of the goods found by code. It keeps a
 * list of marked times. While each segment is drawn, it paints the star bitmap at the top of the
 * layer wherever the segment's start or end data point carries a marked time. After the base
 * drawing, doDraw writes getZF text for the axis maximum and minimum at the right edge, then a
 * rounded time label for the check position, kept inside the layer. Both extras stay off while
 * mGoods is null, so setGoodsCode must be called first.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import cn.ixrira.data.Goods;
import cn.ixrira.data.GoodsManager;
import cn.ixrira.data.MinuteData;
import cn.ixrira.utils.DateUtils;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.chart.layers.LineLayer;
import com.gallenia.libs.utils.MetricsUtils;

import java.util.ArrayList;
import java.util.List;

public class MinuteLayer extends LineLayer {
	/**
	 * Marked times, kept positive and free of duplicates by addTime, and compared against
	 * MinuteData.mTime during drawing.
	 */
	private List<Integer> mLstTimes = new ArrayList<Integer>();
	/**
	 * Decoded once in the constructor and centred horizontally on the segment start.
	 */
	private Bitmap mBmpStar = null;
	
	/**
	 * Looked up again on every setGoodsCode call; null makes the layer draw plain lines.
	 */
	private Goods mGoods = null;
	private String mGoodsCode = null;

	/**
	 * The constructor replaces both defaults with 12 dip and 3 dip converted to pixels.
	 */
	private int mTextSize = 0;
	private int mTextSpace = 5;
	
	public MinuteLayer(Context context) {
		super(context);
		mBmpStar = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_stockmine);
		mTextSize = MetricsUtils.dip2px(getContext(), 12);
		mTextSpace = MetricsUtils.dip2px(getContext(), 3);
	}
	
	@Override
	protected void drawOneLine(int pos, float xStart, float yStart, float xEnd, float yEnd, Canvas canvas, float maxValue, float minValue) {
		if (this.mGoods == null) {
			super.drawOneLine(pos, xStart, yStart, xEnd, yEnd, canvas, maxValue, minValue);
			return;
		}
		
		for(int j=0;j<mLstTimes.size();j++) {
			int time = mLstTimes.get(j);
			
			// Either lookup may be null at the ends of the series, so each is checked before its
			// mTime is read.
			MinuteData minuteData2 = mGoods.getMinuteData(pos);
			MinuteData minuteData3 = mGoods.getMinuteData(pos + 1);
			if (minuteData2 != null && time == minuteData2.mTime) {
				canvas.drawBitmap(this.mBmpStar, xStart - this.mBmpStar.getWidth()/2, getTop(), getPaint());
			} 
			if(minuteData3 != null && time == minuteData3.mTime) {
				canvas.drawBitmap(this.mBmpStar, xStart - this.mBmpStar.getWidth()/2, getTop(), getPaint());
			} 
		}
		
		super.drawOneLine(pos, xStart, yStart, xEnd, yEnd, canvas, maxValue, minValue);
	}
	
	public void addTime(int curTime) {
		// Zero and negative times are ignored, and contains() keeps the list free of duplicates.
		// Adding the same time twice leaves one entry.
		if (curTime <= 0){
			return;
		} else {
			if (!mLstTimes.contains(curTime))
				mLstTimes.add(curTime);
		}
	}
	
	public void setGoodsCode(String mGoodsCode) {
		// The goods reference is refreshed on every call. The marks are cleared only for the first
		// code or a different one, so repeating the same code keeps them.
		this.mGoods = GoodsManager.getInstance().getGoods(mGoodsCode);
		
		if (this.mGoodsCode == null || !this.mGoodsCode.equals(mGoodsCode)) {
			this.mGoodsCode = mGoodsCode;
			mLstTimes.clear();
		}
	}
	
	@Override
	public void doDraw(Canvas canvas) {
		super.doDraw(canvas);
		
		if(mGoods != null) {
			
			getPaint().setTextSize(mTextSize);
			getPaint().setTypeface(Typeface.DEFAULT_BOLD);
			Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
			// Line height is the ceiled descent-minus-ascent span plus 2 pixels. Half of it is
			// used below as the baseline offset from the top.
			float fontHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
			
			// The axis maximum is truncated to int before getZF. The result is right-aligned by
			// subtracting its measured width from the right edge. The minimum below is drawn the
			// same way, 5 pixels above the bottom, in the fall colour.
			String zf = this.mGoods.getZF((int) getMaxValue(), this.mGoods.getLastVal());
			float textWidth = getPaint().measureText(zf);
			
			getPaint().setColor(FontUtils.COLOR_RISE);
			canvas.drawText(zf, getRight() - textWidth, getTop() + fontHeight / 2 + 5, getPaint());
			
			zf = this.mGoods.getZF((int) getMinValue(), this.mGoods.getLastVal());
			textWidth = getPaint().measureText(zf);
			
			getPaint().setColor(FontUtils.COLOR_FALL);
			canvas.drawText(zf, getRight() - textWidth, getBottom() - 5, getPaint());
			
			// -1 means no position is checked, so no time label is drawn.
			int checkPos = getCheckPos();
			if(checkPos != -1) {
				getPaint().setTextSize(mTextSize);
				MinuteData minuteData = this.mGoods.getMinuteData(checkPos);
				
				if (minuteData != null) {
					float x = this.pos2X(checkPos);
					String time = DateUtils.formatTime(minuteData.mTime, "hhmm");
					textWidth = getPaint().measureText(time);
					getPaint().setColor(FontUtils.COLOR_EQUAL);
					// The label is pinned to the left edge when centring it on x would cross that
					// edge. For example, with textWidth 40 and x 15 relative to the left, 15 <= 20
					// pins it. The right edge is handled the same way; otherwise the label is
					// centred on x.
					if (x <= getLeft()+textWidth/2.0f) {
						canvas.drawRoundRect(new RectF(getLeft(), getTop(), getLeft() + textWidth + mTextSpace*2, getTop() + fontHeight/2 + mTextSpace*2), 8, 8, getPaint());
						getPaint().setColor(Color.WHITE);
						canvas.drawText(time, getLeft() + mTextSpace, getTop() + fontHeight / 2 + mTextSpace, getPaint());
					} else if (x >= getRight() - textWidth/2) {
						canvas.drawRoundRect(new RectF(getRight() - mTextSpace*2 - textWidth, getTop(), getRight(), getTop() + fontHeight/2 + mTextSpace*2), 8, 8, getPaint());
						getPaint().setColor(Color.WHITE);
						canvas.drawText(time, getRight() - textWidth - mTextSpace, getTop() + fontHeight / 2 + mTextSpace, getPaint());
						
					} else {
						canvas.drawRoundRect(new RectF(x - textWidth/2 - mTextSpace, getTop(), x + textWidth/2 + mTextSpace, getTop() + fontHeight/2 + mTextSpace*2), 8, 8, getPaint());
						getPaint().setColor(Color.WHITE);
						canvas.drawText(time, x - textWidth/2, getTop() + fontHeight / 2 + mTextSpace, getPaint());
					}
				}
			}
		}
	}
	
}
