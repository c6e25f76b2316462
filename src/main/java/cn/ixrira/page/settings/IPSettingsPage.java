/*
 * Lists the sites that the ServerInfo singleton holds for every site type in
 * AddIPPage.S_SITETYPE_IDS, and lets a long press delete one after a confirmation. initPage wires
 * the long-press handler and wraps the ListView's adapter. onPageResume rebuilds the rows through
 * updateData each time the page comes back, so entries added on the add-IP page (opened from bar
 * item 2) show up. A delete removes the SiteInfo, saves through AddIPPage.saveServerList, then
 * rebuilds the rows.
 */
package cn.ixrira.page.settings;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.helper.InfoEmptyHelper;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IPSettingsPage extends PageImpl
{
	private ListView mLvIPs = null;
	private Wrapper mIPsWrapper = null;

	private InfoEmptyHelper mEmptyHelper = null;

	@Override
	protected void initPage()
	{
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));

		mLvIPs = (ListView) this.findViewById(R.id.ipsettings_listview);
		mLvIPs.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() 
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The row map was built in updateData and carries "sitetype_id" and the SiteInfo
				// under "site". It is captured as final so the confirm callback can read it later.
				final Map<String, Object> map = mIPsWrapper.getItem(position);
				
				showConfirm("\u662f\u5426\u786e\u5b9a\u5220\u9664\u8be5IP\u5730\u5740?", new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						String strType = (String) map.get("sitetype_id");

						SiteInfo site = (SiteInfo) map.get("site");
						ServerInfo serverInfo = ServerInfo.getInstance();
						List<SiteInfo> lstSites = serverInfo.getSiteInfos(strType);
						// Removes the exact SiteInfo object stored in the row from the list that
						// ServerInfo returns for that row's type.
						lstSites.remove(site);

						// 保存ip
						AddIPPage.saveServerList(getContext());

						// Rebuilds every row, so the deleted entry disappears from the list.
						updateData();
					}
				});

				return true;
			}
		});
		// Binds rows through the adapter already set on the ListView. Each row gets the theme's
		// item selector background before the default binding runs.
		mIPsWrapper = new Wrapper(mLvIPs.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view)
			{
				view.setBackgroundResource(mItemSelector);

				return super.getView(position, map, layoutId, view);
			}
		};
	}

	@Override
	protected void initData()
	{

	}

	@Override
	protected void onPageResume()
	{
		super.onPageResume();

		updateData();

		// The flag lives on the page instance, so the long-press tip is shown only on the first
		// resume of that instance.
		if (mHasShowTip == false)
		{
			mHasShowTip = true;

			showTip("\u957f\u6309\u67d0\u4e00\u9879\u53ef\u8fdb\u884c\u5220\u9664\u64cd\u4f5c!");
		}
	}

	private boolean mHasShowTip = false;

	private void updateData()
	{
		// Returns without doing anything if initPage has not yet created the wrapper.
		if (mIPsWrapper != null)
		{
			ServerInfo serverInfo = ServerInfo.getInstance();

			List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();

			// The ids and names arrays are read by the same index, so the names array must be at
			// least as long as the ids array.
			for (int j = 0; j < AddIPPage.S_SITETYPE_IDS.length; j++)
			{
				String strType = AddIPPage.S_SITETYPE_IDS[j];
				String strTypeName = AddIPPage.S_SITETYPE_NAMES[j];

				List<SiteInfo> lstSites = serverInfo.getSiteInfos(strType);

				for (int i = 0; i < lstSites.size(); i++)
				{
					SiteInfo siteInfo = lstSites.get(i);

					Map<String, Object> map = new HashMap<String, Object>();
					// A site named "A" on line "B" shows as "A(B)". String.valueOf turns a null
					// name into "null" instead of failing.
					map.put("sitename", new StringBuilder(String.valueOf(siteInfo.mSiteName)).append("(").append(siteInfo.mSiteLine).append(")").toString());
					map.put("sitetype", strTypeName);
					map.put("sitetype_id", strType);
					map.put("siteip", siteInfo.mSiteAddress);
					map.put("site", siteInfo);
					lstData.add(map);
				}
			}
			mIPsWrapper.updateData(lstData);
			mIPsWrapper.notifyDataSetChanged();

			// The empty helper is told only about the empty case. A non-empty list leaves it
			// untouched.
			if (lstData.size() == 0)
			{
				mEmptyHelper.requestSuccess();
			}
		}

	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		// Item 0 closes the page and item 2 opens the add-IP page described by R.xml.page_addip.
		// Any other id is ignored.
		if (itemId == 0)
		{
			finish();
		}
		else if (itemId == 2)
		{
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(this.getContext(), R.xml.page_addip));
			this.startPage(intent);
		}

	}
}
