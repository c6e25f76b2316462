package com.gallenia.libs.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: Tree items adapter.
 */
public abstract class TreeAdapter extends BaseAdapter {
	/**
	 * Type codes must stay in the range 0 to getViewTypeCount() - 1, because the list recycles
	 * views by type.
	 */
	private int TYPE_ITEM = 0;
	private int TYPE_CHILD = 1;
	private int TYPE_GROUP = 2;
	
	private Context		mContext = null;
	private List<TreeItem>	mLstItems = new ArrayList<TreeItem>();
	private List<TreeItem> mLstRawItems = null;
	
	/**
	 * The raw list is kept by reference and re-read on every updateTree(). Changes to it show only
	 * after updateTree() and notifyDataSetChanged().
	 */
	public TreeAdapter(Context context, List<TreeItem> lstItems){
		mContext = context;
		mLstRawItems = lstItems;
		
		updateTree();
	}

	@Override
	public int getCount() {
		return mLstItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mLstItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return mLstItems.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = null;
		
		// The type picks which abstract drawer is called and which cast is applied.
		int itemType = getItemViewType(position);
		if(itemType == TYPE_ITEM){
			item = getTreeItemView(mContext, (TreeItem)getItem(position));
		}
		else if(itemType == TYPE_CHILD){
			final TreeChild child = (TreeChild)getItem(position);
			item = getTreeChildView(mContext, child);
			// Only nodes with items get a click listener. Clicking toggles expansion, then
			// rebuilds the flat list before notifying so that getCount() matches.
			if(child.hasItems()){
				item.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						child.setExpand(!child.isExpand());
						updateTree();
						TreeAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}
		else if(itemType == TYPE_GROUP){
			final TreeGroup group = (TreeGroup)getItem(position);
			item = getTreeGroupView(mContext, group);
			if(group.hasItems()){
				item.setOnClickListener(new View.OnClickListener() {					
					@Override
					public void onClick(View v) {
						group.setExpand(!group.isExpand());
						TreeAdapter.this.updateTree();
						TreeAdapter.this.notifyDataSetChanged();
					}
				});
			}
		}
		
		return item;
	}
	
	/**
	 * View type of the item at the given position.
	 * @return [0:item,1:child,2:group]
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		
		// Positions past the end report TYPE_ITEM instead of calling getItem(), which would throw.
		if(position >= getCount()){
			type = TYPE_ITEM;
		}
		else{
			TreeItem curItem = (TreeItem)getItem(position);
			// TreeGroup extends TreeChild, so it must be tested first or groups would be typed as
			// children.
			if(curItem instanceof TreeGroup)
				type = TYPE_GROUP;
			else if(curItem instanceof TreeChild)
				type = TYPE_CHILD;
			else
				type = TYPE_ITEM;
		}
		
		return type;
	}
	

	@Override
	public int getViewTypeCount() {
		// Must equal the number of distinct type codes above.
		return 3;	//[0:item,1:child,2:group]
	}
	
	/**
	 * Draw the TreeItem  type data.
	 * @param context 	TreeAdp's context
	 * @param item		TreeItem data which will be drawed.
	 * @return View		Draw view
	 */
	public abstract View getTreeItemView(Context context, TreeItem item);
	
	/**
	 * Draw the TreeGroup type data.
	 * @param context 	TreeAdp's context
	 * @param group		TreeGroup data which will be drawed.
	 * @return View		Draw view
	 */
	public abstract View getTreeGroupView(Context context, TreeGroup group);
	
	/**
	 * Draw the TreeChild type data.
	 * @param context 	TreeAdp's context
	 * @param child		TreeChild data which will be drawed.
	 * @return View		Draw view
	 */
	public abstract View getTreeChildView(Context context, TreeChild child);
	
	/**
	 * Update tree from tree list.
	 */
	public void updateTree(){
		// The flat list is rebuilt from scratch, so positions change after every toggle.
		mLstItems.clear();
		
		int i = 0;
		TreeGroup group = null;
		TreeChild  child = null;
		for (i = 0; i < mLstRawItems.size(); i++) {
			TreeItem host = mLstRawItems.get(i);
			// The TreeGroup test must come before TreeChild, since every group is also a child.
			if(host instanceof TreeGroup){
				mLstItems.add(host);
				group = (TreeGroup)host;
				if(!group.isExpand())
					continue;
					
				List<TreeItem> lstTmpChilds = group.getItems();
				for (int j = 0; j < lstTmpChilds.size(); j++) {
					TreeItem tmpItem = lstTmpChilds.get(j);
					// A nested TreeGroup also matches here and is shown with its own items if
					// expanded.
					if(tmpItem instanceof TreeChild){
						mLstItems.add(tmpItem);
						child = (TreeChild)tmpItem;
						if(child.isExpand())
							mLstItems.addAll(child.getItems());
					}
					else{
						mLstItems.add(tmpItem);
					}
				}
			}
			else if(host instanceof TreeChild){
				child = (TreeChild)host;
				mLstItems.add(child);
				
				if(child.isExpand() && child.getItemCount() > 0){
					mLstItems.addAll(child.getItems());
				}
			}
			else{
				mLstItems.add(host);
			}
		}
	}
}
