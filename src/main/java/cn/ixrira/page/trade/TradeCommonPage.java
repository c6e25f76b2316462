/*
 * Builds a trading menu page from four groups of fixed function ids: a main grid whose last cell
 * expands or collapses a second grid, and two lists. initPage binds each view, attaches a click
 * listener and wraps its adapter in a Wrapper subclass that restyles rows. initData then fills
 * each Wrapper with maps built from FunctionFactory, so initPage must run first. A click reads the
 * function id from the row map, logs a statistics event and asks the function factory to open that
 * function. onChangeTheme recolors the dividers and refreshes all four Wrappers so their getView
 * overrides reapply the theme values.
 */
package cn.ixrira.page.trade;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.SecurityHome;
import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.page.PageImpl;
import cn.ixrira.utils.FontUtils;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeCommonPage extends PageImpl
{
	private GridView mGvTradeCommon = null;
	private Wrapper mTradeCommonWrapper = null;
	private GridView mGvCommonList = null;
	private Wrapper mCommonListWrapper = null;
	private final String ITEM_FUNC_MULTI = "func_multi";
	private final String ITEM_FUNC_LOGINTYPE = "func_logintype";
	/**
	 * Function ids for the main grid, shown in this order; initData appends a "more" cell after
	 * them that has no function id.
	 */
	private String[] IDS_COMMON = {
			"21001", 
			"21002", 
			"21003", 
			"21004", 
			"21021", 
			"21005", 
			"21050"			
	};
	/**
	 * Function ids for the secondary grid that the main grid's last cell shows and hides.
	 */
	private String[] IDS_COMMON_OTHERS = {
			"21051", 
			"21048", 
			"21049" 
	};	
	/**
	 * Function ids for the trade_lv_others list; each one is opened through the parent page with
	 * key_logintype set to 1.
	 */
	private String[] IDS_OTHERS = {
			"20006",
			"20005",
			"20018",
			"20012",
			"20013", 
			"20011", 
			"20004", 
			"10017", 
			"20003",
			"20014", 
			"21115",
			"20016",
	};
	/**
	 * Function ids for the trade_lv_lefts list, built and opened the same way as IDS_OTHERS.
	 */
	private String[] IDS_LEFTS = {
			"21150",
			"20009",	
	};
	
	private ListView mLvTradeOthers = null;
	private Wrapper mTradeOthersWrapper = null;
	private int mLastExpandPosition = -1;
	private View mDivider1 = null;
	private View mDivider2 = null;
	
	private ListView mLvTradeLefts = null;
	private Wrapper mTradeLeftsWrapper = null;
	

	@Override
	protected void initPage()
	{
		mGvTradeCommon = (GridView)findViewById(R.id.trade_gv_common);
		mGvTradeCommon.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// The last cell is the appended "more" entry, which carries no "funid", so it must
				// be caught here before map.get("funid").toString() runs. Toggling mGvCommonList
				// and then refreshing the wrapper makes getView redraw the arrow for the new
				// visibility.
				if(position == mTradeCommonWrapper.getDataCount() - 1) {
					if(mGvCommonList.getVisibility() == View.VISIBLE) {
						mGvCommonList.setVisibility(View.GONE);
					}else {
						mGvCommonList.setVisibility(View.VISIBLE);
					}
					mTradeCommonWrapper.notifyDataSetChanged();
				}else {
					Map<String, Object> map = mTradeCommonWrapper.getItem(position);
					String funcId = map.get("funid").toString();
					StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
					
					getFunctionFactory().openFunction(getContext(), TradeCommonPage.this, funcId);
				}
				
			}});
		mTradeCommonWrapper = new Wrapper(mGvTradeCommon.getAdapter()) {

			@Override
			public View getView(int position,
					Map<String, Object> data, int itemId, View view)
			{
				view.setBackgroundResource(SecurityHome.mItemSelector);
				if(position == mTradeCommonWrapper.getDataCount() - 1) {
					ImageView iv = (ImageView)view.findViewById(R.id.item_iv_arrow);
					// mCurrTheme 1 selects the dark arrow image, matching theme 1 in
					// onChangeTheme.
					if(mCurrTheme == 1) {
						iv.setImageResource(R.drawable.img_arrowtop_dark);
					}else {
						iv.setImageResource(R.drawable.img_arrowtop);
					}
					// INVISIBLE rather than GONE keeps the arrow's space, so the cell's layout
					// stays the same when the list toggles.
					iv.setVisibility(mGvCommonList.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
				}
				return super.getView(position, data, itemId, view);
			}};
		
		mGvCommonList = (GridView)findViewById(R.id.trade_gv_commonlist);
		// Starts collapsed; only a click on the main grid's last cell makes it visible.
		mGvCommonList.setVisibility(View.GONE);
		mGvCommonList.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Map<String, Object> map = mCommonListWrapper.getItem(position);
				// This grid's maps use the "func_id" and "func_name" keys, unlike the "funid" and
				// "funname" of the other views, matching what initData puts in lstCommonOthers.
				String funcId = (String)map.get("func_id");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				
				getFunctionFactory().openFunction(getContext(), TradeCommonPage.this, funcId);
			}});
		mCommonListWrapper = new Wrapper(mGvCommonList.getAdapter()){

			@Override
			public View getView(int position, Map<String, Object> data,
					int itemId, View view)
			{
				TextView tvName = (TextView)view.findViewWithTag("func_name");
				tvName.setTextColor(mTextColor);
				
				return super.getView(position, data, itemId, view);
			}};
			
		mLvTradeOthers = (ListView)findViewById(R.id.trade_lv_others);
		mLvTradeOthers.setFooterDividersEnabled(true);
		mLvTradeOthers.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Map<String, Object> map = mTradeOthersWrapper.getItem(position);
				String funcId = map.get("funid").toString();
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				
				// Unlike the main grid, these rows open through getParent() and pass key_logintype
				// = 1 in the bundle.
				Bundle bundle = new Bundle();
				bundle.putInt("key_logintype", 1);
				getFunctionFactory().openFunction(getContext(), getParent(), funcId, bundle);
			}
		});
		mTradeOthersWrapper = new Wrapper(mLvTradeOthers.getAdapter()){

			@Override
			public View getView(int position, Map<String, Object> data,
					int itemId, View view)
			{
				// Only rows inflated from layout_trade_listitem get the text color, and the null
				// check skips a row whose layout has no "funname" view.
				if(itemId == R.layout.layout_trade_listitem) {
					TextView tvFuncName = (TextView)view.findViewWithTag("funname");
					if(tvFuncName != null) {
						tvFuncName.setTextColor(mTextColor);
					}
				}
				view.setBackgroundResource(SecurityHome.mItemSelector);
				return super.getView(position, data, itemId, view);
			}};
		
		
		mLvTradeLefts = (ListView)findViewById(R.id.trade_lv_lefts);
		mLvTradeLefts.setFooterDividersEnabled(true);
		mLvTradeLefts.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				Map<String, Object> map = mTradeLeftsWrapper.getItem(position);
				String funcId = map.get("funid").toString();
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funcId);
				
				Bundle bundle = new Bundle();
				bundle.putInt("key_logintype", 1);
				getFunctionFactory().openFunction(getContext(), getParent(), funcId, bundle);
			}
		});
		mTradeLeftsWrapper = new Wrapper(mLvTradeLefts.getAdapter()){

			@Override
			public View getView(int position, Map<String, Object> data,
					int itemId, View view)
			{
				// Same styling rule as the trade_lv_others wrapper: text color only for
				// layout_trade_listitem rows, and a selector background on every row.
				if(itemId == R.layout.layout_trade_listitem) {
					TextView tvFuncName = (TextView)view.findViewWithTag("funname");
					if(tvFuncName != null) {
						tvFuncName.setTextColor(mTextColor);
					}
				}
				view.setBackgroundResource(SecurityHome.mItemSelector);
				return super.getView(position, data, itemId, view);
			}};
			
		mDivider1 = this.findViewById(R.id.trade_divider1);
		mDivider2 = this.findViewById(R.id.trade_divider2);
		
	}

	@Override
	protected void initData()
	{
		/* 加载交易模块数据 */
		loadFuncList("20001");
		
		/* 交易常用 */
		List<Map<String, Object>> lstCommons = new ArrayList<Map<String, Object>>();
		// Each common id becomes a map with funname, funid and func_img for one main grid cell.
		for (int i = 0; i < IDS_COMMON.length; i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			String funcId = IDS_COMMON[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map.put("funname", function.getFuncName());
			map.put("funid", function.getFuncId());
			map.put("func_img", function.getFuncDefaultImg(this.getContext()));
			lstCommons.add(map);
		}
		// The trailing "more" cell has only a name and an image. Its position, getDataCount() - 1,
		// is what the click listener and getView treat as the toggle.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("funname", "更多");
		map.put("func_img", R.drawable.icon_func_more);
		lstCommons.add(map);
		mTradeCommonWrapper.updateData(lstCommons);
		
		
		/* 交易常用更多 */
		List<Map<String, Object>> lstCommonOthers = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < IDS_COMMON_OTHERS.length; i++)
		{
			Map<String, Object> map2 = new HashMap<String, Object>();
			String funcId = IDS_COMMON_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map2.put("func_name", function.getFuncName());
			map2.put("func_id", function.getFuncId());
			lstCommonOthers.add(map2);
		}		
		mCommonListWrapper.updateData(lstCommonOthers);
		
		
		
		/* 功能模块 */
		this.loadModuleList();
		
		
		
		/* 模块其他 */
		List<Map<String, Object>> lstOthers = new ArrayList<Map<String, Object>>();
		// map is reassigned to a fresh HashMap on each pass, so the entries already added to
		// lstCommons are not altered.
		for (int i = 0; i < IDS_OTHERS.length; i++)
		{
			String funcId = IDS_OTHERS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map = new HashMap<String, Object>();
			map.put("funname", function.getFuncName());
			// These rows store the id taken from the array rather than function.getFuncId(), and
			// they add an "ftitle" entry.
			map.put("funid", funcId);
			map.put("ftitle", function.getFuncTitle());
			map.put("func_img", function.getFuncDefaultImg(this.getContext()));
			lstOthers.add(map);
		}
		mTradeOthersWrapper.updateData(lstOthers);
		
		
		/* 模块左侧菜单 */
		List<Map<String, Object>> lstLefts = new ArrayList<Map<String, Object>>();
		// Also builds a fresh map per id, so entries already in lstOthers are left unchanged.
		for (int i = 0; i < IDS_LEFTS.length; i++)
		{
			String funcId = IDS_LEFTS[i];
			Function function = FunctionFactory.getInstance().createFunction(funcId);
			map = new HashMap<String, Object>();
			map.put("funname", function.getFuncName());
			map.put("funid", funcId);
			map.put("ftitle", function.getFuncTitle());
			map.put("func_img", function.getFuncDefaultImg(this.getContext()));
			lstLefts.add(map);
		}
		mTradeLeftsWrapper.updateData(lstLefts);
		
	}
	
	/**
	 * Reads the asset funclist_<funcId>.txt (for example "20001" gives funclist_20001.txt) and
	 * returns its groups keyed by "listname" in file order. Each group is an array of (funname,
	 * funid) pairs.
	 */
	protected LinkedHashMap<String, BasicNameValuePair[]> loadFuncList(String funcId) {
		String funclistName = "funclist_" + funcId + ".txt";
		LinkedHashMap<String, BasicNameValuePair[]> lstData = new LinkedHashMap<String, BasicNameValuePair[]>();
		
		try
		{
			String jsString = loadJsonDataFromAssets(funclistName);
			JSONObject jsObj = new JSONObject(jsString);
			// The value is discarded; the call only requires a "funname" key, and a missing one
			// throws JSONException before any list is read.
			jsObj.getString("funname");
			JSONArray allList = jsObj.getJSONArray("alllist");
			int size = allList.length();
			for(int i = 0; i < size; i ++) {
				JSONObject oneList = allList.getJSONObject(i);
				String listName = oneList.getString("listname");
				JSONArray listFuncs = oneList.getJSONArray("listfuncs");
				int funcNum = listFuncs.length();
				BasicNameValuePair[] funcNames = new BasicNameValuePair[funcNum];
				for(int j = 0; j < funcNum; j ++) {
					JSONObject oneFunc = listFuncs.getJSONObject(j);
					String oneFuncName = oneFunc.getString("funname");
					String oneFuncId = oneFunc.getString("funid");
					// The Function for each listed id gets its name set from the file's "funname".
					Function func = FunctionFactory.getInstance().createFunction(oneFuncId);
					func.setFuncName(oneFuncName);
					BasicNameValuePair funcName = new BasicNameValuePair(oneFuncName, oneFuncId);
					funcNames[j] = funcName;
				}
				// A repeated listname replaces the earlier array but keeps its first position in
				// the LinkedHashMap.
				lstData.put(listName, funcNames);
			}
			
			return lstData;
		}
		catch (JSONException e)
		{
			// On a JSON error the method still returns lstData, holding only the groups finished
			// before the failure; a group that fails partway is not added.
			e.printStackTrace();
		}
		
		return lstData;
	}
	

	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		// requestData is empty in this class, so resuming does no loading here.
		this.requestData();
	}

	@Override
	public void requestData()
	{
	}

	@Override
	public void onChangeTheme(int theme)
	{
		// Theme 1 uses the dark spacer color and any other value uses the light one. The null
		// checks let this run before initPage has bound the views.
		if(theme == 1) {
			if(mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if(mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
			if(mGvCommonList != null) {
				mGvCommonList.setBackgroundColor(FontUtils.COLOR_SPACE_DARK);
			}
		}else {
			if(mDivider1 != null) {
				mDivider1.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if(mDivider2 != null) {
				mDivider2.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
			if(mGvCommonList != null) {
				mGvCommonList.setBackgroundColor(FontUtils.COLOR_SPACE);
			}
		}
		

		// Refreshing each Wrapper reruns its getView override, which re-reads mTextColor,
		// mCurrTheme and SecurityHome.mItemSelector.
		if(mTradeCommonWrapper != null) {
			mTradeCommonWrapper.notifyDataSetChanged();
		}
		if(mCommonListWrapper != null) {
			mCommonListWrapper.notifyDataSetChanged();
		}
		if(mTradeOthersWrapper != null) {
			mTradeOthersWrapper.notifyDataSetChanged();
		}
		if(mTradeLeftsWrapper != null) {
			mTradeLeftsWrapper.notifyDataSetChanged();
		}
	}
	
	
	class ChildHolder {
		public TextView mTvName1 = null;
		public TextView mTvName2 = null;
		public TextView mTvName3 = null;
		public View mDividerView1 = null;
		public View mDividerView2 = null;
	}
	
	class GroupHolder {
		public TextView mTvName = null;
		public ImageView mIvIcon = null;
		public View mToggleView = null;
	}
	
	class OneLine {
		public Function mFunction1 = null;
		public Function mFunction2 = null;
		public Function mFunction3 = null;
	}

}
