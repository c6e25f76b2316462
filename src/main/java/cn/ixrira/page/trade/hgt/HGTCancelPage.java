/*
 * Shows a paged list of orders fetched with trade request 4601 and lets the user cancel one with
 * request 4503 after a confirmation dialog. initPage builds the list, its Wrapper and the empty
 * and more helpers, so it must run before any request. Resuming the page, the retry button and the
 * bar's refresh view all call requestData, which reloads from position 0 and replaces the rows.
 * The more button asks for the next page, starting at the current row count, and appends the rows.
 * A successful cancel shows an alert, and dismissing it reloads the list; mLstPairs, filled from
 * the first successful list response, is handed to every detail view.
 */
package cn.ixrira.page.trade.hgt;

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

public class HGTCancelPage extends TradeImpl {

	/**
	 * 查询信息参数键，是否只查询当日委托
	 */
	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";
	private ListView mLvCancelRecords = null; // 撤单记录列表
	private Wrapper mCancelRecordsWrapper = null; // 撤单包装器
	private InfoEmptyHelper mEmptyHelper = null; // 空助手
	private InfoMoreHelper mMoreHelper = null; // 更多助手
	/**
	 * Set only in onPageBarMenuCreated and null until the bar menu exists, which is why the
	 * request callbacks check it before switching children.
	 */
	private ViewSwitcher mRefreshView = null; // 刷新视图
	/**
	 * Filled only once, from the first successful list response, and never cleared here, so every
	 * row-detail view gets the same key/label pairs.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 键值对列表

	@Override
	protected void initPage() {
		mLvCancelRecords = (ListView) findViewById(R.id.hgtcancel_listview);
		mLvCancelRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Header rows shift adapter positions, so they are subtracted to index the
				// Wrapper's data. With one header, a tap at position 3 maps to record 2. Taps on a
				// header (negative) or past the data count are ignored.
				position -= mLvCancelRecords.getHeaderViewsCount();
				// 获取对应的撤单记录对象
				if ((position < 0) || (position >= mCancelRecordsWrapper.getDataCount())) {
					return;
				}
				// Opens the detail view with the shared key/label pairs and the tapped row's data
				// map.
				gotoRecordDetail("委托撤单详情", mLstPairs, mCancelRecordsWrapper.getItem(position));
			}

		});
		// The row override ties the row's cancel button to that row's data map and tints its
		// status-related fields before the base Wrapper binds the row.
		mCancelRecordsWrapper = new Wrapper(mLvCancelRecords.getAdapter()) {
			@Override
			public View getView(final int position, final Map<String, Object> map, int layoutid, View view) {
				TextView tvCancel = (TextView) view.findViewById(R.id.item_tv_cancel);
				// 点击撤单按钮，确认后撤销该委托
				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// entrust_no is used here only for the confirmation text; the cancel
						// request itself is built from the whole map.
						String strEntrustNo = (String) map.get("entrust_no");
						showConfirm(
								"是否确定撤销委托号为:" + strEntrustNo + "的这笔委托?",
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// Passed to showConfirm as the confirm action, so the
										// click only opens the dialog and the request is sent from
										// it.
										requestCancel(map);
									}
								});
					}
				});
				// One colour from getColor(map) goes to the amount, status, filled amount and time
				// views. Each view is looked up by tag and skipped if the row layout lacks it.
				int color = HGTCancelPage.this.getColor(map);
				TextView tv = null;
				tv = (TextView) view.findViewWithTag("entrust_amt");
				if (tv != null) {
					tv.setTextColor(color);
				}
				tv = (TextView) view.findViewWithTag("entrust_status_name");
				if (tv != null) {
					tv.setTextColor(color);
				}
				tv = (TextView) view.findViewWithTag("business_amt");
				if (tv != null) {
					tv.setTextColor(color);
				}
				tv = (TextView) view.findViewWithTag("entrust_time");
				if (tv != null) {
					tv.setTextColor(color);
				}
				return super.getView(position, map, layoutid, view);
			}
		};

		// Used for the full reload, since requestData passes it; retry reloads from the first row.
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loaded row count is the next page's start, so 20 loaded rows asks from
				// position 20, and the response is appended.
				requestCancelRecords(mCancelRecordsWrapper.getDataCount(), mMoreHelper);
			}
		});

	}

	@Override
	protected void initData() {

	}

	@Override
	protected void receiveData(Bundle bundle) {

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloads from row 0 each time the page resumes, replacing whatever was shown.
		requestData();
	}

	@Override
	public void requestData() {
		// Start position 0 makes the response handler replace the list instead of appending.
		requestCancelRecords(0, mEmptyHelper);
	}

	/**
	 * A non-zero response code or result code shows that message as a tip. Otherwise an alert
	 * shows the result message, and the list is reloaded when it is dismissed.
	 */
	private void requestCancel(final Map<String, Object> map) {
		TradeManager manager = TradeManager.getInstance(getContext());
		// No network helper is passed; loading feedback comes from showProgress and
		// dismissProgress below.
		manager.sendData((short) 4503, new PackageProxyImpl(null) {
			@Override
			public void onReceive(TradeDataHelper tdh) {
				int iRspCode = tdh.getResponseCode();
				String strRspMsg = tdh.getResponseMsg();
				// The response code is checked before the result code; the cancel counts as done
				// only when both are 0.
				if (iRspCode != 0) {
					HGTCancelPage.this.showTip(strRspMsg);
				} else {
					final int iRstCode = tdh.getResultCode();
					final String strRstMsg = tdh.getResultMsg();
					if (iRstCode != 0) {
						HGTCancelPage.this.showTip(strRstMsg);
					} else {
						HGTCancelPage.this.showAlert(strRstMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								// The reload waits until the alert closes and then refreshes the
								// list from row 0.
								HGTCancelPage.this.requestData();
							}
						});
						int iRowCount = tdh.getRowCount();
						if (iRowCount > 0) {
							tdh.get(0, "ret_code", "");
							tdh.get(0, "ret_msg", "");
							tdh.get(0, "entrust_no", "");
						}

					}
				}

			}

			@Override
			public void onRequestStart() {
				HGTCancelPage.this.showProgress();
			}

			@Override
			public void onRequestFinish() {
				HGTCancelPage.this.dismissProgress();
			}

			@Override
			public void onSend(TradeDataHelper send) {
				// String.valueOf turns a missing key into the text "null" instead of throwing.
				send.set("market_code", String.valueOf(map.get("market_code")));
				send.set("entrust_no", String.valueOf(map.get("entrust_no")));
			}

			@Override
			public void onRequestFail(String strErr) {
				HGTCancelPage.this.showTip(strErr);
			}

		});

	}

	/**
	 * 请求撤单记录
	 * 
	 * @param iStartPosition 起始位置
	 * @param helper 网络状态助手
	 */
	private void requestCancelRecords(final int iStartPosition, AbstractNetworkHelper helper) {
		// Sends empty filters with withdraw_flag "1". The helper argument routes loading feedback
		// either to the full-page empty view (reload) or to the more footer (next page).
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 4601, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper send) {
				send.setStartPosition(iStartPosition);
				send.set("market_code", "");
				send.set("sec_code", "");
				send.set("entrust_no", "");
				send.set("start_date", "");
				send.set("end_date", "");
				send.set("withdraw_flag", "1");
			}

			@Override
			public void onReceive(TradeDataHelper tdh) {
				// The base handling runs before the page inspects the codes.
				super.onReceive(tdh);
				int iRspCode = tdh.getResponseCode();
				String strRspMsg = tdh.getResponseMsg();
				if (iRspCode != 0) {
					HGTCancelPage.this.showTip(strRspMsg);
				} else {
					final int iRstCode = tdh.getResultCode();
					final String strRstMsg = tdh.getResultMsg();
					if (iRstCode != 0) {
						HGTCancelPage.this.showTip(strRstMsg);
					} else {
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(tdh.getKVPairs());
						}
						// The start position carried by the response picks replace or append. A
						// reload (0) drops old rows, while a more request (for example 20) extends
						// them.
						if (tdh.getStartPosition() == 0) {
							mCancelRecordsWrapper.updateData(tdh.getData());
						} else {
							mCancelRecordsWrapper.appendData(tdh.getData());
						}
						mCancelRecordsWrapper.notifyDataSetChanged();
						// The more footer is shown only while the response reports more data.
						mMoreHelper.showMore(tdh.hasMoreData());
					}
				}

			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Switcher child 1 is shown while a request runs and child 0 after it ends.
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
	protected void onPageBarMenuCreated(int type, BarMenu menu) {
		// Item id 2 is the custom refresh item; its ViewSwitcher is kept so that list requests can
		// toggle it.
		BarMenuCustomItem refresh = (BarMenuCustomItem) menu.getItemById(2);
		refresh.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refresh.getCustomView();
		// The click listener sits on child 0, the child shown when no list request is running.
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int type, BarMenuItem item) {
		int itemId = item.getItemId();
		// Item id 0 closes the page; other ids are ignored.
		if (itemId == 0) {
			finish();
		}
	}

}
