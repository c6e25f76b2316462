/*
 * Wraps a CommonAdapter with list-level operations: it unwraps a HeaderViewListAdapter if needed,
 * registers itself on the adapter, then replaces or appends rows in the adapter's own list. JSON
 * input is copied element by element into new HashMaps, while Map input is added by reference and,
 * in the group variants, has TYPE_GROUP written into the caller's maps. None of the data methods
 * notify the list, so callers follow them with notifyDataSetChanged. Subclasses override getView
 * to finish each bound row view, for example to bind events.
 */
package com.gallenia.libs.tangram.adapter;

import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Wrapper {
	private CommonAdapter mAdapter = null;

	/**
	 * Throws ClassCastException unless the adapter, or the one wrapped by a HeaderViewListAdapter,
	 * is a CommonAdapter.
	 */
	public Wrapper(ListAdapter adapter) {
		if(adapter instanceof HeaderViewListAdapter){
			mAdapter = (CommonAdapter) ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}else{
			mAdapter = (CommonAdapter) adapter;
		}
		// From here on, CommonAdapter.getView passes each non-null row through this object's
		// getView.
		mAdapter.registWrapper(this);
	}

	/**
	 * 在视图中完成对控件的事件绑定等操作，默认直接返回传入的视图
	 */
	public View getView(int position, Map<String, Object> data, int viewId, View convertView) {
		// data is the row map and viewId the layout used, so overrides can branch per layout.
		return convertView;
	}

	public void updateData(JSONArray array) {
		// A null array leaves the current data as it is rather than clearing it.
		if (null == array) {
			return;
		}
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();
		for (int i = 0; i < array.length(); i++) {
			// An element that is not a JSON object makes getJSONObject throw and is skipped, so
			// the list can end up shorter than the array.
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> keys = obj.keys();

				Map<String, Object> map = new HashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					// Values are stored as org.json returns them, so CommonAdapter shows them
					// through String.valueOf.
					Object value = obj.get(key);

					map.put(key, value);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 获取指定范围内的数据
	 */
	public void updateData(JSONArray array, int startIndex, int count) {
		if (null == array) {
			return;
		}
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();
		for (int i = 0; i < array.length(); i++) {
			// Keeps indices startIndex..startIndex+count-1; e.g. startIndex 10 and count 5 on a
			// 12-element array keep elements 10 and 11.
			if (i < startIndex || i >= startIndex + count) {
				continue;
			}
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> keys = obj.keys();

				Map<String, Object> map = new HashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);

					map.put(key, value);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据组类型刷新ListView中的数据
	 */
	public void updateData(int group, JSONArray array) {
		if (null == array) {
			return;
		}
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> keys = obj.keys();

				Map<String, Object> map = new HashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);

					map.put(key, value);
					// Written after each key, so TYPE_GROUP overrides any JSON key of the same
					// name.
					map.put(CommonAdapter.TYPE_GROUP, group);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 根据数据集合刷新ListView
	 */
	public void updateData(List<Map<String, Object>> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();
		// The caller's maps are added by reference, so later edits to them show in the list.
		list.addAll(data);
	}

	/**
	 * 根据组类型刷新数据，为每个数据项设置组类型
	 */
	public void updateData(int group, List<Map<String, Object>> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();
		for (int i = 0; i < data.size(); i++) {
			Map<String, Object> item = data.get(i);
			// The caller's maps are changed in place before being added.
			item.put(CommonAdapter.TYPE_GROUP, group);
		}
		list.addAll(data);
	}

	/**
	 * 根据数据集合刷新对应的显示布局
	 */
	public void updateData(int group, Map<String, Object> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		list.clear();

		// After this call the list holds only this one map.
		data.put(CommonAdapter.TYPE_GROUP, group);
		list.add(data);
	}
	
	public void appendData(JSONArray array) {
		if (null == array) {
			return;
		}
		List<Map<String, Object>> list = mAdapter.getData();
		// Same conversion as updateData(JSONArray), but existing rows are kept.
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> keys = obj.keys();

				Map<String, Object> map = new HashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);

					map.put(key, value);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void appendData(int group,JSONObject object){
		if (null == object) {
			return;
		}
		JSONArray array=new JSONArray();
		// Wraps the single object so it goes through the array path.
		array.put(object);
		appendData(group,array);
	}

	/**
	 * 根据组类型向ListView中追加数据
	 */
	public void appendData(int group, JSONArray array) {
		if (null == array) {
			return;
		}
		List<Map<String, Object>> list = mAdapter.getData();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject obj = array.getJSONObject(i);
				Iterator<String> keys = obj.keys();

				Map<String, Object> map = new HashMap<String, Object>();
				while (keys.hasNext()) {
					String key = keys.next();
					Object value = obj.get(key);

					map.put(key, value);
					map.put(CommonAdapter.TYPE_GROUP, group);
				}
				list.add(map);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 向ListView追加数据集合
	 */
	public void appendData(List<Map<String, Object>> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		list.addAll(data);
	}

	/**
	 * 根据组类型追加数据，为每个数据项设置组类型
	 */
	public void appendData(int group, List<Map<String, Object>> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		for (int i = 0; i < data.size(); i++) {
			Map<String, Object> item = data.get(i);
			item.put(CommonAdapter.TYPE_GROUP, group);
		}
		list.addAll(data);
	}

	/**
	 * 根据组类型追加一个数据项
	 */
	public void appendData(int group, Map<String, Object> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		data.put(CommonAdapter.TYPE_GROUP, group);
		list.add(data);
	}

	/**
	 * 按位置获取对应的数据项
	 */
	public Map<String, Object> getItem(int position) {
		// Null when the data list is empty.
		return (Map<String, Object>) mAdapter.getItem(position);
	}

	public boolean hasItem(Map<String, Object> data) {
		List<Map<String, Object>> list = mAdapter.getData();
		// Uses Map.equals, so any map with equal entries matches, not only the same instance.
		return list.contains(data);
	}

	/**
	 * 获取当前的数据集合对象
	 */
	public List<Map<String, Object>> getData() {
		return mAdapter.getData();
	}

	/**
	 * 获取当前适配器中的数据项数量
	 */
	public int getDataCount() {
		return mAdapter.getCount();
	}

	/**
	 * 这是整个ListView的适配器刷新，将对所有的数据显示进行刷新
	 */
	public void notifyDataSetChanged() {
		// Tells the ListView to redraw after the data methods above have changed the list.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 更新视图集合中的子布局，原有的视图布局集合将被替换
	 */
	public void updateViewItems(List<Integer> list) {
		// Layout at index i becomes view type i.
		mAdapter.updateViewItems(list);
	}

	/**
	 * 将视图布局集合替换为指定的单个布局
	 */
	public void updateViewItem(int viewId) {
		List<Integer> list = new ArrayList<Integer>();
		// With one layout, rows should carry TYPE_GROUP 0 or no TYPE_GROUP at all.
		list.add(viewId);
		mAdapter.updateViewItems(list);
	}

	/**
	 * 从适配器中删除一项数据
	 */
	public boolean remove(Map<String, Object> data) {
		// Removes the first map equal to data and reports whether one was found.
		return mAdapter.getData().remove(data);
	}

	/**
	 * 清除所有数据项
	 */
	public void clearData() {
		mAdapter.clearData();
	}
	
	/**
	 * 设置是否启用条目缓存
	 */
	public void setCacheItemEnabled(boolean value){
		mAdapter.setCacheItemEnabled(value);
	}
	
	/**
	 * 判断是否启用了条目缓存
	 */
	public boolean isCacheItemEnabled(){
		return mAdapter.isCacheItemEnabled();
	}

	public CommonAdapter getAdapter(){
		return mAdapter;
	}
}
