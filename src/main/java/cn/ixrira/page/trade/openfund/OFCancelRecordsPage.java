/*
 * Lists fund entrustment records fetched with withdraw_flag "1" a page at a time, and lets the
 * user cancel one by tapping it. requestData reloads from position 0. It runs on resume, on retry
 * from the empty view, from the bar's refresh button and after a successful cancel. The more view
 * asks for the next page starting at the number of rows already held. The receive handler replaces
 * the list for position 0 and appends the page otherwise.
 */
package cn.ixrira.page.trade.openfund;

import android.content.DialogInterface;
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

import java.util.Map;

public class OFCancelRecordsPage extends TradeImpl {

	private ListView mLvCancelRecords = null;
	private Wrapper mCancelRecordsWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	@Override
	protected void initPage() {

		// The empty helper tracks the first load, and its retry button restarts it.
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
				// The number of rows already held is the start position of the next page; for
				// example, holding 20 rows asks from 20.
				requestCancelRecords(mCancelRecordsWrapper.getDataCount(),
						mMoreHelper);
			}
		});

		mLvCancelRecords = (ListView) findViewById(R.id.ofcancelrecords_listview);
		mLvCancelRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(
					AdapterView<?> parent, View view, int position, long id) {

				// The row map is final so the confirm listener sends the same row that was tapped.
				final Map<String, Object> map = mCancelRecordsWrapper
						.getItem(position);

				String entrustNo = (String) map.get("entrust_no");
				showConfirm("是否确定撤销委托号为:" + entrustNo + "的这笔委托?",
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								requestCancel(map);
							}
						});
			}
		});

		// Wraps the list's existing adapter. getView only recolours the entrust_name view of the
		// recycled convertView by its text.
		mCancelRecordsWrapper = new Wrapper(mLvCancelRecords.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View convertView) {

				TextView tvEntrustName = (TextView) convertView
						.findViewWithTag("entrust_name");
				tvEntrustName.setTextColor(getColorByKeywords((String) map
						.get("entrust_name")));

				return convertView;
			}
		};
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume(){
		super.onPageResume();
		requestData();
	}
	
	@Override
	public void requestData() {
		requestCancelRecords(0, mEmptyHelper);
	}
	
	/**
	 * Sends request 3307 with the row's TA code, TA account, entrust number, entrust date and fund
	 * code. No status helper is passed to the proxy base, so only the progress indicator shows
	 * activity. Each value goes through String.valueOf, so a missing key is sent as the text
	 * "null". On success the result message is shown, and the list reloads when that alert is
	 * dismissed.
	 */
	private void requestCancel(final Map<String, Object> map) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3307,
				new PackageProxyImpl(null) {

					@Override
					public void onSend(TradeDataHelper helper) {
						helper.set("ta_code", String.valueOf(map.get("ta_code")));
						helper.set("ta_account",
								String.valueOf(map.get("ta_account")));
						helper.set("entrust_no", String.valueOf(map.get("entrust_no")));
						helper.set("entrust_date",
								String.valueOf(map.get("entrust_date")));
						helper.set("fund_code", String.valueOf(map.get("fund_code")));
					}

					@Override
					public void onReceive(TradeDataHelper helper) {

						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();

						if (responseCode != 0) {
							showTip(responseMsg);
						} else {

							int resultCode = helper.getResultCode();
							String resultMsg = helper.getResultMsg();

							if (resultCode != 0) {
								showTip(resultMsg);
							} else {
								showAlert(resultMsg,
										new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface arg0) {
												requestData();
											}
										});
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
					public void onRequestFail(String error) {
						showTip(error);
					}
				});
	}

	private void requestCancelRecords(int pos, AbstractNetworkHelper helper) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3405,
				new PackageProxyImpl(helper) {

					@Override
					public void onSend(TradeDataHelper helper) {

						// Position 0 asks for the first page. Every page is sent with empty dates
						// and withdraw_flag "1".
						helper.setStartPosition(pos);

						helper.set("start_date", "");
						helper.set("end_date", "");
						helper.set("withdraw_flag", "1");
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						// The base proxy handles the helper passed in before the codes are checked
						// here.
						super.onReceive(helper);

						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();

						if (responseCode != 0) {
							showTip(responseMsg);
						} else {

							int resultCode = helper.getResultCode();
							String resultMsg = helper.getResultMsg();

							if (resultCode != 0) {
								showTip(resultMsg);
							} else {

								// The start position echoed back decides between replacing and
								// appending, so a reload from 0 drops rows from earlier pages.
								if (helper.getStartPosition() == 0) {
									mCancelRecordsWrapper.updateData(helper
											.getData());
								} else {
									mCancelRecordsWrapper.appendData(helper
											.getData());
								}

								mCancelRecordsWrapper.notifyDataSetChanged();

								// The more view shows only while the server reports further data.
								mMoreHelper.showMore(helper.hasMoreData());
							}
						}
					}

					@Override
					public void onRequestStart() {

						super.onRequestStart();
						// The refresh switcher is set only once the bar menu is created, so a
						// request made earlier skips the toggle. Child 1 shows during the request,
						// and child 0, which carries the refresh click, returns when it finishes.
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
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {

		int itemId = menuitem.getItemId();

		if (itemId == 0) {
			finish();
		}
	}
	
	@Override
	protected void onPageBarMenuCreated(int id,BarMenu menu){
		// Bar item 2 is cast to a custom item whose view must be a ViewSwitcher; otherwise the
		// cast throws.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	requestData();
            }
        });
	}
}
