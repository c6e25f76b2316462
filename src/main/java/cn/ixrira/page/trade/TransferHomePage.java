/*
 * Shows a menu of four transfer functions and opens the page for the tapped entry. The names and
 * the page classes sit in two parallel arrays. The list rows are built from the names, and a tap's
 * position indexes the class array. The login type is passed to the opened page.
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

public class TransferHomePage extends TradePageImpl {
	private ListView mLvFuncList=null;
	/**
	 * Kept in the same order as NAMES_PAGES; the list position is used directly as the index here,
	 * so both arrays must change together.
	 */
	private Class[] CLS_PAGES={
			TransferInPage.class
			,TransferOutPage.class
			,BankBalancePage.class
			,TransferFlow.class
	};
	
	private String[] NAMES_PAGES={
			"银行转账证券",
			"证券转账银行",
			"银行资金查询",
			"银证转账流水",
	};

	
	private ImageView mIvBack=null;
	private SimpleAdapter mFuncAdapter=null;
	private final String ITEM_NAME="item_name";
	private List<Map<String, String>> mLstData=new ArrayList<Map<String,String>>();
	@Override
	protected void initPage() {
		
		setContentView(getResourceId("layout", "layout_home"));
		mIvBack=(ImageView) findViewById(getResourceId("id", "home_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		TextView tvTitle=(TextView) findViewById(getResourceId("id", "home_tv_title"));
		if(tvTitle!=null)
			tvTitle.setText("银证转账");
		
		// The list is cleared before it is refilled, so running initPage again does not add the
		// names twice.
		mLstData.clear();
		for(int i=0;i<NAMES_PAGES.length;i++)
		{
		
			Map<String, String> map=new HashMap<String, String>();
			map.put(ITEM_NAME, NAMES_PAGES[i]);
			mLstData.add(map);
		}
		
	
		mFuncAdapter=new SimpleAdapter(getContext(), mLstData, getResourceId("layout", "layout_home_listitem"), new String[]{ITEM_NAME},new int[]{getResourceId("id", "item_tv_name")});
		mLvFuncList=(ListView) findViewById(getResourceId("id", "home_lv_funclist"));
		mLvFuncList.setAdapter(mFuncAdapter);
		mLvFuncList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The list has no header views, so the tapped position equals the array index.
				Class clz=CLS_PAGES[index];
				PageIntent intent=new PageIntent(TransferHomePage.this, clz);
				//设置传递信息
				Bundle bundle=new Bundle();
				// The inherited login type is passed on under "key_logintype" for the target page
				// to read.
				bundle.putInt("key_logintype", mLoginType);
				intent.setArguments(bundle);
				//跳转
				startPage(intent);
			}
		});
	}

	
	@Override
	protected void initData() {
		
		
	}
}
