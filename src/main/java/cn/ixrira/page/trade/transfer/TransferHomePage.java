/*
 * Shows transfer functions in two menus, a grid built from IDS_COMMON and a list built from
 * IDS_OTHERS, and opens whichever function is tapped. initPage finds both views, wraps their
 * adapters and installs click handlers. initData then fills the wrappers, so it relies on initPage
 * having run first. receiveData may set mLoginType; when it is 2, IDs in
 * TradeMarginPage.IDS_EXCLUDE are left out of both menus, and each click passes the current value
 * on.
 */
package cn.ixrira.page.trade.transfer;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.TradeMarginPage;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransferHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;
	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;

	private String[] IDS_COMMON = { "21023", "21024",
			"21028", "21029" };
	private String[] IDS_OTHERS = { "21026", "21025",
			"21031", "21027" };
	private List<Map<String, Object>> mLstCommons = new ArrayList<Map<String, Object>>();
	/**
	 * Login type read from key_logintype; it stays 1 unless a bundle supplies it, and only the
	 * value 2 filters the menus in initData.
	 */
	private int mLoginType = 1;

	@Override
	protected void initPage() {

		mGvCommon = (GridView) findViewById(R.id.transferhome_gv_common);
		// Clicks read item maps back through this wrapper, so a click position maps to the entry
		// initData stored at that position.
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The clicked item's funid entry selects both the statistics event and the
				// function to open.
				String funcId = (String) mCommonWrapper.getItem(position).get(
						"funid");

				StatisticsUtils.onEventForFunction(getContext(), "CTrade",
						funcId);
				Bundle bundle = new Bundle();
				// The opened function gets the same login type this page was given, under the same
				// key.
				bundle.putInt("key_logintype", mLoginType);
				FunctionFactory.getInstance().openFunction(getContext(),
						TransferHomePage.this, funcId, bundle);
			}
		});
		mLvOthers = (ListView) findViewById(R.id.transferhome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String funcId = (String) mOthersWrapper.getItem(position).get(
						"funid");

				StatisticsUtils.onEventForFunction(getContext(), "CTrade",
						funcId);
				Bundle bundle = new Bundle();
				bundle.putInt("key_logintype", mLoginType);
				FunctionFactory.getInstance().openFunction(getContext(),
						TransferHomePage.this, funcId, bundle);
			}
		});
	}

	@Override
	protected void initData() {
		loadFuncList("20006");
		/**
		 * 初始化显示功能列表
		 */

		mLstCommons.clear();
		// Entries keep IDS_COMMON order; a skipped ID moves every later entry up one position.
		for (int i = 0; i < IDS_COMMON.length; i++) {
			Map<String, Object> map;

			map = new HashMap<String, Object>();
			String funcId = IDS_COMMON[i];
			// A linear scan of the exclusion list; under login type 2 a matching ID adds no entry.
			if (mLoginType == 2) {
				boolean isExclude = false;
				for (int j = 0; j < TradeMarginPage.IDS_EXCLUDE.length; j++) {
					if (TradeMarginPage.IDS_EXCLUDE[j].equals(funcId)) {
						isExclude = true;
						break;
					}
				}

				if (isExclude) {
					continue;
				}
			}

			// Name, default image and ID come from the Function created for this ID; the map keys
			// match those the click handlers read.
			Function func = FunctionFactory.getInstance().createFunction(
					funcId);
			map.put("funname", func.getFuncName());
			map.put("func_img", func.getFuncDefaultImg(getContext()));
			map.put("funid", func.getFuncId());
			mLstCommons.add(map);

		}
		mCommonWrapper.updateData(mLstCommons);

		// The list gets a new collection on each call, while the grid clears and reuses
		// mLstCommons.
		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_OTHERS.length; i++) {
			String funcId = IDS_OTHERS[i];
			if (mLoginType == 2) {
				boolean isExclude = false;
				for (int j = 0; j < TradeMarginPage.IDS_EXCLUDE.length; j++) {
					if (TradeMarginPage.IDS_EXCLUDE[j].equals(funcId)) {
						isExclude = true;
						break;
					}
				}

				if (isExclude) {
					continue;
				}
			}

			Function func = FunctionFactory.getInstance().createFunction(
					funcId);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("funname", func.getFuncName());
			map.put("funid", IDS_OTHERS[i]);
			map.put("func_img", func.getFuncDefaultImg(getContext()));
			lstOthers.add(map);
		}
		mOthersWrapper.updateData(lstOthers);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Only menu item 0 is handled, and it closes this page.
		if (itemId == 0) {
			finish();
		}

	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);

		// Without a bundle or the key, mLoginType keeps its previous value.
		if (bundle != null) {
			if (bundle.containsKey("key_logintype")) {
				mLoginType = bundle.getInt("key_logintype");
			}
		}
	}
}
