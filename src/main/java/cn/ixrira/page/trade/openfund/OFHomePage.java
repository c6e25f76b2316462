/*
 * Builds the open-fund home menu: a grid of six common functions and a list of four more, each
 * entry built through FunctionFactory from a fixed id. initPage creates both wrappers and click
 * listeners, and initData fills them, so initData depends on initPage having run first. A tap on
 * either view reads the entry's "funid", records a "CTrade" statistics event and opens that
 * function.
 */
package cn.ixrira.page.trade.openfund;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OFHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;
	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;

	/**
	 * Array order sets display order in the grid and the list.
	 */
	private String[] IDS_COMMON = { "21161", "21162", "21042", "21045",
			"21120", "21121" };
	private String[] IDS_OTHERS = { "21043", "21044", "21047", "21046" };
	private List<Map<String, Object>> mLstCommons = new ArrayList<Map<String, Object>>();

	@Override
	protected void initPage() {
		mGvCommon = (GridView) findViewById(R.id.ofhome_gv_common);
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The position is used directly as the data index.
						String funcId = (String) (mCommonWrapper.getItem(position)
								.get("funid"));
						StatisticsUtils.onEventForFunction(getContext(),
								"CTrade", funcId);
						FunctionFactory.getInstance().openFunction(
								getContext(), OFHomePage.this, funcId);
					}
				});

		mLvOthers = (ListView) findViewById(R.id.ofhome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String funcId = (String) (mOthersWrapper.getItem(
								position).get("funid"));
						StatisticsUtils.onEventForFunction(getContext(),
								"CTrade", funcId);

						FunctionFactory.getInstance().openFunction(
								getContext(), OFHomePage.this, funcId);
					}
				});
	}

	@Override
	protected void initData() {
		loadFuncList("20003");
		loadFuncList("20015");
		// Cleared first so that running initData again does not duplicate the grid entries; the
		// other list is built new each time.
		mLstCommons.clear();
		for (int i = 0; i < IDS_COMMON.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			String id = IDS_COMMON[i];
			Function func = FunctionFactory.getInstance().createFunction(id);
			map.put("funname", func.getFuncName());
			map.put("func_img", func.getFuncDefaultImg(getContext()));
			// Grid entries take their id from the Function object, while list entries below store
			// the raw id from IDS_OTHERS.
			map.put("funid", func.getFuncId());
			mLstCommons.add(map);
		}

		mCommonWrapper.updateData(mLstCommons);

		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_OTHERS.length; i++) {
			String id = IDS_OTHERS[i];
			Function func = FunctionFactory.getInstance().createFunction(id);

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
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page and item 2 opens fund search.
		if (itemId == 0) {
			finish();
		}else if(itemId == 2){
			//开放式基金搜索
			PageIntent intent = new PageIntent(this,
					PageUri.parseFromXml(getContext(), R.xml.trade_ofsearch));
			startPage(intent);
		}
	}
}
