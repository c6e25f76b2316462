package com.gallenia.libs.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: Tree children data item.
 *               May has child or not.
 *               @Save other data except for [id] and [name].
 */

public class TreeChild extends TreeItem {
	private	List<TreeItem> mLstTreeItems = new ArrayList<TreeItem>();
	private boolean		 mIsExpand = false;
	
	public TreeChild (int id, String name) {
		super(id, name);
	}
	
	/**
	 * Null is ignored, so the list never holds null entries.
	 */
	public void addItem(TreeItem item){
		if(item == null){
			return;
		}
		
		mLstTreeItems.add(item);
	}

	public boolean removeItem(TreeItem item){
		return mLstTreeItems.remove(item);
	}
	
	/**
	 * Returns the live list, so edits through it change this node directly.
	 */
	public List<TreeItem> getItems(){
		return mLstTreeItems;
	}
	
	public int getItemCount(){
		return mLstTreeItems.size();
	}
	
	public boolean isExpand(){
		return mIsExpand;
	}
	
	public void setExpand(boolean isExpand){
		mIsExpand = isExpand;
	}
	
	public boolean hasItems(){
		return mLstTreeItems.size() > 0;
	}
}
