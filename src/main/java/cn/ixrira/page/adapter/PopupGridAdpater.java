/*
 * Adapts a list of icon-and-name maps to grid cells for a popup menu, either using the caller's
 * list as given or building one from parallel arrays.
 */
package cn.ixrira.page.adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.haitong.R;

/**
 * 弹出菜单的宫格适配器：每格一个图标和一个名称。data为空时由icons与names按下标配对生成。
 */
public class PopupGridAdpater extends BaseAdapter {
	public static final String KEY_ICON = "icon";
	public static final String KEY_NAME = "name";

	private Context mContext = null;
	private List<Map<String, Object>> mLstData = null;

	public PopupGridAdpater(Context context, List<Map<String, Object>> data, int[] icons, String[] names) {
		mContext = context;
		mLstData = data;
		if (mLstData == null) {
			mLstData = new ArrayList<Map<String, Object>>();
			// Pairs by index up to the shorter array: 3 icons and 2 names make 2 cells. Both
			// arrays must be non-null when data is null.
			for (int i = 0; i < icons.length && i < names.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put(KEY_ICON, icons[i]);
				map.put(KEY_NAME, names[i]);
				mLstData.add(map);
			}
		}
	}

	@Override
	public int getCount() {
		return mLstData.size();
	}

	@Override
	public Object getItem(int position) {
		return mLstData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled cell and only rebinds its icon and name.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.ui_popup_grid_item, null);
		}
		// KEY_ICON must hold an Integer drawable id and KEY_NAME a String; other types throw
		// ClassCastException, and a missing icon fails on unboxing.
		Map<String, Object> map = mLstData.get(position);
		((ImageView) convertView.findViewById(R.id.item_iv_icon)).setImageResource((Integer) map.get(KEY_ICON));
		((TextView) convertView.findViewById(R.id.item_tv_name)).setText((String) map.get(KEY_NAME));
		return convertView;
	}
}
