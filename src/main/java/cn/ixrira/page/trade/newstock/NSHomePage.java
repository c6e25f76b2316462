/*
 * Shows two groups of function entries, a grid of primary ones and a list of secondary ones, and
 * opens the tapped function through FunctionFactory with a login type in its bundle. receiveData
 * may store a login type that initData and both click handlers read later. initData relies on the
 * toolbar and wrappers created in initPage. Every entry is a map with "funname", "funid" and
 * "func_img" keys, and the click handlers read "funid" back through the wrappers. The toolbar
 * switches the grid between the common and margin ID sets by calling updateTrades.
 */
package cn.ixrira.page.trade.newstock;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新股申购首页
 */
public class NSHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;
	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;

	//普通版
	private String[] IDS_COMMON_OLD = {"21157", "21159", "21032", "21003"};
	/**
	 * The NEW arrays differ from the OLD ones only in the first ID, and updateTrades picks between
	 * them with DataModule.G_IS_NEWNEWSTOCK_ENABLED.
	 */
	private String[] IDS_COMMON_NEW = {"21163", "21159", "21032", "21003"};
	//信用版
	private String[] IDS_MARGIN_OLD = {"21157", "21159", "21017", "21032"};
	private String[] IDS_MARGIN_NEW = {"21163", "21159", "21017", "21032"};
	/**
	 * This list is the same whichever toolbar tab is selected, and it is filled once in initData.
	 */
	private String[] IDS_OTHERS = {"10015", "10016",
			"21033", "21034", "21035"};

	private ToolBar mToolBar = null;
	/**
	 * 0 means no login type was passed in. A nonzero value set by receiveData fixes the type sent
	 * on every click and hides the toolbar.
	 */
	private int mLoginType = 0;
	/**
	 * The same list instance is cleared and refilled on every updateTrades call.
	 */
	private List<Map<String, Object>> mLstCommons = new ArrayList<Map<String, Object>>();

	@Override
	protected void initPage() {

		mToolBar = (ToolBar) findViewById(R.id.nshome_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int index, BarMenuItem item) {
				updateTrades(index);
			}
		});

		mGvCommon = (GridView) findViewById(R.id.nshome_gv_common);
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());

		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String fwId = (String) mCommonWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", fwId);
				Bundle bundle = new Bundle();
				// 未指定登录类型时按工具栏当前选项决定
				if(mLoginType==0){
					// Toolbar index 1 means login type 2, and any other index means 1. This
					// matches updateTrades, where index 1 selects the margin set.
					if(mToolBar.getCurrentItem()==1){
						bundle.putInt("key_logintype", 2);
					}else {
						bundle.putInt("key_logintype", 1);
					}
				}else {
					bundle.putInt("key_logintype", mLoginType);
				}

				FunctionFactory.getInstance().openFunction(getContext(), NSHomePage.this, fwId, bundle);
			}
		});
		mLvOthers = (ListView) findViewById(R.id.nshome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());

		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String fwId = (String) mOthersWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", fwId);
				Bundle bundle = new Bundle();
				// Same login-type rule as the grid handler, so both groups open functions with the
				// same type.
				if(mLoginType==0){
					if(mToolBar.getCurrentItem()==1){
						bundle.putInt("key_logintype", 2);
					}else {
						bundle.putInt("key_logintype", 1);
					}
				}else {
					bundle.putInt("key_logintype", mLoginType);
				}
				FunctionFactory.getInstance().openFunction(getContext(), NSHomePage.this, fwId, bundle);
			}
		});
	}

	@Override
	protected void initData() {
		loadFuncList("20001");
		loadFuncList("20005");
		// Login type 2 starts on the margin set (index 1), while 0, 1 or any other value starts on
		// the common set. The toolbar's selected tab is not changed here.
		if(mLoginType==0){
			updateTrades(0);
		}else if(mLoginType==2){
			updateTrades(1);
		}else {
			updateTrades(0);
		}


		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();

		for (int i = 0; i < IDS_OTHERS.length; i++) {
			String fwId = IDS_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(fwId);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("funname", function.getFuncName());
			// The raw array ID is stored as "funid", whereas updateTrades stores
			// function.getFuncId().
			map.put("funid", IDS_OTHERS[i]);
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			lstOthers.add(map);
		}
		mOthersWrapper.updateData(lstOthers);

		// The toolbar is visible only when no login type was passed and
		// Function.needSwitchAccountType(mFuncId) returns true.
		if(mLoginType!=0) {
			mToolBar.setVisibility(View.GONE);
		}else {
			if(Function.needSwitchAccountType(mFuncId)){
				mToolBar.setVisibility(View.VISIBLE);

			}else {
				mToolBar.setVisibility(View.GONE);
			}
		}


	}


	private void updateTrades(int index) {
		mLstCommons.clear();
		// Only index 1 builds the margin set. Index 0 or any other value builds the common set.
		if(index == 1) {
			String[] IDS_MARGIN;
			if(DataModule.G_IS_NEWNEWSTOCK_ENABLED){
				IDS_MARGIN = IDS_MARGIN_NEW;
			}else {
				IDS_MARGIN = IDS_MARGIN_OLD;
			}
			for (int i = 0; i < IDS_MARGIN.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				String fwId = IDS_MARGIN[i];
				Function function = FunctionFactory.getInstance().createFunction(fwId);
				map.put("funname", function.getFuncName());
				map.put("funid", function.getFuncId());
				map.put("func_img", function.getFuncDefaultImg(getContext()));
				mLstCommons.add(map);
			}
		}else {

			String[] IDS_COMMON;
			if(DataModule.G_IS_NEWNEWSTOCK_ENABLED){
				IDS_COMMON = IDS_COMMON_NEW;
			}else {
				IDS_COMMON = IDS_COMMON_OLD;
			}
			for (int i = 0; i < IDS_COMMON.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				String fwId = IDS_COMMON[i];
				Function function = FunctionFactory.getInstance().createFunction(fwId);
				map.put("funname", function.getFuncName());
				map.put("funid", function.getFuncId());
				map.put("func_img", function.getFuncDefaultImg(getContext()));
				mLstCommons.add(map);
			}
		}
		// The same list instance is passed on every call, after being cleared and refilled above.
		mCommonWrapper.updateData(mLstCommons);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);
		if (bundle != null) {
			// If the key is absent, mLoginType keeps its previous value, which starts at 0.
			if(bundle.containsKey("key_logintype")){
				mLoginType = bundle.getInt("key_logintype");
			}
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}


	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem item) {
		int itemId = item.getItemId();
		// Only the bar item with id 0 is handled, and it closes this page.
		if (itemId == 0) {
			this.finish();
		}
	}


	/**
	 * 打开产品学习页面
	 */
	private void gotoLearnPage(final String id, final String title, final String appTitle) {
		// The time is always "--". The four bundle keys below are the arguments for the notice
		// detail page.
		String time = "--";
		PageIntent intent = new PageIntent(this,
				PageUri.parseFromXml(getContext(), R.xml.page_noticedetail));
		Bundle bundle = new Bundle();
		bundle.putString("key_id", id);
		bundle.putString("key_title", title);
		bundle.putString("key_time", time);
		bundle.putString("key_app_title", appTitle);

		intent.setArguments(bundle);
		startPage(R.id.ixrira_frame, intent);
	}

}
