/*
 * Shows a fixed list of business entries and routes a tap either straight into that business or
 * through trade registration or login first. initPage wires the list click handler, wraps the
 * list's existing adapter and binds the title bar. initData then fills the wrapper with one map
 * per ID in IDS_BUSINESSES, so it needs the wrapper that initPage created. The wrapper's getView
 * reapplies the row background and title colour on every bind, which is how onChangeTheme
 * refreshes rows by calling notifyDataSetChanged.
 */
package cn.ixrira.page.home;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.UserInfo;
import cn.ixrira.page.PageImpl;
import cn.ixrira.page.trade.TradeLoginPage;
import cn.ixrira.page.trade.TradeRegistPage;
import cn.ixrira.utils.BusinessConfigUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusinessHomePage extends PageImpl {

	private ListView mLvBusinesses = null;
	private Wrapper mBusinessesWrapper = null;
	
	/**
	 * The list shows entries in the order of this array; initData looks up each ID in
	 * BusinessConfigUtils to build its row.
	 */
	private String[] IDS_BUSINESSES = {"7", "6", "2", "5", "3", "8", "12"}; //业务列表
	@Override
	protected void initPage() {
		mLvBusinesses = (ListView)findViewById(R.id.businesshome_lv_businesses);
		mLvBusinesses.setHeaderDividersEnabled(true);
		mLvBusinesses.setFooterDividersEnabled(true);
		mLvBusinesses.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				 
				UserInfo userInfo = UserInfo.getInstance();
				// The clicked row's "funid" value, set in initData from the business type, picks
				// the business to open and forms the login or registration function ID.
				String type = (String)mBusinessesWrapper.getItem(index).get("funid");
				// There are three outcomes. A login of type 1 opens the business directly; no
				// registration yet opens the registration page; otherwise the login page opens for
				// a result with request code 1000.
				if (userInfo.isLogined(1)) {
					BusinessConfigUtils.getInstance(getContext()).gotoBusiness(type, getContext());
				} else if (!userInfo.isRegisted()) {
					//还没有注册
					PageIntent registIntent = new PageIntent(BusinessHomePage.this, TradeRegistPage.class);
					registIntent.setFlags(3);
					Bundle bundle = new Bundle();
					// The function ID is "10011" followed by the type, so type "7" yields
					// "100117".
					bundle.putString("key_funcid", "10011" + type);
					bundle.putInt("key_logintype", 1);
					registIntent.setArguments(bundle);
					registIntent.setSupportAnimation(false);
					startPage(R.id.ixrira_frame, registIntent);
				} else {
					PageIntent loginIntent = new PageIntent(BusinessHomePage.this, TradeLoginPage.class);
					Bundle bundle = new Bundle();
					bundle.putString("key_funcid", "10011" + type);
					bundle.putInt("key_logintype", 1);
					loginIntent.setArguments(bundle);
					loginIntent.setFlags(3);
					loginIntent.setSupportAnimation(false);
					startPageForResult(R.id.ixrira_frame, loginIntent, 1000);
				}
			}
			 
		});
		
		mBusinessesWrapper = new Wrapper(mLvBusinesses.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> data,
					int viewId, View view) {
				// Background and title colour are set on every bind, so rows pick up the current
				// theme after notifyDataSetChanged.
				view.setBackgroundResource(mItemSelector);
				TextView tvFuncName = (TextView)view.findViewWithTag("funname");
				if (tvFuncName != null)
					tvFuncName.setTextColor(mTextColor);
				return super.getView(position, data, viewId, view);
			}
			
		};
		
		bindBar(R.id.main_titlebar);
	}

	@Override
	protected void initData() {
		List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		BusinessConfigUtils config = BusinessConfigUtils.getInstance(getContext());
		for (int i=0; i<IDS_BUSINESSES.length; i++) {
			BusinessConfigUtils.BusinessInfo info = config.getBusinessInfo(IDS_BUSINESSES[i]);
			Map<String, Object> map = new HashMap<String, Object>();
			
			// These keys match what the click handler and getView read back: "funid" for routing
			// and "funname" for the recoloured title view.
			map.put("funname", info.mAppName);
			map.put("ftitle", info.mAppInfo);
			map.put("funid", info.mAppType);
			lstData.add(map);
		}
		mBusinessesWrapper.updateData(lstData);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	@Override
	protected void onPagePause() {
		super.onPagePause();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Item ID 0 closes the page; other item IDs are ignored.
		if (itemId == 0) {
			finish();
		}
	}

	@Override
	public void onChangeTheme(int theme) {
		// Theme 1 selects the dark page background; any other value uses the normal one.
		if (theme == 1){
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page_dark));
		} else {
			getContentView().setBackgroundColor(getContext().getResources().getColor(R.color.bg_page));
		}
		
		// The null check skips the redraw if initPage has not yet created the wrapper; otherwise
		// the redraw reapplies row colours through getView.
		if (mBusinessesWrapper != null)
			mBusinessesWrapper.notifyDataSetChanged();
	}

}
