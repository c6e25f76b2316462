/*
 * Builds a trading home page from three lists: a grid of common functions, a list of other
 * functions, and a list of articles split into two titled sections. initPage finds each view,
 * wraps the adapter it already holds and sets its click handler. initData then fills the views
 * through those wrappers, so it relies on initPage having run first. A tap on a function row logs
 * a statistics event and opens that function by id. A tap on an article row opens a detail page
 * with the row's id and titles.
 */
package cn.ixrira.page.trade.gradedfund;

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

public class GFHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;

	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;
	/**
	 * Function ids for the grid; initData turns each one into a cell through
	 * FunctionFactory.createFunction, so adding an id here adds a cell.
	 */
	private String[] IDS_COMMON = {"21001", "21002", "21003", "21004", "21117", "21118", "21036", "21038"};
	private String[] IDS_OTHERS = {"21021", "21005", "21051"};

	private ListView mLvFund = null;
	private Wrapper mFundWrapper = null;
	/**
	 * Titles for the first article section; title i is paired with IDS_FUND_INFO[i], so that array
	 * needs at least as many entries (six each here) or initData throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String[] NAMES_FUND_INFO = {"分级基金的定义", "什么是分级子基金", "分级基金的目标投资者", "分级基金的分级模式",
										"分级基金如何交易？如何拆分，合并？", "分级基金交易规则"};
	private String[] IDS_FUND_INFO = {"b4ded691-a090-414f-af29-caeed8d58591", "fe6b2087-0c9f-4b23-8ef8-d597eac29b77", "aae3bf0b-f498-4583-9fb1-486d56ca0b5b",
										"5d19f35d-c6c8-4e4f-99b8-495757954c57", "78ab95f6-61ce-4bdf-93f6-e610b060d52d", "cbd959f5-b39f-4357-9aca-0ca8b336e786"};
	
	/**
	 * Titles for the second section, paired by index with IDS_FUND_INVEST in the same way: eight
	 * of each.
	 */
	private String[] NAMES_FUND_INVEST = {"什么是上折和下折？", "下折对A份额的影响", "下折对B份额的影响", "为什么分级B的持有者在下折时会出现较大亏损？", 
										  "投资分级B的有哪些禁忌？", "分级基金B合并赎回案例演示", "分级基金整体溢价套利策略", "分级基金整体折价的“合并套利”策略"};
	private String[] IDS_FUND_INVEST = {"e0aad516-5425-4b24-a639-b27521867d7f", "275cd03c-28cb-4181-9aa9-7d5d82c2e8a8", "3dbe45ba-d92a-4618-b5c0-5a73621e11eb", "3dc24d30-8be5-4420-a65b-ff0a9ea75668",
										"a4554b06-0878-46c3-a3e0-8b737b6190b6", "f61ab7c7-2a5d-4340-8009-cfbc37acde5c", "b80433e9-b74a-4a53-9886-dfe4b8388997", "cc796e43-1109-4c24-93ac-698c6a4fae33"};

	@Override
	protected void initPage() {
		mGvCommon = (GridView)findViewById(R.id.gfhome_gv_common);
		// Wraps whatever adapter the grid already holds, and initData fills the grid only through
		// this wrapper.
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// The id is read back from the "funid" key that initData stored in each cell's
				// map, and it is logged under "CTrade" before the function opens.
				String funcId = (String)GFHomePage.this.mCommonWrapper.getItem(index).get("funid");
				StatisticsUtils.onEventForFunction(GFHomePage.this.getContext(), "CTrade", funcId);
				FunctionFactory.getInstance().openFunction(GFHomePage.this.getContext(), GFHomePage.this, funcId);
			}
		});
		mLvOthers = (ListView)findViewById(R.id.gfhome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				String funcId = (String)GFHomePage.this.mOthersWrapper.getItem(index).get("funid");
				StatisticsUtils.onEventForFunction(GFHomePage.this.getContext(), "CTrade", funcId);
				FunctionFactory.getInstance().openFunction(GFHomePage.this.getContext(), GFHomePage.this, funcId);
			}
		});
		
		mLvFund = (ListView)findViewById(R.id.gfhome_lv_fund);
		mFundWrapper = new Wrapper(mLvFund.getAdapter());
		mLvFund.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// ListView positions count header views, while the wrapper's data starts at zero;
				// with one header, tapping position 1 reads item 0, the first divider.
				index = index - mLvFund.getHeaderViewsCount();
				Map<String, Object> map = mFundWrapper.getItem(index);
				// divider rows carry no "id"
				if (!map.containsKey("id"))
					return;
				
				String id = (String)map.get("id");
				String title = (String)map.get("title");
				String appTitle = (String)map.get("app_title");
				gotoLearnPage(id, title, appTitle);
			}
		});
	}

	@Override
	protected void initData() {
		loadFuncList("20001");
		loadFuncList("20018");
		
		Function function = null;
		List<Map<String,Object>> lstCommons = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < IDS_COMMON.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			String funcId = IDS_COMMON[i];
			// Each id must resolve to a Function here, since its name, id and default image are
			// read straight off the result.
			function = FunctionFactory.getInstance().createFunction(funcId);
			map.put("funname", function.getFuncName());
			map.put("funid", function.getFuncId());
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			lstCommons.add(map);
		}
		mCommonWrapper.updateData(lstCommons);

		List<Map<String,Object>> lstOthers = new ArrayList<Map<String,Object>>();
		for (int i = 0; i < IDS_OTHERS.length; ++i) {
			String funcId = IDS_OTHERS[i];
			function = FunctionFactory.getInstance().createFunction(funcId);
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("funname", function.getFuncName());
			// Here the stored id is the array entry itself, not function.getFuncId() as in the
			// grid loop.
			map.put("funid", IDS_OTHERS[i]);
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			lstOthers.add(map);
		}
		mOthersWrapper.updateData(lstOthers);
		
		// Final layout is a divider at 0, six article rows at 1–6, a divider at 7 and eight rows
		// at 8–15, sixteen entries in all.
		List<Map<String,Object>> lstFund = new ArrayList<Map<String,Object>>();
		
		// group 1 marks a divider row, group 0 a normal row
		Map<String, Object> dividerMap = new HashMap<String, Object>();
		dividerMap.put("divider_name", "分级基金百科");
		dividerMap.put("CommonAdapter_group", 1);
		lstFund.add(dividerMap);
		
		for (int i = 0; i < NAMES_FUND_INFO.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", NAMES_FUND_INFO[i]);
			// app_title repeats the section's divider name, so every row carries its section name
			// through to gotoLearnPage.
			map.put("app_title", "分级基金百科");
			map.put("id", IDS_FUND_INFO[i]);
			map.put("CommonAdapter_group", 0);
			lstFund.add(map);
		}
		
		dividerMap = new HashMap<String, Object>();
		dividerMap.put("divider_name", "分级基金投资策略");
		dividerMap.put("CommonAdapter_group", 1);
		lstFund.add(dividerMap);
		
		for (int i = 0; i < NAMES_FUND_INVEST.length; ++i) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("title", NAMES_FUND_INVEST[i]);
			map.put("app_title", "分级基金投资策略");
			map.put("id", IDS_FUND_INVEST[i]);
			map.put("CommonAdapter_group", 0);
			lstFund.add(map);
		}
		
		mFundWrapper.updateData(lstFund);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Only menu item id 0 is handled, and it closes the page; any other id is ignored.
		switch (itemId) {
		case 0:
			finish();
			break;
		default:
			break;
		}
	}
	
	private void gotoLearnPage(String id, String title, String appTitle) {
		// Opens the page described by page_noticedetail in the ixrira_frame container, passing the
		// article id and both titles under key_id, key_title and key_app_title.
		PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.page_noticedetail));
		Bundle bundle = new Bundle();
		bundle.putString("key_id", id);
		bundle.putString("key_title", title);
		bundle.putString("key_app_title", appTitle);
		intent.setArguments(bundle);
		startPage(R.id.ixrira_frame, intent);
	}
}
