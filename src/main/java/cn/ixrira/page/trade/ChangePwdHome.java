/*
 * Lists the three password kinds that can be changed and opens the change page for the one tapped.
 * The list labels, page classes and password type codes sit in parallel arrays, so a row's
 * position picks its class and type code from the same index, and the arrays must stay the same
 * length. The opened page gets the login type and the type code in its arguments.
 */
package cn.ixrira.page.trade;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.gallenia.libs.page.PageIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 修改密码功能
 */
public class ChangePwdHome extends TradePageImpl {

	/** 功能菜单列表 */
	private ListView mLvFuncList = null;

	/** 页面列表 */
	private Class[] CLS_PAGES = {
		ChangePwdPage.class,
		ChangePwdPage.class,
		ChangePwdPage.class
	};

	/** 列表标题 */
	private String[] NAMES_PAGES = {
			"交易密码",
			"资金密码",
			"通讯密码"
	};

	/** 密码类型 */
	private String[] TYPES_PAGES = {
			"T",
			"C",
			"A",
	};

	/** 返回按钮 */
	private ImageView mIvBack = null;

	/** 功能列表Adapter */
	private SimpleAdapter mFuncAdapter = null;

	/** ListView列表项名称 */
	private final String ITEM_NAME = "item_name";

	/** 导航菜单列表数据集 */
	private List<Map<String, String>> mLstData = new ArrayList<Map<String, String>>();

	@Override
	protected void initPage() {
		setContentView(getResourceId("layout", "layout_home"));
		mIvBack = (ImageView) findViewById(getResourceId("id", "home_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView tvTitle = (TextView) findViewById(getResourceId("id", "home_tv_title"));
		if(tvTitle != null ){
			tvTitle.setText("修改密码");
		}

		// The list is cleared first so that running initPage again does not show each item twice.
		mLstData.clear();
		for (int i = 0; i < NAMES_PAGES.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(ITEM_NAME, NAMES_PAGES[i]);
			mLstData.add(map);
		}

		// Each map holds the single key ITEM_NAME, which is shown in the item_tv_name text view of
		// its row.
		mFuncAdapter = new SimpleAdapter(getContext(), mLstData, getResourceId("layout", "layout_home_listitem"),
				new String[]{ITEM_NAME}, new int[]{getResourceId("id", "item_tv_name")});
		mLvFuncList = (ListView) findViewById(getResourceId("id", "home_lv_funclist"));
		mLvFuncList.setAdapter(mFuncAdapter);
		mLvFuncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// All three rows open the same page; only the type code passed in differs: "T",
				// "C" or "A" for positions 0, 1 and 2.
				Class clz = CLS_PAGES[position];
				PageIntent intent = new PageIntent(ChangePwdHome.this,clz);
				Bundle bundle = new Bundle();
				// The opened page reads these values under the keys "key_logintype" and
				// "key_pwdtype".
				bundle.putInt("key_logintype",mLoginType);
				bundle.putString("key_pwdtype",TYPES_PAGES[position]);
				intent.setArguments(bundle);
				startPage(intent);
			}
		});
	}

	@Override
	protected void initData() {

	}
}
