/*
 * Draws a goods name above its code as two lines. The pair is centred vertically and placed left,
 * centre or right according to mTextAlign. Sizes and colours come from resources in init, but the
 * name size is recomputed from DataModule.G_QUOTELIST_TEXTSIZE on every draw. The name uses the
 * optional-text colour when the shared OptionalInfo holds the current code. The setters only store
 * values, so the caller has to trigger a redraw for changes to show.
 */
package cn.ixrira.page.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.OptionalInfo;
import cn.ixrira.utils.FontUtils;

import com.android.haitong.R;
import com.gallenia.libs.utils.MetricsUtils;

public class NameCodeView extends View {
	private int mNameColor = Color.GRAY;
	private int mCodeColor = Color.GRAY;
	
	private int mNameSize = 12;
	private int mCodeSize = 12;
	
	/**
	 * The placeholder shown until a value is set; both setters turn null back into it, so onDraw
	 * never measures null.
	 */
	private String mGoodsName = "--";
	private String mGoodsCode = "--";
	
	/**
	 * Read from DataModule in init and dereferenced in every onDraw, so it must not be null.
	 */
	private OptionalInfo mOptionalInfo = null;
	
	private Paint mPaint = null;
	private Paint.Align mTextAlign = Paint.Align.LEFT;	
	
	public NameCodeView(Context context) {
		super(context);
		init();
	}
	
	public NameCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public NameCodeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Shared by all three constructors so that each path ends with the same sizes, colours and
	 * paint.
	 */
	private void init() {
		mOptionalInfo = DataModule.getInstance().getOptionalInfo();
		
		Resources res = getContext().getResources();
		
		this.mNameSize = MetricsUtils.sp2px(getContext(), MetricsUtils.getXmlRawValue(getContext(), R.dimen.txt_goodsname));
		this.mCodeSize = MetricsUtils.sp2px(getContext(), MetricsUtils.getXmlRawValue(getContext(), R.dimen.txt_goodscode));
			
		mNameColor = res.getColor(R.color.txt_goodsname);
		mCodeColor = res.getColor(R.color.txt_goodscode);
		
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		// Alignment is done by computing startX in onDraw, so the paint itself stays left-aligned.
		mPaint.setTextAlign(Paint.Align.LEFT);
		
		// Clears the skip-drawing flag so that onDraw is called.
		setWillNotDraw(false);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Overrides the resource size on each draw, so a change to the global size takes effect on
		// the next draw.
		mNameSize = MetricsUtils.sp2px(getContext(), DataModule.G_QUOTELIST_TEXTSIZE);
		mPaint.setTextSize(mNameSize);
		Paint.FontMetrics fontMetrics = mPaint.getFontMetrics();
		float fontHeight = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
		float textWidth = mPaint.measureText(mGoodsName); 
		// The zero factor cancels the first term, so this is minus the font's bottom metric.
		// Adding it lifts the baseline so descenders stay inside the line.
		float baseline = 0 * (fontMetrics.descent - fontMetrics.ascent) 
				- fontMetrics.bottom;
		
		mPaint.setTextSize(mCodeSize);
		fontMetrics = mPaint.getFontMetrics();
		float fontHeight2 = (float) (Math.ceil(fontMetrics.descent - fontMetrics.ascent) + 2);
		float textWidth2 = mPaint.measureText(mGoodsCode); 
		float baseline2 = 0 * (fontMetrics.descent - fontMetrics.ascent) 
				- fontMetrics.bottom;
		
		float startX = getPaddingLeft(), startX2 = getPaddingLeft();
		// Each line is aligned by its own measured width. With CENTER, a 100-pixel view and
		// 40-pixel text give a startX of 30.
		if(mTextAlign == Paint.Align.CENTER) {
			startX = (getWidth() - textWidth)/2.0f;
			startX2 = (getWidth() - textWidth2)/2.0f;
			
		} else if(mTextAlign == Paint.Align.RIGHT) {
			startX = getWidth() - textWidth - getPaddingRight();
			startX2 = getWidth() - textWidth2 - getPaddingRight();
		} else {
			startX = getPaddingLeft();
			startX2 = getPaddingLeft();
		}
		
		// Centres the two-line block vertically. For a height of 60 and line heights of 20 and 16,
		// startY is 12; the name baseline sits at 32 plus baseline, and the code 16 pixels lower.
		float startY = (getHeight() - fontHeight - fontHeight2)/2.0f;
		mPaint.setTextSize(mNameSize);
		// The optional colour is chosen by looking up the code, not the name.
		if (mOptionalInfo.hasGoods(mGoodsCode)) {
			mPaint.setColor(FontUtils.COLOR_TXT_OPTIONAL);
		} else {
			mPaint.setColor(mNameColor);
		}
		canvas.drawText(mGoodsName, startX, startY + baseline + fontHeight, mPaint);
		
		mPaint.setTextSize(mCodeSize);
		mPaint.setColor(mCodeColor);
		canvas.drawText(mGoodsCode, startX2, startY + baseline + fontHeight + fontHeight2, mPaint);
	}
	
	public void setGoodsName(String goodsName) {
		this.mGoodsName = (goodsName != null) ? goodsName : "--";
	}
	
	public void setGoodsCode(String goodsCode) {
		this.mGoodsCode = (goodsCode != null) ? goodsCode : "--";
	}
	
	public void setNameColor(int color) {
		this.mNameColor = color;
	}
	
	public void setTextAlign(Paint.Align align) {
		mTextAlign = align;
	}
}
