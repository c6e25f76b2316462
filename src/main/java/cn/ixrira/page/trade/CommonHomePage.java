/*
 * Shows a grid of common trade functions and a list of other functions, each built from an array
 * of function ids; tapping a row opens that function. The id arrays arrive either as receiveData
 * extras or through setCommonIds and setOtherIds, which FundHomePage uses. initData turns each id
 * into a row map via FunctionFactory and hands the rows to the Wrapper around each view's adapter.
 * Both click handlers read the row's "funid" back out of their Wrapper.
 */
package cn.ixrira.page.trade;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import cn.ixrira.data.Function;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.utils.StatisticsUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通用交易功能主页
 */
public class CommonHomePage extends TradeImpl {

	// 参数ID
	public static final String EXTRA_KEY_COMMON_IDS = "key_common_ids";
	public static final String EXTRA_KEY_OTHER_IDS = "key_other_ids";

	private GridView mGvCommon = null; // 常用交易
	private Wrapper mCommonWrapper = null;
	private ListView mLvOthers = null; // 查询与账户维护
	private Wrapper mOthersWrapper = null;

	/**
	 * Either array may stay null, in which case initData leaves that view's rows untouched.
	 */
	private String[] IDS_COMMON = null; // 常用交易功能ID
	private String[] IDS_OTHERS = null; // 查询与账户维护功能ID

	@Override
	protected void initPage() {
		mGvCommon = (GridView) findViewById(R.id.commonhome_gv_common);
		mCommonWrapper = new Wrapper(mGvCommon.getAdapter());
		mGvCommon.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes the rows passed to updateData, so the "funid" key must match
				// the one initData writes. The id is logged under "CTrade" before the function
				// opens.
				String funid = (String) mCommonWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funid);
				// 打开功能页
				FunctionFactory.getInstance().openFunction(getContext(),
						CommonHomePage.this, funid);
			}
		});
		mLvOthers = (ListView) findViewById(R.id.commonhome_lv_others);	
		mLvOthers.setFooterDividersEnabled(true);		
		mOthersWrapper = new Wrapper(mLvOthers.getAdapter());
		mLvOthers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String funid = (String) mOthersWrapper.getItem(position).get("funid");
				StatisticsUtils.onEventForFunction(getContext(), "CTrade", funid);
				// 打开功能页
				FunctionFactory.getInstance().openFunction(getContext(),
						CommonHomePage.this, funid);
			}
		});
		mLvOthers.setFooterDividersEnabled(true);
	}


	@Override
	protected void initData() {
		// mFuncId comes from the base class or from setFuncId and is passed on before the lists
		// are built.
		loadFuncList(mFuncId);

		if(IDS_COMMON!=null){
			// 常用交易列表
			List<Map<String, Object>> lstCommons = new ArrayList<Map<String,Object>>();		
			for (int i = 0; i < IDS_COMMON.length; i++) {
				Map<String, Object> map = new HashMap<String, Object>();
				String funcId = IDS_COMMON[i];
				// Each row map carries funname, func_img and funid. Common rows take funid from
				// the created Function, while the other list stores the id straight from its
				// array.
				Function func = FunctionFactory.getInstance().createFunction(funcId);
				map.put("funname", func.getFuncName());
				map.put("func_img", func.getFuncDefaultImg(getContext()));
				map.put("funid", func.getFuncId());
				lstCommons.add(map);
			}
			// The rows are handed over as one new list, so an empty id array passes an empty list.
			mCommonWrapper.updateData(lstCommons);
		}
		if(IDS_OTHERS!=null){
			// 其他功能列表
			List<Map<String, Object>> lstOthers = new ArrayList<Map<String,Object>>();
			for (int i = 0; i < IDS_OTHERS.length; i++) {				
				String funcId = IDS_OTHERS[i];
				Function func = FunctionFactory.getInstance().createFunction(funcId);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("funname", func.getFuncName());
				map.put("funid", IDS_OTHERS[i]);
				map.put("func_img", func.getFuncDefaultImg(getContext()));
				lstOthers.add(map);
			}
			mOthersWrapper.updateData(lstOthers);
		}	
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {		
		// Only id 0 has an action; any other id does nothing.
		case 0: // 返回
			finish();
			break;
		}
	}

	@Override
	protected void receiveData(Bundle extras) {
		if (extras != null) {
			super.receiveData(extras);
			// Extras override ids set earlier by the setters, but only for keys that are present.
			if (extras.containsKey(EXTRA_KEY_COMMON_IDS)) {
				IDS_COMMON = extras.getStringArray(EXTRA_KEY_COMMON_IDS);
			}
			if (extras.containsKey(EXTRA_KEY_OTHER_IDS)) {
				IDS_OTHERS = extras.getStringArray(EXTRA_KEY_OTHER_IDS);
			}
		}
	}

	/**
	 * 设置常用交易功能列表
	 * 
	 * @param ids
	 */
	public void setCommonIds(String[] ids) {
		this.IDS_COMMON = ids;
	}

	/**
	 * 设置其他功能功能列表
	 * 
	 * @param ids
	 */
	public void setOtherIds(String[] ids) {
		this.IDS_OTHERS = ids;
	}
	
	/**
	 * 设置FuncId
	 * @param funcId
	 */
	public void setFuncId(String funcId) {
		this.mFuncId = funcId;
	}
}
