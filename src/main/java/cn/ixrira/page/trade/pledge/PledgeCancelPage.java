/*
 * Lists pledge orders that can still be withdrawn and lets the user withdraw one. The list comes
 * from trade request 4405, one page at a time, and a row is withdrawn through request 4311 once
 * the user confirms. Resuming the page, the retry button, the bar refresh button and closing the
 * alert after a successful withdrawal all call requestData, which reloads from position 0. The
 * more button instead asks for rows after those already loaded. The first successful list
 * response's key/value pairs are kept and handed, with the clicked row, to the detail page.
 */
package cn.ixrira.page.trade.pledge;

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
 * 质押撤单首页
 */
public class PledgeCancelPage extends TradeImpl {

	public static final String EXTRA_KEY_IS_TODAY = "key_is_today";

	// 委托撤单
	private ListView mLvPledgeCancel = null;
	private Wrapper mPledgeCancelWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	private ViewSwitcher mRefreshView = null;
	/**
	 * Filled once, from the first successful list response, and passed to every detail page opened
	 * from the list.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<>();

	@Override
	protected void initPage() {
		mLvPledgeCancel = (ListView) findViewById(R.id.pledgecancel_listview);
		mLvPledgeCancel.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				gotoRecordDetail("委托撤单详情", mLstPairs, mPledgeCancelWrapper.getItem(index));
			}
		});

		// 设置适配器
		mPledgeCancelWrapper = new Wrapper(mLvPledgeCancel.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, int layoutId, View convertView) {
				// The listener is set again on each getView call, so a recycled row withdraws the
				// map it is bound to now.
				TextView tvCancel = (TextView) convertView.findViewById(R.id.item_tv_cancel);
				tvCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The agreement number in the prompt is cast from the row map, so that
						// value must be a String.
						final String entrustNo = (String) map.get("agree_no");
						showConfirm("是否确定撤销协议号为:" + entrustNo + "的这笔质押委托?", new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The withdrawal request is only sent after the user confirms.
								requestCancel(map);
							}
						});
					}
				});
				return super.getView(position, map, layoutId, convertView);
			}
		};

		// 加载提示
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
				// Starts at the loaded row count, so with 20 rows shown the next page is asked for
				// from position 20 and appended.
				requestPledgeCancel(mPledgeCancelWrapper.getDataCount(), mMoreHelper);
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

		// Reloads on every resume, so the list is fresh when the user comes back from the detail
		// page.
		requestData();
	}

	/**
	 * 发送请求数据
	 */
	@Override
	public void requestData() {
		// Position 0 makes onReceive replace the list instead of appending to it.
		requestPledgeCancel(0, mEmptyHelper);
	}

	private void requestCancel(final Map<String, Object> map) {
		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		// No network helper is given here, so progress is shown through showProgress and
		// dismissProgress.
		tradeManager.sendData((short) 4311, new PackageProxyImpl(null) {

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onRequestFail(String message) {
				showTip(message);
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// Fields are copied from the row with String.valueOf, so a missing key is sent as
				// the text "null".
				helper.set("market_code", String.valueOf(map.get("market_code")));

				helper.set("sec_account", String.valueOf(map.get("sec_account")));

				helper.set("sec_code", String.valueOf(map.get("sec_code")));

				helper.set("agree_no", String.valueOf(map.get("agree_no")));

				helper.set("entrust_date", String.valueOf(map.get("entrust_date")));
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// The response code is checked first, then the result code. If either is non-zero
				// its message is shown and the method returns, so no alert and no reload happen.
				int retCode = helper.getResponseCode();
				String retMsg = helper.getResponseMsg();
				if (retCode != 0) {
					showTip(retMsg);
					return;
				}

				int errorCode = helper.getResultCode();
				String errorMsg = helper.getResultMsg();
				if (errorCode != 0) {
					showTip(errorMsg);
					return;
				}

				// 提示信息
				showAlert(errorMsg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// The list reloads only after the success alert is closed, so the
						// withdrawn order drops out of it.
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
		});

	}

	private void requestPledgeCancel(final int startPos, AbstractNetworkHelper helper) {
		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4405, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				// The start position set here is read back in onReceive to choose between
				// replacing and appending.
				helper.setStartPosition(startPos);
				helper.set("start_date", "");
				helper.set("end_date", "");
				helper.set("sec_account", "");
				helper.set("market_code", "");
				helper.set("sec_code", "");
				helper.set("agree_no", "");
				helper.set("entrust_type", "");
				helper.set("withdraw_flag", "1");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);

				int rtnCode = helper.getResponseCode();
				String rtnMsg = helper.getResponseMsg();
				if (rtnCode != 0) {
					showTip(rtnMsg);
					return;
				}

				int errorCode = helper.getResultCode();
				String errorMsg = helper.getResultMsg();
				if (errorCode != 0) {
					showTip(errorMsg);
					return;
				}

				// Labels are copied only while the list is empty, so later pages don't add
				// duplicates.
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(helper.getKVPairs());
				}

				// A start of 0 replaces the rows and any other start appends them. The more helper
				// then shows the more button if more data remains, with a hint built from the
				// total count and the loaded count.
				if (helper.getStartPosition() == 0) {
					// 首次动态数据
					mPledgeCancelWrapper.updateData(helper.getData());
				} else {
					// 添加剩余动态数据
					mPledgeCancelWrapper.appendData(helper.getData());
				}

				// 更新视图
				mPledgeCancelWrapper.notifyDataSetChanged();
				// 更多数据显示
				mMoreHelper.showMore(helper.hasMoreData());
				// 更多数据提示
				mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mPledgeCancelWrapper.getDataCount());
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// mRefreshView is only set once the bar menu is created, so it may still be null.
				// Child 1 is shown during the request and child 0 after it.
				if (mRefreshView != null)
					mRefreshView.setDisplayedChild(1);
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				if (mRefreshView != null)
					mRefreshView.setDisplayedChild(0);
			}
		});
	}

	/** 设置刷新按钮 */
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Bar item 2 must be a custom item whose view is a ViewSwitcher, and its child 0 acts as
		// the refresh button.
		final BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		refreshItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int id = menuitem.getItemId();
		switch (id) {
		// Item 0 closes the page.
		case 0:
			finish();
			break;
		}
	}
}
