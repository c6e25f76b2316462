/*
 * Shows a title bar whose menu items are placed into one of three horizontal rows, chosen by each
 * item's position string: left-aligned, right-aligned, or a full-width centered row. The
 * constructors build these rows once; each add call creates the item view through the inherited
 * factory methods and appends it to its row. notifyBarSetChanged empties all three rows, then
 * re-adds every item from the bar menu, using its list index as the item ID.
 */
package com.gallenia.libs.bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallenia.libs.tangram.TangramNode;

import java.util.List;

public class TitleBar extends Bar {
	/**
	 * The three rows are created in init() and never replaced, so every later add and clear works
	 * on the same containers.
	 */
	private LinearLayout mLeftContent = null;
	private LinearLayout mRightContent = null;
	private LinearLayout mCenterContent = null;
	
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleBar(Context context) {
		super(context);
		init();
	}
	
	/**
	 * Rows are added left, right, then center; the center row spans the full width and is added
	 * last, so it is drawn above the side rows where they overlap.
	 */
	private void init(){
		
		// 左侧内容容器
		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mLeftContent = new LinearLayout(getContext());
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		leftParams.addRule(RelativeLayout.CENTER_VERTICAL);
		mLeftContent.setLayoutParams(leftParams);
		mLeftContent.setGravity(Gravity.CENTER);
		mLeftContent.setOrientation(LinearLayout.HORIZONTAL);
		addView(mLeftContent);
		
		// 右侧内容容器
		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		mRightContent = new LinearLayout(getContext());
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		rightParams.addRule(RelativeLayout.CENTER_VERTICAL);
		
		mRightContent.setLayoutParams(rightParams);
		mRightContent.setGravity(Gravity.CENTER);
		mRightContent.setOrientation(LinearLayout.HORIZONTAL);
		addView(mRightContent);
		
		// 中间内容容器
		RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		mCenterContent = new LinearLayout(getContext());
		centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		mCenterContent.setLayoutParams(centerParams);
		mCenterContent.setGravity(Gravity.CENTER);
		mCenterContent.setOrientation(LinearLayout.HORIZONTAL);
		addView(mCenterContent);
		
		setItemSelectable(false);
	}
	
	/**
	 * 根据显示的位置获取对应的布局,用于添加Item时
	 */
	private LinearLayout getContentByPosition(String position){
		// Matching is exact and case-sensitive; a null or unknown position yields null, and
		// callers then leave the created view unattached.
		if ("left".equals(position)) 
			return mLeftContent;
		else if ("right".equals(position)) 
			return mRightContent;
		else if("center".equals(position))
			return mCenterContent;
		else
			return null;
	}

	private View addCustomView(BarMenuCustomItem item, int itemID) {

		LinearLayout.LayoutParams params = null;
		// A fill item takes the whole width of its row, while other items only wrap their content.
		if(item.isFill()){
			params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT);
		}else{
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
		}

		View view = createCustomItem(item, itemID, params);
		
		LinearLayout content = getContentByPosition(item.getItemPosition());
		
		// With no matching row the view is still built and returned, but it is never shown.
		if (content != null){
			content.addView(view);
		}

		return view;
	}
	
	private TextView addTextButton(BarMenuTextItem item, int itemID) {

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		TextView button = createTextItem(item, itemID, params);
		LinearLayout content = getContentByPosition(item.getItemPosition());
		if (content != null)
			content.addView(button);

		return button;
	}
	
	private ImageView addImageButton(BarMenuImgItem item, int itemID) {
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		ImageView button = createImageItem(item, itemID, params);
		LinearLayout content = getContentByPosition(item.getItemPosition());
		if (content != null)
			content.addView(button);

		return button;
	}

	@Override
	public void addMenuItemNow(BarMenuItem item, int itemID) {
		// Items of any other subtype are silently skipped, with no view created.
		if (item instanceof BarMenuTextItem) {
			addTextButton((BarMenuTextItem)item, itemID);
		}else if (item instanceof BarMenuImgItem) {
			addImageButton((BarMenuImgItem)item, itemID);
		}else if (item instanceof BarMenuCustomItem) {
			addCustomView((BarMenuCustomItem)item, itemID);
		}
	}

	@Override
	public void addMenuItemNow(BarMenuItem item) {
		// The automatic ID counts the children already in all three rows, e.g. 2 left, 1 right and
		// 0 center gives ID 3.
		int itemID = mLeftContent.getChildCount() +  mRightContent.getChildCount() + mCenterContent.getChildCount();
		addMenuItemNow(item, itemID);

	}

	@Override
	public void notifyBarSetChanged() {
		// Clearing first keeps the rebuild from appending duplicates next to the existing views.
		clearAll();
		List<BarMenuItem> items = getBarMenu().getItems();
		for (int i = 0; i < items.size(); i++) {
			// Each item's ID is its index in the menu list, so IDs follow list order rather than
			// row order.
			addMenuItemNow(items.get(i), i);
		}

	}
	
	/**
	 * Clicks requested by ID have no effect in this bar.
	 */
	@Override
	public void performItemClick(int itemID) {
	}
	
	private void clearLeft(){
		if(mLeftContent != null){
			mLeftContent.removeAllViews();
			mLeftContent.removeAllViewsInLayout();
		}
	}
	
	private void clearCenter(){
		if(mCenterContent != null){
			mCenterContent.removeAllViews();
			mCenterContent.removeAllViewsInLayout();
		}
	}
	
	private void clearRight(){
		if(mRightContent != null){
			mRightContent.removeAllViews();
			mRightContent.removeAllViewsInLayout();
		}
	}
	
	/**
	 * Each clear step skips a row that is still null, so this is safe before init() has finished.
	 */
	private void clearAll(){
		clearLeft();
		clearCenter();
		clearRight();
	}
	
	@Override
	public void onApplyStyle(TangramNode styleNode) {
		super.onApplyStyle(styleNode);
		
	}
}
