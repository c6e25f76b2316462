/*
 * Lists collateral orders that can still be cancelled and lets the user cancel them.
 * requestCancelRecords pages through the list: it starts at 0 on resume or refresh and replaces
 * the rows, or starts at the current row count when "more" is tapped and appends. Each row's
 * cancel text asks for confirmation, then sends requestCancel with that row's market, account,
 * order number, date and withdraw category. A successful cancel shows the result and, once
 * dismissed, reloads from the start. The first response's key/value pairs are kept and reused as
 * the field list for the tap-through detail page.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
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
 * 交易-信用交易-担保品-担保品委托撤单页面
 */
public class MTDBPCancelPage extends TradeImpl {
	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";
	
	private ListView mLvCancelRecords = null;
	private Wrapper mCancelRecordsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * The refresh button's switcher from the bar menu: child 0 is the tappable button and child 1
	 * the busy view shown during list requests. It is null until onPageBarMenuCreated runs, hence
	 * the null checks.
	 */
	private ViewSwitcher mRefreshView = null;
	/**
	 * Filled once from the first successful list response and never cleared, so every later page
	 * and detail view reuses those labels.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	
	@Override
	protected void initPage() {
		mLvCancelRecords = (ListView) findViewById(R.id.mtdbpcancel_listview);
		mLvCancelRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the detail page for the tapped row's map, labelled by the stored key/value
				// pairs.
				gotoRecordDetail("担保品撤单详情", mLstPairs, mCancelRecordsWrapper.getItem(position));
			}
		});
		// Wraps the list's adapter; getView wires the row's cancel action and colors its amount
		// and status before the base binding runs.
		mCancelRecordsWrapper = new Wrapper(mLvCancelRecords.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layoutId, View convertView) {
				TextView tvCancel = (TextView) convertView.findViewById(R.id.item_tv_cancel);
				// A new listener is set on every bind, so a recycled row view always cancels the
				// row it currently shows, captured through the final map.
				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View paramView) {
						final String entrustNo = (String) map.get("entrust_no");
						View.OnClickListener ok = new View.OnClickListener() {
							@Override
							public void onClick(View paramView) {
								requestCancel(map);
							}
						};
						showConfirm("是否确定撤销委托号为:"+entrustNo+"的这笔委托?", ok);
					}
				});
				
				// Amount and status share one color, which getColor derives from the row map.
				final int color = MTDBPCancelPage.this.getColor(map);
				TextView tvAmt = (TextView) convertView.findViewWithTag("entrust_amt");
				TextView tvStatus = (TextView) convertView.findViewWithTag("entrust_status_name");
				tvAmt.setTextColor(color);
				tvStatus.setTextColor(color);
				
				return super.getView(position, map, layoutId, convertView);
			}
		};
		
		// The empty-state helper tracks the first-page load, and its retry reloads from the start.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() { // emptyhelper重试
			@Override
			public void onClick(View paramView) {
				requestData();
			}
		});
		
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() { // morehelper加载后边数据
			@Override
			public void onClick(View paramView) {
				// The next page starts at the number of rows already held; e.g. with 20 rows
				// loaded the request starts at 20 and its rows are appended.
				requestCancelRecords(mCancelRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});
	}
	
	@Override
	protected void initData() {
	}
	
	@Override
	protected void receiveData(Bundle extras) {
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}
	
	@Override
	public void requestData() {
		// Always reloads from position 0 under the empty-state helper, which replaces the whole
		// list.
		requestCancelRecords(0, mEmptyHelper);
	}
	
	private void requestCancel(final Map<String, Object> map) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// No network helper is passed; this proxy overrides start, finish and failure to use the
		// page's progress dialog and tip instead.
		tradeManager.sendData((byte) 9, (short) 3511, new PackageProxyImpl(null){

			@Override
			public void onSend(TradeDataHelper helper) {
				// Each field is copied from the row the list query returned; String.valueOf sends
				// a missing key as the text "null".
				helper.set("market_code", String.valueOf(map.get("market_code")));
				helper.set("sec_account", String.valueOf(map.get("sec_account")));
				helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
				helper.set("withdraw_cate", String.valueOf(map.get("withdraw_cate")));
			}

			@Override
			public void onRequestStart() {
				showProgress();
			}
			@Override
			public void onRequestFinish() {
				dismissProgress();
			}
			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				// The alert appears only after both codes are zero; dismissing it reloads the list
				// from the start so it reflects the cancellation.
				showAlert(resultMsg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						requestData();
					}
				});
				
				int rowCount = helper.getRowCount();
				if (rowCount > 0) {
					helper.get(0, "ret_code", "");
					helper.get(0, "ret_msg", "");
					helper.get(0, "entrust_no", "");
				}
				
			}
		});
		
	}
	
	/** 请求担保品撤单记录 */
	private void requestCancelRecords(final int startPos, AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3629, new PackageProxyImpl(helper){

			@Override
			public void onSend(TradeDataHelper helper) {
				// The start position sets the paging offset; all filters are sent empty and
				// withdraw_flag "1" marks the cancel query.
				helper.setStartPosition(startPos);
				helper.set("market_code", "");
				helper.set("sec_code", "");
				helper.set("start_date", "");
				helper.set("end_date", "");
				helper.set("withdraw_flag", "1"); // 撤单标识
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				
				// Only the first successful response supplies the detail labels.
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(helper.getKVPairs()); 
				}
				// A start position of 0 means a fresh load, so the rows are replaced; any other
				// start appends.
				if (helper.getStartPosition() == 0) {
					mCancelRecordsWrapper.updateData(helper.getData());
				} else {
					mCancelRecordsWrapper.appendData(helper.getData());
				}
				mCancelRecordsWrapper.notifyDataSetChanged();
				
				// The "more" row is shown only while the server reports further data, and its hint
				// compares the total with the rows loaded.
				mMoreHelper.showMore(helper.hasMoreData()); //是否显示加载更多
				mMoreHelper.setLoadMoreHint(helper.getTotalCount(),
						mCancelRecordsWrapper.getDataCount());// 设置加载更多的提示信息
			}
			
			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// The refresh switcher may still be null if the bar menu has not been created yet.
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
	
	@Override // 初始化刷新按钮菜单
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Menu item 2 is a custom item whose view is a ViewSwitcher; it is placed on the right,
		// and its first child triggers a refresh.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		refreshItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				requestData();
			}
		});
		
	}
	
	@Override // 页面交易-信用交易-担保品页面中的菜单选择事件
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int itemId = menuitem.getItemId();
		// Menu item 0 closes the page; other items are ignored.
		if (itemId == 0) {
			finish();
		} 
	}

}
