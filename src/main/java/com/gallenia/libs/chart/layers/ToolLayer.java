/*
 * Draws a single row of equal-width selectable text items separated by divider lines, and reports
 * which item the user taps. prepareBeforeDraw derives each item's width and the strip height from
 * the bounds, item count, text size and paddings. doDraw then writes each item's area rect, and
 * onActionDown and onActionUp hit-test against those rects, so taps only register after a draw. A
 * tap selects an item only when a click listener is set and the down and up events land on the
 * same item. Style attributes can override text color, text size and item vertical paddings.
 */
package com.gallenia.libs.chart.layers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.gallenia.libs.tangram.TangramNode;

import java.util.ArrayList;
import java.util.List;

public class ToolLayer extends ChartLayer {
	/**
	 * Each atom's mAreaRect is reused as its hit area.
	 */
	private List<TextLayer.TextAtom> mLstTexts=new ArrayList<>();
	private float mTextHeight=0;
	private float mTextSize=18;
	private int mItemTextColor= Color.GRAY;
	private int mItemSelectedTextColor=Color.BLACK;
	private int mItemBgColor=Color.WHITE;
	private int mItemSelectedBgColor=Color.LTGRAY;
	private int mDividerColor=Color.GRAY;
	private int mDividerWidth=1;
	private float mItemPaddingTop=8;
	private float mItemPaddingBottom=8;
	private float mPerWidth=0;
	private float mPerHeight=0;

	/**
	 * Index of the item drawn as selected; an index that matches no position leaves every item
	 * unhighlighted.
	 */
	private int mCurrIndex=0;
	/**
	 * Item under the pointer since the down event; cleared on the up event.
	 */
	private TextLayer.TextAtom mCurrAtom=null;
	private OnItemClickListener mItemClickListener=null;
	public interface OnItemClickListener{
		void onItemClick(int position);
	}


	public ToolLayer(Context context) {
		super(context);
	}
	
	@Override
	public RectF prepareBeforeDraw(RectF rect) {
		getPaint().setColor(mColor);
		getPaint().setTextSize(mTextSize);
		getPaint().setAntiAlias(true);
		getPaint().setTextAlign(Paint.Align.LEFT);
		//计算各个item的宽度--等宽显示
		mLeft=rect.left;
		mRight=rect.right;
		int count=mLstTexts.size();
		if(count>0) {
			// Equal widths after paddings and dividers. For example, 400 px wide with no padding,
			// 3 items and divider 1 gives (400 - 2) / 3 ≈ 132.67.
			mPerWidth = (mRight - mLeft - mPaddingLeft - mPaddingRight-(count-1)*mDividerWidth) / count;
		}else{
			mPerWidth = (mRight - mLeft - mPaddingLeft - mPaddingRight);
		}

		Paint.FontMetrics fontMetric = getPaint().getFontMetrics();
		// Rounds the ascent-to-descent span up and adds 2 px, so a span of 20.3 gives 23.
		mTextHeight=(float)((Math.ceil(fontMetric.descent-fontMetric.ascent))+2);
		mPerHeight=mTextHeight+mItemPaddingBottom+mItemPaddingTop;

		mTop=rect.top;
		// Strip height does not depend on item count; the returned rect tells the caller how much
		// vertical space this layer uses.
		mBottom=mTop+mTextHeight+mPaddingTop+mPaddingBottom+mItemPaddingTop+mItemPaddingBottom;
		return new RectF(mLeft,mTop,mRight,mBottom);
	}

	@Override
	public void doDraw(Canvas canvas) {
		Paint.FontMetrics fontMetric = getPaint().getFontMetrics();

		float startX=mLeft+mPaddingLeft;//开始X
		// Baseline that centers the font's top-to-bottom box within the whole strip height,
		// paddings included.
		float centerY=mTop+((mBottom-mTop)-fontMetric.bottom+fontMetric.top)/2-fontMetric.top;

		float halfBorderWidth=getBorderWidth();
		//显示标题
		for(int i=0;i<mLstTexts.size();i++){
			TextLayer.TextAtom atom=mLstTexts.get(i);
			getPaint().setTextAlign(Paint.Align.CENTER);//居中显示
			// The item rect is inset by the border width on every side.
			float fTop=mTop+mPaddingTop+halfBorderWidth;
			float fRight=startX+mPerWidth-halfBorderWidth;
			float fBottom=mBottom-mPaddingBottom-halfBorderWidth;
			atom.mAreaRect.left=startX+halfBorderWidth;
			atom.mAreaRect.top=fTop;
			atom.mAreaRect.right=fRight;
			atom.mAreaRect.bottom=fBottom;

			// Fills the item background first, then switches the paint to the matching text color.
			if(mCurrIndex==i){//选中状态
				getPaint().setColor(mItemSelectedBgColor);
				getPaint().setStyle(Paint.Style.FILL);
				canvas.drawRect(atom.mAreaRect,getPaint());

				getPaint().setColor(mItemSelectedTextColor);
			}else{
				getPaint().setColor(mItemBgColor);
				getPaint().setStyle(Paint.Style.FILL);
				canvas.drawRect(atom.mAreaRect,getPaint());

				getPaint().setColor(mItemTextColor);
			}
			canvas.drawText(atom.getText(), startX+mPerWidth/2, centerY, getPaint());
			//显示分隔线
			if(i!=mLstTexts.size()-1) {
				getPaint().setStrokeWidth(mDividerWidth);
				getPaint().setColor(mDividerColor);
				canvas.drawLine(startX+mPerWidth,mTop+mPaddingTop,startX+mPerWidth+mDividerWidth,mBottom-mPaddingBottom, getPaint());
			}
			startX+=mPerWidth+mDividerWidth;//开始位置
		}
	}

	/**
	 * Geometry changes only in prepareBeforeDraw.
	 */
	@Override
	public void rePrepareWhenDrawing(RectF rect) {
	}
	
	public void addText(TextLayer.TextAtom atom){
		mLstTexts.add(atom);
	}

	public void addText(int position,TextLayer.TextAtom atom){
		// Inserting shifts later items, so mCurrIndex may then point at a different item.
		mLstTexts.add(position,atom);
	}

	public void addText(String text,int color){
		TextLayer.TextAtom atom=new TextLayer.TextAtom(text,color);
		addText(atom);
	}

	public void removeText(TextLayer.TextAtom atom){
		mLstTexts.remove(atom);
	}

	//获取当前被选中的选项
	public int getCurrentItem(){
		return mCurrIndex;
	}

	//设置选中第几项
	public void setCurrentItem(int index){
		// Does not repaint; the change shows on the next draw.
		this.mCurrIndex=index;
	}

	public void setItemTextSize(int textSize){
		this.mTextSize=textSize;
	}

	public void clearTexts() {
		mLstTexts.clear();
	}

	public void setItemBackgroundColor(int color) {
		this.mItemBgColor = color;
	}

	public void setItemSelectedBackgroundColor(int color) {
		this.mItemSelectedBgColor = color;
	}

	public void setItemTextColor(int color) {
		this.mItemTextColor = color;
	}

	public void setItemSelectedTextColor(int color) {
		this.mItemSelectedTextColor = color;
	}

	@Override
	public void onActionUp(MotionEvent e) {
		float ex=e.getX();
		float ey=e.getY();
		// The up event must fall inside the strip and on the atom captured at down; releasing
		// elsewhere changes nothing.
		if(ex>=mLeft && ex<=mRight && ey>=mTop && ey<=mBottom){
			if(mCurrAtom!=null && mCurrAtom.contains(ex, ey)){
				mCurrIndex=mLstTexts.indexOf(mCurrAtom);
				//触发点击事件
				if(mItemClickListener!=null){
					mItemClickListener.onItemClick(mCurrIndex);
				}
			}
		}

		// Repaints only when a press was in progress.
		if(mCurrAtom!=null){
			mCurrAtom =null;
			repaint();//重绘选项卡
		}
	}

	@Override
	public boolean onActionDown(MotionEvent e) {
		boolean success=false;
		float ex=e.getX();
		float ey=e.getY();
		if(ex>=mLeft && ex<=mRight && ey>=mTop && ey<=mBottom){
			for(int i=0;i<mLstTexts.size();i++){
				TextLayer.TextAtom atom=mLstTexts.get(i);
				// An atom is captured only when a listener exists, so without one no selection
				// happens.
				if(atom.contains(ex, ey) && mItemClickListener!=null){
					mCurrAtom =atom;
					break;
				}
			}
			// Any touch inside the strip is consumed, even if it misses every item.
			success=true;
		}
		
		return success;
	}
	
	public void setOnItemClickListener(OnItemClickListener listener){
		this.mItemClickListener=listener;
	}
	
	@Override
	public void onApplyStyle(TangramNode node){
		super.onApplyStyle(node);
		if(node!=null){
			// textColor sets mColor, which prepareBeforeDraw applies to the paint; the current
			// values serve as defaults.
			mColor=node.getColorAttribute(getContext(),"textColor",mColor);
			mTextSize=node.getDimension2(getContext(),"textSize",mTextSize);
			mItemPaddingTop=node.getDimension2(getContext(),"itemPaddingTop",mItemPaddingTop);
			mItemPaddingBottom=node.getDimension2(getContext(),"itemPaddingBottom",mItemPaddingBottom);
		}
	}


}
