/*
 * Lists the app's release notes, read from the asset file versionhistory.txt as a JSON array of
 * version objects. parseVersionData turns each object's changes array into a single numbered text
 * block in place. initData then hands the array to a Wrapper around the ListView's adapter. The
 * wrapper styles each row as it is bound, marking position 0 as the latest release and using
 * colors set in initData and onChangeTheme.
 */
package cn.ixrira.page.settings;

import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.page.PageImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VersionHistoryPage extends PageImpl {
	
	ListView mLvVersionList; // 版本历史更新列表
	Wrapper mVersionListWrapper;
	private JSONArray mVersionArr;
	private int mContentColor; // 版本历史更新内容的颜色
	private int mLatestTitleColor; // 最新更新的标题颜色
	private int mContentBackground; // 版本历史更新内容的背景颜色

	@Override
	protected void initPage() {
		mLvVersionList = (ListView) findViewById(R.id.versionhistory_listview);
		mLvVersionList.setSelector(android.R.color.transparent); // 让ListView的item的点击无效果
		// Overrides row binding to color each row before the base Wrapper fills it in. The color
		// fields are read on every call, so rows bound after a theme change pick up the new
		// values.
		mVersionListWrapper = new Wrapper(mLvVersionList.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int pluginIndex, View view) {
				TextView versionName = (TextView)view.findViewWithTag("version");
				TextView tvTitle = (TextView)view.findViewWithTag("title");
				TextView tvChanges = (TextView)view.findViewWithTag("changes");
				// 将第一个版本名称的颜色改为蓝色，其他版本名称的颜色为默认的灰色
				versionName.setTextColor( position == 0 ? VersionHistoryPage.this.getResources().getColor(R.color.holo_light_blue) : mContentColor);
				// Position 0 gets the "this update" title and the highlight colors; every other
				// row uses the plain content color.
				tvTitle.setText( position == 0 ? "本次更新" : "更新内容");
				tvTitle.setTextColor(position == 0 ? mLatestTitleColor : mContentColor);
				tvTitle.setBackgroundColor(mContentBackground);
				tvChanges.setBackgroundColor(mContentBackground);
				return super.getView(position, data, pluginIndex, view);
			}
		};
	}
		
	@Override
	protected void initData() {
		// Set before the data is bound, so rows drawn from this load already use it.
		mContentColor = getResources().getColor(R.color.txt_gray);
		// 版本历史更新列表的数据
		final String versionData = loadJsonDataFromAssets("versionhistory.txt");
		parseVersionData(versionData);
		// mVersionArr stays null if the text cannot be parsed as a JSON array, and the list is
		// then left without data.
		if (mVersionArr != null) {
			mVersionListWrapper.updateData(mVersionArr);
			mVersionListWrapper.notifyDataSetChanged();
		}
	}

	// versionhistory.txt中Json数据字段名
	private final String VERSION = "version";
	private final String BUILD = "build";
	private final String TITLE = "title";
	private final String CHANGES = "changes";
	/**
	 * Replaces each changes array with one string, e.g. ["a","b"] becomes "1. a\n2. b\n", so the
	 * row can show it as text. An exception stops the loop and leaves the remaining entries
	 * unconverted.
	 */
	private void parseVersionData(String data) {
		try {
			mVersionArr = new JSONArray(data);
			int count = mVersionArr.length();
			for (int i = 0; i < count; i++) {
				JSONObject versionObject = mVersionArr.getJSONObject(i);
				JSONArray changeDescArr = versionObject.getJSONArray(CHANGES);
				StringBuilder changeDesc = new StringBuilder();
				int changeDescCount = changeDescArr.length();
				for (int j = 0; j < changeDescCount; j++) {
					changeDesc.append(String.valueOf(j+1) + ". ")
							.append(changeDescArr.getString(j)).append("\n");
				}
				versionObject.put(CHANGES, changeDesc.toString());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
		int menuid = menuitem.getItemId();

		switch (menuid) {
		case 0:
			this.finish();
			break;
		}
	}
	
	@Override
	public void onChangeTheme(int theme) {
		// Only theme values 1 and 0 set these colors; any other value keeps the earlier ones,
		// which start at 0.
		if (DataModule.G_THEME == 1) {
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page_dark));
			mLatestTitleColor = Color.WHITE;
			mContentBackground = Color.parseColor("#303030");
		} else if (DataModule.G_THEME == 0) {
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_light_gray));
			mLatestTitleColor = Color.BLACK;
			mContentBackground = Color.WHITE;
		}
	}
}
