/*
 * Lists funds for one TA code and one entrust type, lets the user switch the type with a tool bar,
 * and opens either a fund detail page or a fund entrust page from each row. receiveData may preset
 * the TA code, the bar title and the entrust type; otherwise the type starts as FUND_TYPE_IDS[0].
 * All loads go through requestFundList, which sends request 3407 with a start position and the
 * current type. It replaces the rows when the position is 0 and appends them otherwise.
 * mEntrustType is shared state read at send time, when rows are drawn and when a row or its button
 * is clicked, so changing it affects the next request and every later draw and click.
 */
package cn.ixrira.page.trade.openfund;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.Bar;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageContext;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class OFQuoteListPage extends TradeImpl {
	/**
	 * Optional argument keys read by receiveData; any of them may be absent.
	 */
	public static final String EXTRA_KEY_TITLE						= "key_title";
	public static final String EXTRA_KEY_TA_CODE					= "key_ta_code";
	public static final String EXTRA_KEY_ENTRUST_TYPE				= "key_entrust_type";

	private ListView				mLvFundList						= null;
	private Wrapper					mFundListWrapper				= null;

	private InfoEmptyHelper			mEmptyHelper					= null;
	private InfoMoreHelper			mMoreHelper						= null;

	private String					mTaCode							= "";
	//标题默认为基金列表
	private String					mTitle							= "基金列表";

	/**
	 * Key/label pairs for the detail page, filled from the first successful response only and kept
	 * for the life of the page, whatever entrust type is later chosen.
	 */
	private List<BasicNameValuePair>		mLstPairs				= new ArrayList<BasicNameValuePair>();
	
	//基金业务类别名称
	private final String[]			FUND_TYPE_NAMES					= new String[] { "可申购", "可认购"};					
	//委托按钮名称
	private final String[]			BTN_NAMES						= new String[] { "申购", "认购"};
	//基金业务类别
	private final String[]			FUND_TYPE_IDS					= new String[] { "42", "41"};
	//基金业务类别默认值
	private String					mEntrustType					= FUND_TYPE_IDS[0];
	/**
	 * Null until onPageBarMenuCreated assigns it; the request callbacks check for that.
	 */
	private ViewSwitcher			mRefreshView					= null;
	private ToolBar					mToolBar						= null;

	protected void initPage() {
		mToolBar = (ToolBar) findViewById(R.id.ofquotelist_toolbar);
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {

			@Override
			public void onItemSelected(int index, BarMenuItem menuItem) {
				// The tool bar index picks the type by position, 0 giving "42" and 1 giving "41";
				// FUND_TYPE_IDS has only these two entries. The list then reloads from position 0
				// with the new type.
				mEntrustType = FUND_TYPE_IDS[index];
				requestData();
			}

		});

		mLvFundList = (ListView) findViewById(R.id.fundlist_listview);
		mLvFundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Converts a list position to a data index by removing header rows, and ignores
				// clicks that fall outside the loaded rows, such as on a header.
				int dataPos = position - mLvFundList.getHeaderViewsCount();
				if (dataPos >= 0 && dataPos < mFundListWrapper.getDataCount()) {
					// Type "41" passes "21006" to the detail page and any other type passes
					// "21007", the same values gotoOpenFundRG and gotoOpenFundSG send as
					// key_funcid.
					if("41".equals(mEntrustType)){
						gotoRecordDetail("基金详情", mLstPairs, mFundListWrapper.getItem(dataPos), "21006");
					}else{
						gotoRecordDetail("基金详情", mLstPairs, mFundListWrapper.getItem(dataPos), "21007");
					}
				}
			}
		});

		mFundListWrapper = new Wrapper(mLvFundList.getAdapter()) {

			@Override
			public View getView(final int position, final Map<String, Object> data, int dataLayout, View inflaterView) {
				
				final TextView tvEntrust = (TextView) inflaterView.findViewById(R.id.item_tv_entrust);
				// Only type "42" gets the first button label; any other type, including one passed
				// in through receiveData, gets the second.
				if ("42".equals(mEntrustType)) {
					tvEntrust.setText(BTN_NAMES[0]);
				} else {
					tvEntrust.setText(BTN_NAMES[1]);
				}
				// A new listener is set on every bind, so a recycled row view always acts on the
				// data it currently shows.
				tvEntrust.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if("41".equals(mEntrustType)){
							gotoOpenFundRG(getContext(), OFQuoteListPage.this, data);
						}else{
							gotoOpenFundSG(getContext(), OFQuoteListPage.this, data);
						}
					}
				});
				
				return inflaterView;
			}
		};

		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			public void onClick(View v) {
				requestData();
			}
		});

		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestFundList(mFundListWrapper.getDataCount(), mMoreHelper);
			}
		});

		
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	/**
	 * 认购页面跳转
	 * @param context
	 * @param pc
	 * @param data
	 */
	public static void gotoOpenFundRG(Context context, PageContext pc, Map<String, Object> data) {
		//基金代码
		String code = (String) data.get("fund_code");

		//打开基金委托页面
		PageIntent intent = new PageIntent(pc, PageUri.parseFromXml(context, R.xml.trade_ofentrust));
		// Opens the trade_ofentrust page with the row's fund_code and key_funcid "21006".
		Bundle bundle = new Bundle();
		bundle.putString("key_fund_code", code);
		bundle.putString("key_funcid", "21006");
		intent.setArguments(bundle);
		pc.startPage(intent);
	}
	
	/**
	 * 申购页面跳转
	 * @param context
	 * @param pc
	 * @param data
	 */
	public static void gotoOpenFundSG(Context context, PageContext pc, Map<String, Object> data) {
		//基金代码
		String code = (String) data.get("fund_code");
		
		//打开基金委托页面
		PageIntent intent = new PageIntent(pc, PageUri.parseFromXml(context, R.xml.trade_ofentrust));
		// Same as gotoOpenFundRG except that key_funcid is "21007".
		Bundle bundle = new Bundle();
		bundle.putString("key_fund_code", code);
		bundle.putString("key_funcid", "21007");
		intent.setArguments(bundle);
		pc.startPage(intent);
	}
	
	@Override
	protected void receiveData(Bundle arguments) {
		// Each key is applied only when present, so absent keys keep the defaults: empty TA code,
		// the default title and FUND_TYPE_IDS[0].
		if (arguments != null) {
			if (arguments.containsKey(EXTRA_KEY_TA_CODE)) {
				mTaCode = arguments.getString(EXTRA_KEY_TA_CODE);
			}

			if (arguments.containsKey(EXTRA_KEY_TITLE)) {
				mTitle = arguments.getString(EXTRA_KEY_TITLE);
			}
		
			if (arguments.containsKey(EXTRA_KEY_ENTRUST_TYPE)) {
				mEntrustType = arguments.getString(EXTRA_KEY_ENTRUST_TYPE);
			}
		}
	}

	@Override
	public void requestData() {
		requestFundList(0, mEmptyHelper);
	}

	private void requestFundList(final int startPos, AbstractNetworkHelper networkHelper) {
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((short) 3407, new PackageProxyImpl(networkHelper) {
			@Override
			public void onSend(TradeDataHelper requestHelper) {
				//刷新时从第0条开始，加载更多时为已有数据条数
				requestHelper.setStartPosition(startPos);
				//TA代码
				requestHelper.set("ta_code", mTaCode);
				//基金代码
				requestHelper.set("fund_code", "");
				// finance and auto_flag, like fund_code above, are sent empty, so only ta_code and
				// entrust_type carry values from this page.
				requestHelper.set("finance", "");
				//业务类别
				requestHelper.set("entrust_type", mEntrustType);
				requestHelper.set("auto_flag", "");
			}
			
			@Override
			public void onRequestFail(String errorInfo) {
				super.onRequestFail(errorInfo);
				// Shows the failure text as a tip in addition to the base handling.
				showTip(errorInfo);
			}

			@Override
			public void onReceive(TradeDataHelper responseHelper) {
				super.onReceive(responseHelper);
				
				// A non-zero response code, and then a non-zero result code, each show their
				// message and return without touching the list or mLstPairs.
				int responseCode = responseHelper.getResponseCode();
				String responseMsg = responseHelper.getResponseMsg();
				
				//响应码非0时，弹框提示
				if(responseCode != 0){
					showTip(responseMsg);
					return;
				}
				int resultCode = responseHelper.getResultCode();
				String resultMsg = responseHelper.getResultMsg();
				
				//返回码非0时，弹框提示
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
				//KV对只保存一次
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(responseHelper.getKVPairs());
				}
				
				// Position 0 replaces the rows, as on refresh or a type change. Otherwise the page
				// is appended, e.g. a more request made with 20 rows loaded appends the next batch
				// after row 20.
				if (responseHelper.getStartPosition() == 0) {
					mFundListWrapper.updateData(responseHelper.getData());
				} else {
					mFundListWrapper.appendData(responseHelper.getData());
				}
				mFundListWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(responseHelper.hasMoreData());
				// Passes the server total and the loaded row count to the more hint, e.g. 57 total
				// with 40 loaded.
				mMoreHelper.setLoadMoreHint(responseHelper.getTotalCount(), mFundListWrapper.getDataCount());
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Child 1 is shown while loading and child 0, the refresh button, once the request
				// ends.
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(1);
				}
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Item id 0 closes the page; other ids are ignored.
		int itemId = menuitem.getItemId();
		switch (itemId) {

		case 0:
			finish();
			break;
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, final BarMenu menu) {
		BarMenuTextItem barTitle = (BarMenuTextItem) menu.getItemById(1);
		// mTitle keeps its default unless receiveData supplied key_title.
		barTitle.getItemView().setText(mTitle);
		
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
