/*
 * Builds the buyback trading menu, filling three lists from fixed IDs. The common grid and the
 * others list are filled from fixed function ID arrays through FunctionFactory. Tapping one of
 * them logs a statistics event and opens the function by its ID. The learning list starts with a
 * group header row followed by topic rows, and topic ID 0 opens a bundled HTML notice in the
 * browser page. initData fills the Wrapper objects that initPage creates around each view's
 * adapter.
 */
package cn.ixrira.page.trade.buyback;

import android.os.Bundle;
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

public class BBHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;

	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;

	/**
	 * Each ID is resolved by FunctionFactory in initData. Array order is the display order.
	 */
	private String[] IDS_COMMON = { "21056", "21064", "21060" };
	private String[] IDS_OTHERS = { "21062", "21063" };
	private List<Map<String, Object>> mLstCommons = new ArrayList<>();

	// 学院课题
	private String[] LEARN_NAMES = {
			"报价回购业务介绍"
	};
	/**
	 * Matched to LEARN_NAMES by index. ID 0 is the only value the click handler acts on.
	 */
	private int[] LEARN_IDS = { 0 };
	private ListView mLvLearn = null;
	private Wrapper mLearnWrapper = null;

	@Override
	protected void initPage() {
		mGvCommon = (GridView) findViewById(R.id.bbhome_gv_common);
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String funcId = (String) mCommonWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade",funcId);
				FunctionFactory.getInstance().openFunction(getContext(), BBHomePage.this, funcId);
			}
		});

		mLvOthers = (ListView) findViewById(R.id.bbhome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String funcId = (String) mOthersWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				FunctionFactory.getInstance().openFunction(getContext(), BBHomePage.this, funcId);
			}
		});
		
		mLvLearn = (ListView) findViewById(R.id.bbhome_lv_learn);
		mLearnWrapper = new Wrapper(mLvLearn.getAdapter());
		mLvLearn.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Subtracting the header count maps the tap to a data index. With no headers,
				// position 0 is the divider and position 1 is the first topic.
				position -= mLvLearn.getHeaderViewsCount();
				Map<String, Object> map = mLearnWrapper.getItem(position);
				// The divider row has no "id", so taps on it do nothing.
				if(map.containsKey("id")){
					int learnId = (Integer) map.get("id");
					String name = (String) map.get("name");
					
					if(learnId == 0){
						gotoNotice();
					}
				}
			}
		});
	}

	@Override
	protected void initData() {
		// Runs before the ID arrays are resolved into items.
		loadFuncList("20004");

		int i = 0;
		mLstCommons.clear();
		for (i = 0; i < IDS_COMMON.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			String funcId = IDS_COMMON[i];
			Function function = FunctionFactory.getInstance().createFunction(
					funcId);

			// The click listener reads back "funid", so this key must match.
			item.put("funname", function.getFuncName());
			item.put("func_img", function.getFuncDefaultImg(getContext()));
			item.put("funid", function.getFuncId());

			mLstCommons.add(item);
		}
		mCommonWrapper.updateData(mLstCommons);
		
		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		
		for (i = 0; i < IDS_OTHERS.length; i++) {
			String funcId = IDS_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("funname", function.getFuncName());
			// Stores the array ID directly, whereas the common list stores function.getFuncId().
			item.put("funid", IDS_OTHERS[i]);
			item.put("func_img", function.getFuncDefaultImg(getContext()));
			lstOthers.add(item);
		}
		mOthersWrapper.updateData(lstOthers);
		
		//学院课题

		List<Map<String, Object>> lstLearns = new ArrayList<Map<String,Object>>();
		
		Map<String, Object> divider = new HashMap<String, Object>();
		divider.put("divider_name", "报价回购业务知识");
		// The divider carries group value 1 and each topic 0, which keeps header and topic rows
		// distinguishable to the adapter.
		divider.put("CommonAdapter_group", 1);
		lstLearns.add(divider);
		
		for (i = 0; i < LEARN_NAMES.length; i++) {
			Map<String, Object> learn = new HashMap<String, Object>();
			learn.put("title", LEARN_NAMES[i]);
			learn.put("id", LEARN_IDS[i]);
			learn.put("CommonAdapter_group", 0);
			lstLearns.add(learn);
		}
		mLearnWrapper.updateData(lstLearns);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page, item 2 opens the search page described by trade_ofsearch, and
		// other IDs are ignored.
		if (itemId == 0) {
			finish();
		} else if (itemId == 2) {
			// search
			PageIntent intent = new PageIntent(this,
					PageUri.parseFromXml(getContext(), R.xml.trade_ofsearch));
			startPage(intent);
		}
	}
	
	private void gotoNotice(){
		// Hands the browser page a URL to the bundled notice asset and its title through the
		// bundle keys.
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.trade_browserfortrade));
		Bundle bundle = new Bundle();
		bundle.putString("key_url", "file:///android_asset/buyback_notice.html");
		bundle.putString("key_title", "报价回购业务须知");
		intent.setArguments(bundle);
		startPage(intent);
	}
}
