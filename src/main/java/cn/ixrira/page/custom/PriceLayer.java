/*
 * A chart layer that draws a price with the mZD and mZF texts on a row beneath it.
 * prepareBeforeDraw stores the screen rectangle and derives the available width and height after
 * padding; doDraw depends on those values, so it must run first. When mHasNameCode is set, the
 * left half holds the name, the code (with a boxed flag when mIsMargin), and optionally two
 * navigation arrows; the price block then moves to the right half. doDraw records where the arrows
 * go, and onActionDown hit-tests those positions to call the OnNaviListener.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.chart.layers.ChartLayer;
import com.gallenia.libs.utils.MetricsUtils;

public class PriceLayer extends ChartLayer {
	/**
	 * Callbacks fired from onActionDown when a touch lands in the left or right arrow column while
	 * arrows are enabled.
	 */
	public interface OnNaviListener {
		public void onNaviLeft();
		public void onNaviRight();
	}
	
	private int mZDTextSize = 12;
	private int mZDTextColor = Color.BLACK;
	
	private int mZFTextSize = 12;
	private int mZFTextColor = Color.BLACK;
	
	private int mPriceTextSize = 24;
	private int mPriceTextColor = Color.BLACK;
	
	private String mZD = "--";
	private String mZF = "--%";
	private String mPrice = "--";
	
	/**
	 * Set in prepareBeforeDraw as the rectangle size minus the paddings on each side.
	 */
	private float mAvailWidth = 0;
	private float mAvailHeight = 0;
	
	/**
	 * mPadding insets mZD from the left and mZF from the right of the price area; half of
	 * mRowSpace separates the price from that row.
	 */
	private int mPadding = 12;
	private int mRowSpace = 12;
	
	private Bitmap mBmpRise = null;		//涨幅提示箭头bitmap
	private Bitmap mBmpFall = null;		//跌幅提示箭头bitmap
	private int mBmpWidth = 0;			//涨幅|跌幅箭头bitmap的宽度
	private int mBmpHeight = 0;			//涨幅|跌幅箭头的高度
	private boolean mHasArrow = false;	//是否启用涨幅|跌幅提示箭头
	
	/**
	 * When true, doDraw splits the available width into a name/code half and a price half.
	 */
	private boolean mHasNameCode = false;
	private String mGoodsName = "--";
	private String mGoodsCode = "--";
	private boolean mIsMargin = false;
	private int mNameColor = Color.GRAY;
	private int mCodeColor = Color.GRAY;
	private int mNameSize = 12;
	private int mCodeSize = 12;
	
	private OptionalInfo mOptionalInfo = null;
	
	private Bitmap mBmpNaviLeft = null;
	private Bitmap mBmpNaviRight = null;
	/**
	 * Written by doDraw each time the arrows are drawn; the size comes from the left arrow bitmap
	 * in init.
	 */
	private float mNaviLeftLeft = 0;
	private float mNaviLeftTop = 0;
	private float mNaviRightLeft = 0;
	private float mNaviRightTop = 0;
	private float mNaviWidth = 0;
	private float mNaviHeight = 0;
	private boolean mHasNaviArrows = false;
	/**
	 * Pixel inset of the flag label inside its outlined box.
	 */
	private int mMarginFlagPaddings = 2;
	private int mMarginFlagTextSize = 12;
	
	public PriceLayer(Context context) {
		super(context);
		
		init(context);
	}
	
	/**
	 * Converts the resource sizes to pixels and decodes the navigation bitmaps. Both arrows are
	 * given the left bitmap's width and height.
	 */
	private void init(Context context) {
		mOptionalInfo = DataModule.getInstance().getOptionalInfo();
		
		Resources res = getContext().getResources();
		
		this.mNameSize = MetricsUtils.sp2px(getContext(), MetricsUtils.getXmlRawValue(getContext(), R.dimen.txt_goodsname));
		this.mCodeSize = MetricsUtils.sp2px(getContext(), MetricsUtils.getXmlRawValue(getContext(), R.dimen.txt_goodscode));
		
		this.mMarginFlagPaddings = MetricsUtils.dip2px(getContext(), 2);
		this.mMarginFlagTextSize = MetricsUtils.sp2px(getContext(), 12);
			
		mNameColor = res.getColor(R.color.txt_goodsname);
		mCodeColor = res.getColor(R.color.txt_goodscode);
		
		if (mHasArrow) {
			mBmpRise = BitmapFactory.decodeResource(res, R.drawable.img_rise);
			mBmpFall = BitmapFactory.decodeResource(res, R.drawable.img_fall);
			
			mBmpWidth = mBmpRise.getWidth();
			mBmpHeight = mBmpRise.getHeight();
		}
		
		mBmpNaviLeft = BitmapFactory.decodeResource(res, R.drawable.img_navi_left_normal);
		mBmpNaviRight = BitmapFactory.decodeResource(res, R.drawable.img_navi_right_normal);
		
		mNaviWidth = mBmpNaviLeft.getWidth();
		mNaviHeight = mBmpNaviLeft.getHeight();
	}

	@Override
	public RectF prepareBeforeDraw(RectF screenRect) {
		getPaint().setColor(mColor);
		getPaint().setAntiAlias(true);
		getPaint().setTextAlign(Paint.Align.LEFT);

		mLeft = screenRect.left;
		mRight = screenRect.right;
		mTop = screenRect.top;
		mBottom = screenRect.bottom;
		
		mAvailHeight = mBottom - mTop - mPaddingTop - mPaddingBottom;
		mAvailWidth = mRight - mLeft - mPaddingLeft - mPaddingRight;
		
		
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF drawRect) {

	}

	@Override
	public void doDraw(Canvas canvas) {
		// Every x position below is measured from this padded left edge.
		float left = this.mLeft + this.mPaddingLeft;
		float availWidth;
		float priceLeft;
		if (this.mHasNameCode) {
			// With mAvailWidth 400 and left 10, the name block spans 10 to 210 and the price is
			// centred within 210 to 410.
			priceLeft = left + this.mAvailWidth/2;
			availWidth = this.mAvailWidth / 2;
			
			Paint pr = this.getPaint();
			pr.setTextSize(this.mNameSize);
			Paint.FontMetrics fontMetrics = pr.getFontMetrics();
			float fontHeight = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
			float textWidth = pr.measureText(this.mGoodsName);
			// Works out to minus the font's bottom metric, which lifts the name baseline.
			float e1 = (0.0F * (fontMetrics.descent - fontMetrics.ascent) - fontMetrics.bottom);
			
			pr.setTextSize(this.mCodeSize);
			fontMetrics = pr.getFontMetrics();
			float fontHeight2 = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
			float textWidth2 = pr.measureText(this.mGoodsCode);
			float e2 = (0.0F * (fontMetrics.descent - fontMetrics.ascent) - fontMetrics.bottom);
			
			pr.setTextSize(this.mMarginFlagTextSize);
			fontMetrics = pr.getFontMetrics();
			float flagHeight = (float)(Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
			float flagWidth = pr.measureText("融");
			
			// The name and the code are each centred in the left half by their own measured
			// widths.
			float startX = left + (this.mAvailWidth/2.0f - textWidth)/2.0f;
			float startX2 = left + (this.mAvailWidth/2.0f - textWidth2)/2.0f;
			float startY = (this.getHeight() - fontHeight - fontHeight2)/2.0f;
			pr.setTextSize(this.mNameSize);
			
			if (this.mOptionalInfo.hasGoods(this.mGoodsCode)) {
				pr.setColor(FontUtils.COLOR_TXT_OPTIONAL);
			} else {
				pr.setColor(this.mNameColor);
			}
			canvas.drawText(this.mGoodsName, startX, startY + e1 + fontHeight, pr);
			
			// The code is shifted left by half the flag's total width so that the code and flag
			// stay centred together. With a flag width of 12 and paddings of 2, the total is 16,
			// and the code moves 8 to the left. The box starts where the code text ends.
			if (this.mIsMargin) {
				float flagTotalWidth = flagWidth + this.mMarginFlagPaddings * 2;
				pr.setTextSize(this.mCodeSize);
				pr.setColor(this.mCodeColor);
				canvas.drawText(this.mGoodsCode, startX2 - flagTotalWidth/2, startY + e1 + fontHeight + fontHeight2, pr);
				//draw flag
				pr.setColor(FontUtils.COLOR_FLAG_MARIN);
				pr.setStyle(Paint.Style.STROKE);
				pr.setStrokeWidth(2.0f);
				// The box bottom sits 2 * paddings below the code baseline, and its top is
				// flagHeight above that.
				canvas.drawRect(new RectF(startX2 - flagTotalWidth/2 + textWidth2, startY + e1 + fontHeight + fontHeight2 + this.mMarginFlagPaddings*2 - flagHeight, startX2 + textWidth2 + flagTotalWidth/2, startY + e1 + fontHeight + fontHeight2 + this.mMarginFlagPaddings*2), pr);
				// Restoring the stroke width and fill style keeps later text from being drawn as
				// outlines.
				pr.setStrokeWidth(1.0f);
				pr.setTextSize(this.mMarginFlagTextSize);
				pr.setStyle(Paint.Style.FILL);
				canvas.drawText("融", startX2 - flagTotalWidth/2 + textWidth2 +this.mMarginFlagPaddings, startY + e1 + fontHeight + fontHeight2, pr);
			} else {
				pr.setTextSize(this.mCodeSize);
				pr.setColor(this.mCodeColor);
				canvas.drawText(this.mGoodsCode, startX2, startY + e1 + fontHeight + fontHeight2, pr);
			}
			if (this.mHasNaviArrows) {
				// Centres the arrows vertically in the padded height. The left arrow starts at the
				// half's left edge; the right arrow ends flush with the half's right edge.
				float top = (this.getHeight() - this.mPaddingTop - this.mPaddingBottom - this.mNaviHeight)/2.0f;
				this.mNaviLeftLeft = left;
				this.mNaviLeftTop = this.getTop() + top + this.mPaddingTop;
				
				this.mNaviRightLeft = left + this.mAvailWidth/2 - this.mNaviWidth;
				this.mNaviRightTop = this.getTop() + top + this.mPaddingTop;
				
				canvas.drawBitmap(this.mBmpNaviLeft, mNaviLeftLeft, mNaviLeftTop, getPaint());
				canvas.drawBitmap(this.mBmpNaviRight, mNaviRightLeft, mNaviRightTop, getPaint());
			}
			
			
		} else {
			priceLeft = left;
			availWidth = this.mAvailWidth;
		}
		
		//draw price
		getPaint().setColor(mPriceTextColor);
		getPaint().setTextSize(mPriceTextSize);
		
		Paint.FontMetrics fontMetrics = getPaint().getFontMetrics();
		float priceHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
		
		// The price baseline sits at the vertical middle of the available area.
		float startY = mTop + mAvailHeight/2 + mPaddingTop;
		float textWidth = getPaint().measureText(mPrice);
		
		// Centres the price in its area. For example, availWidth 200, priceLeft 210 and textWidth
		// 60 give a startX of 280.
		float startX = availWidth / 2 + priceLeft - textWidth/2;
		
		// The arrow is chosen by comparing the price colour with the rise and fall constants; any
		// other colour draws no arrow. The bitmap sits left of the text, which then shifts right
		// by half the bitmap width.
		if (mHasArrow) {
			if (mPriceTextColor == FontUtils.COLOR_RISE) {
				float Y= mTop + mPaddingTop + mAvailHeight/2 - mBmpHeight - ((priceHeight / 2 - mBmpHeight)/2);
				float X =  availWidth/2+priceLeft-textWidth/2-mBmpWidth/2;
				canvas.drawBitmap(mBmpRise, X, Y, getPaint());
				
				startX += mBmpWidth / 2;
			} else if (mPriceTextColor == FontUtils.COLOR_FALL) {
				float Y= mTop + mPaddingTop + mAvailHeight/2 - mBmpHeight - ((priceHeight / 2 - mBmpHeight)/2);
				float X =  availWidth/2+priceLeft-textWidth/2-mBmpWidth/2;
				canvas.drawBitmap(mBmpFall, X, Y, getPaint());
				
				startX += mBmpWidth / 2;
			}
		}
		// Fake bold is applied to the price only and reset so that the mZD and mZF row draws
		// regular.
		getPaint().setFakeBoldText(true);
		canvas.drawText(mPrice, startX, startY, getPaint());
		getPaint().setFakeBoldText(false);
		
		// The next row's baseline is half a price line plus half the row space below the price.
		startY += priceHeight/2 + mRowSpace/2;
		//draw zhangdie
		getPaint().setColor(mZDTextColor);
		getPaint().setTextSize(mZDTextSize);
				
		canvas.drawText(mZD, mPadding + priceLeft, startY, getPaint());
		
		float textWidth2 = getPaint().measureText(mZF);
		
		//draw zhangfu
		getPaint().setColor(mZFTextColor);
		getPaint().setTextSize(mZFTextSize);
				
		// mZF is placed at the right of the price area, pulled in by mPadding and its measured
		// width.
		canvas.drawText(mZF, priceLeft +availWidth- textWidth2 - mPadding, startY, getPaint());
	}
	
	/**
	 * These setters only store values; the new text, sizes and colours appear on the next doDraw.
	 */
	public void setZDTextSize(int textSize) {
		mZDTextSize = textSize;
	}
	
	public void setZDTextColor(int color) {
		mZDTextColor = color;
	}
	
	public void setZFTextSize(int textSize) {
		mZFTextSize = textSize;
	}
	
	public void setZFTextColor(int color) {
		mZFTextColor = color;
	}
	
	public void setPriceTextSize(int textSize) {
		mPriceTextSize = textSize;
	}
	
	public void setPriceTextColor(int color) {
		mPriceTextColor = color;
	}
	
	public void setZDText(String zd) {
		mZD = zd;
	}
	
	public void setZFText(String zf) {
		mZF = zf;
	}
	
	public void setPriceText(String price) {
		mPrice = price;
	}
	
	public void setPadding(int padding) {
		mPadding = padding;
	}
	
	public void setRowSpace(int rowSpace) {
		mRowSpace = rowSpace;
	}
	
	public void setHasNameCode(boolean hasNameCode) {
		this.mHasNameCode = hasNameCode;
	}
	
	public void setGoodsName(String goodsName) {
		this.mGoodsName = goodsName;
	}
	
	public void setNameColor(int color) {
		this.mNameColor = color;
	}
	
	public void setGoodsCode(String goodsCode) {
		this.mGoodsCode = goodsCode;
	}
	
	public void setHasNaviArrows(boolean hasNaviArrows) {
		this.mHasNaviArrows = hasNaviArrows;
	}
	
	public void setIsMargin(boolean isMargin) {
		this.mIsMargin = isMargin;
	}
	
	@Override
	public boolean onActionDown(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (x >= mNaviLeftLeft && x <= mNaviLeftLeft + mNaviWidth && y >= getTop() + mPaddingTop && y <= getBottom() - mPaddingBottom) {
			if (this.mHasNaviArrows && mNaviListener != null) {
				mNaviListener.onNaviLeft();
			}
		} else if (x >= mNaviRightLeft && x <= mNaviRightLeft + mNaviWidth && y >= getTop() + mPaddingTop && y <= getBottom() - mPaddingBottom) {
			if (this.mHasNaviArrows && mNaviListener != null) {
				mNaviListener.onNaviRight();
			}
		} else {
			return super.onActionDown(event);
		}
		
		return true;
	}
	
	/**
	 * Optional; while it is null, arrow touches are consumed without any callback.
	 */
	private OnNaviListener mNaviListener = null;
	public void setOnNaviListener(OnNaviListener listener) {
		mNaviListener = listener;
	}
}
