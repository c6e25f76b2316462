/*
 * Draws a grid of cells, each showing an optional extra label, a label, and a value right-aligned
 * at the cell's end. Cells are built from an XML data resource, with the label text and the item
 * name as tag. Values and value colours are pushed later by key through onRendering.
 * prepareBeforeDraw must run before doDraw to fix the line height. doDraw also records each cell's
 * rect, which the down and up handlers compare against to report clicks to the listener.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.tangram.TangramNode;
import com.gallenia.libs.tangram.helper.IDataRender;
import com.gallenia.libs.tangram.parser.ItemDataParser;

import java.util.ArrayList;
import java.util.List;

/**
 * 键值文字表格：每格一个KVTextAtom，左边是附加标签，其后是标签，右端是值。
 * 格子按行（setItemVertical(true)时按列）依次填入row×col的表格，文字多于格子时增加列和行。
 * <p/>
 * 数据（setData或样式的data属性）是ItemDataParser的文档：每个item的name是标签（tag），
 * 内容是"标签"或"附加标签,标签"，值由程序写入（DataRenderHelper按tag写入值）。
 * 未给高度时，图层高度是各行文字加上下内边距。
 */
public class KVTextLayer extends ChartLayer implements IDataRender {

	public interface OnTextClickListener {
		public void onTextClick(KVTextAtom atom);
	}

	/**
	 * The inherited text is the value. The label and extra label are drawn before it, each in its
	 * own colour.
	 */
	public static class KVTextAtom extends TextLayer.TextAtom {
		private String mExLabel = "";
		private String mLabel = "";
		private int mExLabelColor = Color.GRAY;
		private int mLabelColor = Color.GRAY;
		private boolean mIsExLabelFilled = false;

		/**
		 * @param label 标签
		 * @param text  值
		 * @param color 标签和值的颜色
		 */
		public KVTextAtom(String label, String text, int color) {
			// The label starts with the value colour; setData overrides it with the layer's label
			// colour.
			super(text, color);
			mLabel = label;
			mLabelColor = color;
		}

		public void setExLabel(String exLabel) {
			mExLabel = exLabel;
		}

		public void setExLabelColor(int color) {
			mExLabelColor = color;
		}

		/**
		 * 附加标签是否画在实心的底色块上（底色为附加标签的颜色，文字为白色）
		 */
		public void setExLabelFilled(boolean filled) {
			mIsExLabelFilled = filled;
		}

		public String getLabel() {
			return mLabel;
		}

		public void setLabel(String label) {
			mLabel = label;
		}

		public void setLabelColor(int color) {
			mLabelColor = color;
		}

	}

	private List<KVTextAtom> mLstAtoms = new ArrayList<KVTextAtom>();
	private int mRow = 1;
	private int mCol = 1;
	private boolean mIsItemVertical = false;
	private float mTextSize = 18;
	private int mTextColor = Color.BLACK;
	private int mLabelColor = Color.GRAY;
	private float mItemSpace = 8;
	private float mLineHeight = 0;

	private KVTextAtom mPressedAtom = null;
	private OnTextClickListener mTextClickListener = null;

	public KVTextLayer(Context context) {
		super(context);
	}

	/**
	 * 实际的列数和行数：格子不够时先加列，再加行
	 */
	private int[] getGrid() {
		// Rows stay as configured and only columns grow, to ceil(count / rows). For example, rows
		// 2 and cols 2 with 7 cells gives 2 x 4. Values below 1 count as 1.
		int rows = Math.max(1, mRow);
		int cols = Math.max(1, mCol);
		int count = mLstAtoms.size();
		if (rows * cols < count) {
			cols = (count + rows - 1) / rows;
		}
		return new int[] { rows, cols };
	}

	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		getPaint().setTextSize(mTextSize);
		getPaint().setAntiAlias(true);
		Paint.FontMetrics fm = getPaint().getFontMetrics();
		// The line height is one text line plus 2 px. Without a height percent, the layer is this
		// line height times the row count, plus padding.
		mLineHeight = (float) Math.ceil(fm.descent - fm.ascent) + 2;

		mLeft = rect.left;
		mTop = rect.top;
		mRight = rect.right;
		mBottom = mHeightPercent > 0 ? rect.bottom : mTop + mLineHeight * getGrid()[0] + mPaddingTop + mPaddingBottom;
		return new RectF(mLeft, mTop, mRight, mBottom);
	}

	@Override
	public void rePrepareWhenDrawing(RectF rect) {
	}

	@Override
	public void doDraw(Canvas canvas) {
		Paint paint = getPaint();
		paint.setTextSize(mTextSize);
		paint.setPathEffect(null);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextAlign(Paint.Align.LEFT);
		Paint.FontMetrics fm = paint.getFontMetrics();

		int[] grid = getGrid();
		float cellWidth = getAvailWidth() / grid[1];
		float cellHeight = getAvailHeight() / grid[0];
		for (int i = 0; i < mLstAtoms.size(); i++) {
			KVTextAtom atom = mLstAtoms.get(i);
			// Cells fill across rows by default, or down columns when item-vertical is set. In a 2
			// x 4 grid, cell 5 sits at row 1, column 1 when filling across, or at row 1, column 2
			// when filling down.
			int row = mIsItemVertical ? i % grid[0] : i / grid[1];
			int col = mIsItemVertical ? i / grid[0] : i % grid[1];
			float left = mLeft + mPaddingLeft + col * cellWidth;
			float top = mTop + mPaddingTop + row * cellHeight;
			float right = left + cellWidth - mItemSpace;
			atom.mAreaRect.set(left, top, left + cellWidth, top + cellHeight);
			// Centres the font's top-to-bottom box vertically in the cell. fm.top is negative, so
			// subtracting it moves from the box top to the baseline.
			float baseY = top + (cellHeight - fm.bottom + fm.top) / 2 - fm.top;

			float x = left;
			if (atom.mExLabel != null && atom.mExLabel.length() > 0) {
				float width = paint.measureText(atom.mExLabel);
				if (atom.mIsExLabelFilled) {
					paint.setColor(atom.mExLabelColor);
					// The filled block runs from ascent to descent and is 4 px wider than the
					// text, which is inset 2 px.
					canvas.drawRect(x, baseY + fm.ascent, x + width + 4, baseY + fm.descent, paint);
					paint.setColor(Color.WHITE);
					canvas.drawText(atom.mExLabel, x + 2, baseY, paint);
				} else {
					paint.setColor(atom.mExLabelColor);
					canvas.drawText(atom.mExLabel, x, baseY, paint);
				}
				x += width + mItemSpace;
			}
			if (atom.mLabel != null) {
				paint.setColor(atom.mLabelColor);
				canvas.drawText(atom.mLabel, x, baseY, paint);
			}
			if (atom.getText() != null) {
				paint.setColor(atom.getTextColor());
				canvas.drawText(atom.getText(), right - paint.measureText(atom.getText()), baseY, paint);
			}
		}
	}

	public void addText(KVTextAtom atom) {
		mLstAtoms.add(atom);
	}

	public void clearTexts() {
		mLstAtoms.clear();
	}

	public List<KVTextAtom> getKVTextAtoms() {
		return mLstAtoms;
	}

	/**
	 * 返回标签为tag的文字，没有时返回null
	 */
	public KVTextAtom getKVTextAtom(String tag) {
		for (int i = 0; i < mLstAtoms.size(); i++) {
			if (tag.equals(mLstAtoms.get(i).getTag())) {
				return mLstAtoms.get(i);
			}
		}
		return null;
	}

	/**
	 * 用XML资源中的数据替换所有文字
	 */
	public void setData(int resId) {
		// The old cells are dropped even when the resource yields no items, which leaves the layer
		// empty.
		mLstAtoms.clear();
		ItemDataParser parser = ItemDataParser.getInstance();
		parser.loadXmlResource(getContext(), resId);
		List<ItemDataParser.Item> items = parser.getItems(String.valueOf(resId));
		if (items == null) {
			return;
		}
		for (int i = 0; i < items.size(); i++) {
			ItemDataParser.Item item = items.get(i);
			String text = item.getText() == null ? "" : item.getText();
			KVTextAtom atom = new KVTextAtom(text, "", mTextColor);
			atom.setLabelColor(mLabelColor);
			atom.setExLabelColor(mLabelColor);
			int comma = text.indexOf(',');
			// Text before the first comma is the extra label and the rest is the label, so 'A,B,C'
			// gives A and B,C. Text without a comma is all label.
			if (comma >= 0) {
				atom.setExLabel(text.substring(0, comma));
				atom.setLabel(text.substring(comma + 1));
			}
			atom.setTag(item.getName());
			mLstAtoms.add(atom);
		}
	}

	/**
	 * 把值写入标签为key的文字；"标签_color"给出该文字值的颜色（整数）
	 */
	@Override
	public void onRendering(String key, String value) {
		KVTextAtom atom = getKVTextAtom(key);
		if (atom != null) {
			// An exact tag match wins, so a cell whose tag itself ends in _color gets the value as
			// text.
			atom.setText(value);
		} else if (key.endsWith("_color")) {
			atom = getKVTextAtom(key.substring(0, key.length() - "_color".length()));
			// The colour must be a signed decimal integer, such as the int form of an ARGB value;
			// any other text is ignored.
			if (atom != null && value.matches("-?\\d+")) {
				atom.setTextColor(Integer.parseInt(value));
			}
		}
	}

	public void setRow(int row) {
		mRow = row;
	}

	public void setCol(int col) {
		mCol = col;
	}

	public void setItemVertical(boolean vertical) {
		mIsItemVertical = vertical;
	}

	public void setTextSize(float size) {
		mTextSize = size;
	}

	/**
	 * 之后由数据生成的文字使用的值的颜色
	 */
	public void setTextColor(int color) {
		mTextColor = color;
	}

	public void setOnTextClickListener(OnTextClickListener listener) {
		mTextClickListener = listener;
	}

	@Override
	public boolean onActionDown(MotionEvent e) {
		float x = e.getX();
		float y = e.getY();
		// A touch outside the layer returns false without clearing an earlier pressed cell;
		// onActionUp always clears it.
		if (x < mLeft || x > mRight || y < mTop || y > mBottom) {
			return false;
		}
		mPressedAtom = null;
		// Cells are only hit-tested when a listener is set, so without one the layer never claims
		// the down event.
		if (mTextClickListener != null) {
			for (int i = 0; i < mLstAtoms.size(); i++) {
				if (mLstAtoms.get(i).contains(x, y)) {
					mPressedAtom = mLstAtoms.get(i);
					break;
				}
			}
		}
		return mPressedAtom != null;
	}

	/**
	 * 在按下的同一格文字上抬起时触发点击
	 */
	@Override
	public void onActionUp(MotionEvent e) {
		KVTextAtom atom = mPressedAtom;
		mPressedAtom = null;
		// Before the first draw every cell rect is empty, so no click can fire.
		if (atom != null && atom.contains(e.getX(), e.getY()) && mTextClickListener != null) {
			mTextClickListener.onTextClick(atom);
		}
	}

	@Override
	public void onApplyStyle(TangramNode style) {
		super.onApplyStyle(style);
		if (style != null) {
			mRow = style.getIntAttribute("rows", mRow);
			mCol = style.getIntAttribute("columns", mCol);
			mIsItemVertical = style.getBooleanAttribute("itemVertical", mIsItemVertical);
			mTextSize = style.getDimension2(getContext(), "textSize", mTextSize);
			mTextColor = style.getColorAttribute(getContext(), "textColor", mTextColor);
			mLabelColor = style.getColorAttribute(getContext(), "labelColor", mLabelColor);
			// Data is read last, after the colours, so cells built from it use the style's
			// colours.
			int refId = style.getResourceIdAttribute(getContext(), "data");
			if (refId != 0) {
				setData(refId);
			}
		}
	}
}
