/*
 * Shows a menu page of function shortcuts: a grid of four common functions and a list of seven
 * others, each built by FunctionFactory from a fixed id. Tapping an entry records a "CTrade"
 * statistics event and opens the function by its "funid". initPage wraps both adapters and
 * attaches the click handlers, and initData later fills those wrappers with maps holding a name,
 * an image and an id.
 */
package cn.ixrira.page.trade.hgt;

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
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 沪港通主页
 *
 */
public class HGTHomePage extends TradeImpl {

	private GridView mGvCommon = null;
	private Wrapper mCommonWrapper = null;
	private ListView mLvOthers = null;
	private Wrapper mOthersWrapper = null;
	
	/**
	 * Grid entries, in display order. Every id must be creatable by FunctionFactory, because
	 * initData reads the result without a check.
	 */
	private String[] IDS_COMMON = new String[]{
			"21088", "21089", "21090", "21091" };

	private String[] IDS_OTHERS = new String[]{
			"10007",
			"21095",
			"21094",
			"21096",
			"21101",
			"21113",
			"21112",
	};
	private List<Map<String, Object>> mLstCommons = new ArrayList<Map<String,Object>>();
	
	@Override
	protected void initPage() {
		mGvCommon = (GridView)findViewById(R.id.hgthome_gv_common);
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position indexes the wrapped data, and "funid" was stored there by initData.
				String funcId = (String) mCommonWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				FunctionFactory.getInstance().openFunction(getContext(), HGTHomePage.this, funcId);
			}
		});
		
		mLvOthers = (ListView) findViewById(R.id.hgthome_lv_others);
		mLvOthers.setFooterDividersEnabled(true);
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String funcId = (String) mOthersWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				FunctionFactory.getInstance().openFunction(getContext(), HGTHomePage.this, funcId);
			}
		});
	}

	@Override
	protected void initData() {
		loadFuncList("20011");
		// mLstCommons is a field that is reused, so clearing it keeps repeated initData calls from
		// duplicating grid entries.
		mLstCommons.clear();
		for (int i = 0; i < IDS_COMMON.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();  
			String funcId = IDS_COMMON[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map.put("funname", function.getFuncName());
			map.put("func_img", function.getFuncDefaultImg(getContext()));
			map.put("funid", function.getFuncId());
			mLstCommons.add(map);
		}
		mCommonWrapper.updateData(mLstCommons);
		
		// A fresh list is built on each call, so no clearing is needed. Its "funid" comes from the
		// array rather than from getFuncId() as in the grid.
		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_OTHERS.length; i++) {
			String funcId = IDS_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			Map<String, Object> map = new HashMap<String, Object>();  
			map.put("funname", function.getFuncName());
			map.put("funid", IDS_OTHERS[i]);  
			map.put("func_img", function.getFuncDefaultImg(getContext()));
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
		switch (itemId) {
		case 0:
			finish();
			break;
		}
	}
}
