/*
 * Lists vote-information records page by page with trade request 4613 and lets the user open a
 * record's details or start a vote for a record's security. The first page loads on every resume,
 * on a retry from the empty view, and on the bar's refresh button. Each of these calls
 * requestVoteInfo at position 0 and replaces the list. The "more" control requests from the
 * current row count and appends the rows instead. mRefreshView switches to its busy child while a
 * request runs, and mLstPairs holds the field labels from the first good reply for use by the
 * detail page.
 */
package cn.ixrira.page.trade.hgt;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 		投票信息查询
 */
public class HGTVoteInfoPage extends TradeImpl {
	
	private ListView mLvRecords = null;
	private Wrapper mRecordsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Field key/label pairs from the first successful reply, added only while the list is empty,
	 * so later pages never change them; every row's detail page gets this same list.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	
	/**
	 * Set only in onPageBarMenuCreated, so it can still be null when a request starts or ends; the
	 * request callbacks check for that.
	 */
	private ViewSwitcher mRefreshView = null;	//	刷新按钮
	
	@Override
	protected void initPage() {
		mLvRecords = (ListView)findViewById(R.id.hgtvoteinfo_listview);
		mLvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				final Map<String, Object> map = mRecordsWrapper.getItem(index);
				gotoRecordDetail("投票信息详情", mLstPairs, map);			
			}
		});
		
		mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layoutId, View view) {
				View v = super.getView(position, map, layoutId, view);
				// The listener is set again on each bind, so a tap always uses the map of the row
				// now shown in this view rather than a recycled row's.
				TextView tvVoet = (TextView)view.findViewById(R.id.item_tv_vote);
				tvVoet.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", (String)map.get("sec_code"));
						FunctionFactory.getInstance().openFunction(HGTVoteInfoPage.this.getContext(),HGTVoteInfoPage.this, "21097", bundle);
					}
				});
				return v;
			}
		};
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			public void onClick(View arg0) {	
				// Continues after the rows already loaded: with 20 rows shown the next request
				// starts at position 20, and onReceive appends its rows.
				requestVoteInfo(mRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	@Override
	protected void initData() {
		
	}
		
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// 请求数据
		requestData();
	}
	
	@Override
	public void requestData() {
		// Position 0 makes onReceive replace the list rather than append, and the empty helper
		// shows loading or retry while nothing is listed.
		requestVoteInfo(0, mEmptyHelper);
	}
	
	private void requestVoteInfo(final int startPos, final AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4613, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// The start position comes back through getStartPosition in onReceive and decides
				// there between replacing and appending.
				helper.setStartPosition(startPos);
				helper.set("start_date", "");				//	起始日期
				helper.set("end_date", "");					//	终止日期
				helper.set("sec_code", "");					//	证券代码
				helper.set("market_code", "");				//	交易市场	
				
				// Only the first HGT account of user 1 is sent; with no such account the field is
				// sent as an empty string.
				AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
				List<SecAccountInfo> accountInfos = userInfo.getSecAccountsForHGT();
				if (accountInfos.size() > 0) {
					helper.set("sec_account", accountInfos.get(0).getAccount());
				} else {
					helper.set("sec_account", "");
				}
			}
			
			@Override
			public void onRequestFail(String msg) {
				super.onRequestFail(msg);
				HGTVoteInfoPage.this.showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Two levels of failure are checked: the reply code first, then the business
				// result code, and rows are used only when both are 0.
				if (responseCode != 0) {				// 应答失败
					HGTVoteInfoPage.this.showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {			// 结果失败
						HGTVoteInfoPage.this.showTip(resultMsg);
					} else {
						helper.getRowCount();
						if(mLstPairs.size()==0)
							mLstPairs.addAll(helper.getKVPairs());
						if (helper.getStartPosition() == 0) {
							mRecordsWrapper.updateData(helper.getData());
						} else {
							mRecordsWrapper.appendData(helper.getData());
						}
						mRecordsWrapper.notifyDataSetChanged();
						// Shows the "more" control only while the server reports further rows.
						mMoreHelper.showMore(helper.hasMoreData());
					}
				}			
			}
			
			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Child 1 is shown while the request runs and child 0, the clickable refresh
				// button, after it finishes.
				if(mRefreshView!=null)
					mRefreshView.setDisplayedChild(1);
			}
			
			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				if(mRefreshView!=null)
					mRefreshView.setDisplayedChild(0);
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		// Item 0 closes the page; other item ids are ignored.
		case 0:
			finish();
			break;
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// The bar item with id 2 is cast to a custom item whose view is a ViewSwitcher; only its
		// child 0 gets a click listener.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem)menu.getItemById(2);
		mRefreshView = (ViewSwitcher)refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View arg0) {
				requestData();		
			}
		});
	}
	
	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
}
