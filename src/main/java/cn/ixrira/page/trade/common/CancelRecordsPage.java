/*
 * Lists the orders that can still be withdrawn and lets the user cancel one of them. Each resume,
 * refresh tap or retry calls requestData, which queries from position 0 through the empty helper;
 * the more footer queries from the current row count and appends. A row's cancel label opens a
 * confirmation, then requestCancel sends that row's fields, and a successful result shows an alert
 * whose dismissal reloads the list. Row taps open a detail page built from the row map and the
 * field labels saved from the first successful query.
 */
package cn.ixrira.page.trade.common;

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
 * 委托撤单
 */
public class CancelRecordsPage extends TradeImpl {
	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";

	// 撤单 - 对应UI组件
	private ListView mLvCancelRecords = null;
	/**
	 * Holds the rows as maps on top of the list view's adapter; its row count is also the start
	 * position of the next page.
	 */
	private Wrapper mCancelRecordsWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	/**
	 * Field labels taken from the first successful query and passed with every row to the detail
	 * page; filled only while empty, so later pages never add duplicates.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		mLvCancelRecords = (ListView) findViewById(R.id.cancelrecords_listview);
		mLvCancelRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header views take the first list positions, so they are subtracted to get a data
				// index; the range check then ignores taps on headers or on anything after the
				// last row.
				position -= mLvCancelRecords.getHeaderViewsCount();
				if (position >= 0 && position < mCancelRecordsWrapper.getDataCount()) {
					gotoRecordDetail(
							"委托撤单详情", 
							mLstPairs,
							mCancelRecordsWrapper.getItem(position)
					);
				}
			}
		});
		mCancelRecordsWrapper = new Wrapper(mLvCancelRecords.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layoutId,
					View currentView) {
				// The listener is set again each time a row view is bound, so a recycled view
				// always cancels the row it shows now, not the one it showed before.
				TextView tvCancel = (TextView)currentView.findViewById(R.id.item_tv_cancel);
				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String strEntrustNo = (String)map.get("entrust_no");
						// Nothing is sent until the user confirms; the cancel request is made only
						// from the dialog's confirm button.
						showConfirm("是否确定撤销委托号为:" + strEntrustNo + "的这笔委托?", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestCancel(map);
							}
						});
					}
				});
				// The base class picks one colour from the row data, and it is applied to the four
				// tagged fields; each lookup is null-checked because a row layout may lack that
				// tag.
				int color = getColor(map);
				
				TextView tvAmt = (TextView)currentView.findViewWithTag("entrust_amt");
				TextView tvStatus = (TextView)currentView.findViewWithTag("entrust_status_name");
				TextView tvBusinessAmt = (TextView)currentView.findViewWithTag("business_amt");
				TextView tvEntrustTime = (TextView)currentView.findViewWithTag("entrust_time");
				if (tvAmt != null)
					tvAmt.setTextColor(color);
				if (tvStatus != null)
					tvStatus.setTextColor(color);
				if (tvBusinessAmt != null)
					tvBusinessAmt.setTextColor(color);
				if (tvEntrustTime != null)
					tvEntrustTime.setTextColor(color);
				
				// The base binding runs after the colours and listener are set and fills in the
				// field values.
				return super.getView(position, map, layoutId, currentView);
			}
		};
		
		// The empty helper is used for first-page loads; its retry button reloads from position 0.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		// Loads the next page from the current row count; for example, with 20 rows shown the
		// request starts at 20 and its rows are appended.
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCancelRecords(
						mCancelRecordsWrapper.getDataCount(), 
						mMoreHelper);
			}
		});
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void receiveData(Bundle data) {
	
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// Reloads every time the page comes back to the front, so the list reflects orders changed
		// while it was hidden.
		requestData();
	}
	
	/**
	 * 刷新可撤委托列表
	 */
	@Override
	public void requestData() {
		requestCancelRecords(0, mEmptyHelper);
	}
	
	/**
	 * 发送撤单请求
	 */
	private void requestCancel(final Map<String, Object> map) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// No network helper is passed, so this request shows its own progress dialog through
		// onRequestStart and onRequestFinish.
		tradeManager.sendData((short) 3013, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper helper) {
				// Two checks run in turn: the transport response code, then the business result
				// code; the first non-zero one shows its message and nothing else happens.
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int bizcode = helper.getResultCode();
					String bizmsg = helper.getResultMsg();
					if (bizcode != 0) {
						showTip(bizmsg);
					} else {
						// On success the result message is shown, and the list is reloaded only
						// when the user dismisses that alert.
						showAlert(bizmsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								requestData();
							}
						});
						int rows = helper.getRowCount();
						if (rows > 0) {
							helper.get(0, "ret_code", "");
							helper.get(0, "ret_msg", "");
							helper.get(0, "entrust_no", "");
						}
					}
				}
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
			public void onRequestFail(String info) {
				showTip(info);
			}
			
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", 		String.valueOf(map.get("market_code")));
				helper.set("sec_account", 		String.valueOf(map.get("sec_account")));
				helper.set("entrust_no", 		String.valueOf(map.get("entrust_no")));
				helper.set("entrust_date", 		String.valueOf(map.get("entrust_date")));
				helper.set("withdraw_cate", 	String.valueOf(map.get("withdraw_cate")));
			}
		});
	}
	
	/**
	 * 查询可撤委托
	 */
	private void requestCancelRecords(final int startPos, AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3207, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// Starts at the given position and leaves every other filter empty, so all
				// markets, codes and dates are included.
				helper.setStartPosition(startPos);
				helper.set("market_code", 		"");
				helper.set("sec_code", 			"");
				helper.set("entrust_no", 		"");
				helper.set("start_date", 		"");
				helper.set("end_date", 			"");
				helper.set("withdraw_flag", 	"1");	// 只查可撤
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int bizcode = helper.getResultCode();
					String bizmsg = helper.getResultMsg();
					if (bizcode != 0) {
						showTip(bizmsg);
					} else {
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(helper.getKVPairs());
						}
						// Position 0 means a fresh load, so the rows replace the list; any other
						// position appends a further page.
						if (helper.getStartPosition() == 0) {
							mCancelRecordsWrapper.updateData(helper.getData());
						} else {
							mCancelRecordsWrapper.appendData(helper.getData());
						}
						mCancelRecordsWrapper.notifyDataSetChanged();
						// The footer stays visible only while the server reports more rows, and
						// its hint shows the total beside the number already loaded.
						mMoreHelper.showMore(helper.hasMoreData());
						mMoreHelper.setLoadMoreHint(
								helper.getTotalCount(), 
								mCancelRecordsWrapper.getDataCount());
					}
				}
			}
			
			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// The refresh view is set only once the bar menu has been created, so a query that
				// starts earlier skips the switch.
				if (mRefreshView != null) {
					// Child 1 is shown while the query runs and child 0 after it ends, and tapping
					// child 0 starts a new query.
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
	protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
		// Bar item 2 is cast to a custom item whose view is the refresh switcher.
		BarMenuCustomItem itemRefresh = (BarMenuCustomItem) menu
				.getItemById(2);
		mRefreshView = (ViewSwitcher) itemRefresh.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem) {
		int id = menuitem.getItemId();
		// Bar item 0 closes the page.
		if (id == 0) {
			finish();
		}
	}
}
