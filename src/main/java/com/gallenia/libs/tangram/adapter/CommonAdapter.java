/*
 * Binds a list of string-keyed maps to views inflated from a list of layout ids. Each row's layout
 * is chosen by the integer stored under TYPE_GROUP in its map, or 0 when that key is absent. For
 * each row, getView inflates or reuses the layout, then walks the map's entries and puts each
 * value into the child view whose tag equals the key: text for a TextView, a resource id or Bitmap
 * for an ImageView. A registered Wrapper edits the same data list in place and gets a last pass
 * over each bound view.
 */
package com.gallenia.libs.tangram.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallenia.libs.utils.BitmapUtils;
import com.gallenia.libs.widget.PinnedListView;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 通用的ListView适配器类，负责维护数据项与对应的视图布局之间的关系
 */
public class CommonAdapter extends BaseAdapter implements PinnedListView.PinnedListAdapter {
	/**
	 * Map key whose value selects the row's layout index in mLstViews; the value must be an
	 * Integer, since getItemViewType casts it.
	 */
	public static final String TYPE_GROUP="CommonAdapter_group";
	/**
	 * Set through registWrapper, which Wrapper's constructor calls; while null, getView returns
	 * the bound view as it is.
	 */
	private Wrapper mWrapper = null;

	/**
	 * Held by reference, so Wrapper's update and append methods change this same list that
	 * getCount and getItem read.
	 */
	private List<Map<String, Object>> mLstData = null;
	/**
	 * Layout resource ids indexed by view type; its size is the view type count, so each
	 * TYPE_GROUP value should lie in 0..size-1.
	 */
	private List<Integer> mLstViews = null;

	private Context mContext = null;
	/**
	 * When false, getView inflates a fresh view for every row instead of reusing convertView.
	 */
	private boolean mIsCacheItemEnabled=true;

	public CommonAdapter(Context context, List<Map<String, Object>> data, List<Integer> viewItems) {
		mContext = context;

		mLstData = data;
		mLstViews = viewItems;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Rows without TYPE_GROUP, and an empty list where getItem returns null, fall back to type
		// 0.
		Object obj = getItem(position);
		if(null != obj){
			Map<String, Object> item=(Map<String, Object>) obj;
			if(item.containsKey(TYPE_GROUP)){
				int type=(Integer) item.get(TYPE_GROUP);
				return type;
			}
		}
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return mLstViews.size();
	}

	@Override
	public int getCount() {
		return mLstData.size();
	}

	public List<Map<String, Object>> getData() {
		return mLstData;
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list; otherwise an out-of-range position throws from
		// List.get.
		return (mLstData.size() == 0) ? null : mLstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void updateViewItems(List<Integer> viewItems) {
		// Replaces the contents in place, so the list given to the constructor is changed too.
		mLstViews.clear();
		mLstViews.addAll(viewItems);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		int type = getItemViewType(position);
		Object obj = getItem(position);

		int itemCount = mLstViews.size();
		// The body runs once, for the index equal to the row's type.
		for (int i = 0; i < itemCount; i++) {
			if (type != i) {
				continue;
			}

			int viewId = mLstViews.get(i);
			// With caching on, a recycled convertView is rebound without re-inflating; with it
			// off, every call inflates.
			if(isCacheItemEnabled()){
				if (view == null) {
					view = View.inflate(mContext, viewId, null);
				}
			}
			else{
				view = View.inflate(mContext, viewId, null);
			}
			
			if(obj != null){
				Map<String, Object> map = (Map<String, Object>) obj;
				Iterator<Entry<String, Object>> iterator = map.entrySet().iterator();
				
				while (iterator.hasNext()) {
					Entry<String, Object> entry = iterator.next();
					String key = entry.getKey();
					Object value = entry.getValue();

					// Keys are matched against view tags, so a layout child whose tag equals a map
					// key receives that value; keys with no tagged child are ignored.
					View subView = view.findViewWithTag(key);
					if (null != subView && subView instanceof TextView) {
						((TextView) subView).setText(String.valueOf(value));

						// A companion entry such as "title_color" for key "title" sets the text
						// color; its string form goes through Integer.parseInt, so it must be a
						// decimal int such as -16777216 for opaque black.
						String colorKey=key + "_color";
						if(map.containsKey(colorKey)){
							int color = Integer.parseInt(String.valueOf(map.get(colorKey)));
							((TextView) subView).setTextColor(color);
						}
						continue;
					}

					if (null != subView && subView instanceof ImageView) {
						ImageView imageView = (ImageView) subView;
						if (value instanceof Integer) {
							try {
								imageView.setImageResource((Integer) value);
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
								Bitmap bmp = BitmapUtils.readBitmapFromResource(mContext, (Integer) value);
								imageView.setImageBitmap(bmp);
							}
						} else if (value instanceof Bitmap) {
							imageView.setImageBitmap((Bitmap) value);
						}
					}
				}

				// 交由Wrapper对视图做进一步处理
				if (mWrapper != null) {
					return mWrapper.getView(position, map, viewId, view);
				}
			}

			// A null row returns the inflated layout with no values bound.
			return view;
		}
		return null;
	}

	@Override
	public boolean isItemViewTypePinned(int viewType) {
		// Only type 0, the default for rows without TYPE_GROUP, is reported as pinned to
		// PinnedListView.
		if(viewType==0){
			return true;
		}
		return false;
	}

	public void registWrapper(Wrapper wrapper) {
		// A later Wrapper replaces the earlier one.
		mWrapper = wrapper;
	}

	public void clearData() {
		mLstData.clear();
	}
	
	/**
	 * 设置是否启用条目缓存
	 */
	public void setCacheItemEnabled(boolean value){
		mIsCacheItemEnabled=value;
	}
	
	/**
	 * 判断是否启用了条目缓存
	 */
	public boolean isCacheItemEnabled(){
		return mIsCacheItemEnabled;
	}
}
