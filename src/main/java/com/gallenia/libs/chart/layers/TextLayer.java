/*
 * Draws a single line of text pieces left to right, each with its own colour and tag, built from
 * an XML data resource or added in code. prepareBeforeDraw measures the line height that doDraw
 * then uses to place the baseline. doDraw also records each piece's rect for later hit tests.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.parser.ItemDataParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 一行文字：各段文字自左向右排列，每段有自己的颜色和标签。
 * <p/>
 * 数据（setData或样式的data属性）是ItemDataParser的文档：每个item的name是标签，
 * 内容是文字，可在最后一个逗号后跟颜色，例如 {@code <item name="ma5">MA5:--,#FF8800</item>}。
 * 未给高度时，图层高度是一行文字加上下内边距。
 */
public class TextLayer extends ChartLayer {

	public static class TextAtom {
		private String mText = "";
		private int mTextColor = Color.BLACK;
		private String mTag = null;
		/**
		 * 文字上一次绘制时所占的区域，用于点击判断
		 */
		public RectF mAreaRect = new RectF();

		public TextAtom(String text, int color) {
			mText = text;
			mTextColor = color;
		}

		public String getText() {
			return mText;
		}

		public void setText(String text) {
			mText = text;
		}

		public int getTextColor() {
			return mTextColor;
		}

		public void setTextColor(int color) {
			mTextColor = color;
		}

		public String getTag() {
			return mTag;
		}

		public void setTag(String tag) {
			mTag = tag;
		}

		/**
		 * Uses the rect from the last doDraw; before any draw it is empty and contains no point.
		 */
		public boolean contains(float x, float y) {
			return mAreaRect.contains(x, y);
		}
	}

	private List<TextAtom> mLstTexts = new ArrayList<TextAtom>();
	private float mTextSize = 18;
	private float mTextSpace = 12;
	private float mTextHeight = 0;

	public TextLayer(Context context) {
		super(context);
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		getPaint().setTextSize(mTextSize);
		getPaint().setAntiAlias(true);
		getPaint().setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// The line height is one text line plus 2 px. Plus padding, it becomes the layer's height
		// unless a height percent is given.
		mTextHeight = (float) Math.ceil(fm.descent - fm.ascent) + 2;

		mLeft = rect.left;
		mTop = rect.top;
		mRight = rect.right;
		mBottom = mHeightPercent > 0 ? rect.bottom : mTop + mTextHeight + mPaddingTop + mPaddingBottom;
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
	}

	@Override
	public void doDraw(Canvas canvas) {
		getPaint().setTextSize(mTextSize);
		getPaint().setStyle(Paint.Style.FILL);
		getPaint().setPathEffect(null);
		getPaint().setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// 文字在第一行里垂直居中，图层比一行高时（例如叠放在图上）文字在顶部
		float lineHeight = Math.min(getAvailHeight(), mTextHeight);
		// Centres the font box within lineHeight. Since fm.top is negative, subtracting it turns
		// the box top into a baseline.
		float baseY = mTop + mPaddingTop + (lineHeight - fm.bottom + fm.top) / 2 - fm.top;

		float x = mLeft + mPaddingLeft;
		for (int i = 0; i < mLstTexts.size(); i++) {
			TextAtom atom = mLstTexts.get(i);
			float width = getPaint().measureText(atom.getText());
			// The hit rect spans the measured text width but the full layer height, not just the
			// line.
			atom.mAreaRect.set(x, mTop, x + width, mBottom);
			getPaint().setColor(atom.getTextColor());
			// The listener runs after the piece's colour is set and before the piece is drawn, so
			// it can change the paint for piece i.
			if (mDrawingListener != null) mDrawingListener.onDrawing(getPaint(), i);
			canvas.drawText(atom.getText(), x, baseY, getPaint());
			// Each next piece starts one text space after the previous piece's measured width.
			x += width + mTextSpace;
		}
	}

	public void addText(TextAtom atom) {
		mLstTexts.add(atom);
	}

	public void clearTexts() {
		mLstTexts.clear();
	}

	/**
	 * 返回标签为tag的文字，没有时返回null
	 */
	public TextAtom getTextAtom(String tag) {
		for (int i = 0; i < mLstTexts.size(); i++) {
			if (tag.equals(mLstTexts.get(i).getTag())) {
				return mLstTexts.get(i);
			}
		}
		return null;
	}

	/**
	 * 用XML资源中的数据替换所有文字
	 */
	public void setData(int resId) {
		// The list is cleared first, so a resource with no items empties the layer.
		mLstTexts.clear();
		ItemDataParser parser = ItemDataParser.getInstance();
		parser.loadXmlResource(getContext(), resId);
		List<ItemDataParser.Item> items = parser.getItems(String.valueOf(resId));
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			ItemDataParser.Item item = items.get(i);
			String text = item.getText() == null ? "" : item.getText();
			// Pieces without a colour use mColor as it is now. onApplyStyle reads textColor before
			// data, so the style's colour applies to them.
			int color = mColor;
			int comma = text.lastIndexOf(',');
			// Only a '#' right after the last comma counts as a colour, so 'A,B' keeps its comma
			// and text. An unparsable colour makes Color.parseColor throw
			// IllegalArgumentException.
			if (comma >= 0 && text.startsWith("#", comma + 1)) {
				color = Color.parseColor(text.substring(comma + 1).trim());
				text = text.substring(0, comma);
			}
			TextAtom atom = new TextAtom(text, color);
			atom.setTag(item.getName());
			mLstTexts.add(atom);
		}
	}

	@Override
	public void onApplyStyle(TangramNode style) {
		super.onApplyStyle(style);
		if (style != null) {
			mColor = style.getColorAttribute(getContext(), "textColor", mColor);
			mTextSize = style.getDimension2(getContext(), "textSize", mTextSize);
			mTextSpace = style.getDimension2(getContext(), "textSpace", mTextSpace);
			int refId = style.getResourceIdAttribute(getContext(), "data");
			if (refId != 0) {
				setData(refId);
			}
		}
	}
}
