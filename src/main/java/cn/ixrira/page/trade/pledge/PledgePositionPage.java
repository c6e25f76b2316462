/*
 * Lists the holdings available for pledging and returns the one the user taps to the calling page.
 * Each resume reloads the list from position zero through trade request 4413, with empty state and
 * retry handled by mEmptyHelper. The "more" control appends further rows through mMoreHelper,
 * starting at the current row count. Each response goes through a PackageProxyImpl built with
 * whichever helper started that request. Tapping a row copies its fields into a Bundle, sets
 * RESULE_CHOOSE_POSITION as the result and finishes the page.
 */
package cn.ixrira.page.trade.pledge;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 可用持仓列表
 */
public class PledgePositionPage extends TradeImpl {
	/**
	 * Result code handed to setResult when a row is chosen, so the caller can tell a selection
	 * apart from other results.
	 */
	public static final int RESULE_CHOOSE_POSITION = 1000;

	// for key of Intent extras
	public static final String EXTRA_KEY_GOODSCODE = "key_goodscode";

	private RefreshListView mLvPosition = null;
	private Wrapper mPositionWrapper = null;

	/**
	 * Starts as the value passed under EXTRA_KEY_GOODSCODE and is replaced by the sec_code of the
	 * tapped row.
	 */
	private String mGoodsCode = null;

	private InfoEmptyHelper mEmptyHelper = null;// 空信息快视助手
	private InfoMoreHelper mMoreHelper = null;// 更多信息快视助手

	/**
	 * Filled once, from the key-value pairs of the first successful response; later responses
	 * leave it unchanged because it is no longer empty.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();// 请求参数

	@Override
	protected void initPage() {
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				requestMoreData();
			}
		});

		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				requestData();
			}
		});

		mLvPosition = (RefreshListView) findViewById(R.id.pledgeposition_lv);
		mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// The click index is one higher than the wrapper index, so list position 1 reads
				// wrapper item 0.
				@SuppressWarnings("unchecked")
				Map<String, Object> map = mPositionWrapper.getItem(index - 1);

				/* 记录当前代码 */
				mGoodsCode = (String) map.get("sec_code");

				mPositionWrapper.notifyDataSetChanged();

				/* 设置结果返回 */
				Bundle bundle = new Bundle();
				bundle.putString("sec_name", (String) map.get("sec_name"));
				bundle.putString("market_code", (String) map.get("market_code"));
				bundle.putString("sec_code", mGoodsCode);
				bundle.putString("enable_amt", (String) map.get("enable_amt"));// 可用
				bundle.putString("current_amt", (String) map.get("current_amt"));// 持仓
				bundle.putString("market_value", (String) map.get("market_value"));
				bundle.putString("convert_ratio", (String) map.get("convert_ratio"));
				bundle.putString("sec_account", (String) map.get("sec_account"));
				bundle.putString("sec_account_type", (String) map.get("sec_account_type"));
				bundle.putString("ple_period", (String) map.get("ple_period"));
				bundle.putString("repur_price", (String) map.get("repur_price"));
				bundle.putString("trd_prc", (String) map.get("trd_prc"));
				// Every value is read from the row map as a String, so a key missing from the row
				// puts null into the bundle.
				setResult(RESULE_CHOOSE_POSITION, bundle);
				finish();
			}
		});
		mLvPosition.setOnRefreshListener(new RefreshListView.OnRefreshListener() {

			public void onRefresh() {
				requestData();
			}

			@Override
			public void beforeRefresh() {
				// Stamps the current time on the refresh header before the pull-to-refresh reload
				// starts.
				mLvPosition.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh() {

			}
		});

		// The wrapper is built on the list view's own adapter, so updateData and appendData change
		// what the list shows.
		mPositionWrapper = new Wrapper(mLvPosition.getAdapter());
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null && bundle.containsKey(EXTRA_KEY_GOODSCODE)) {
			mGoodsCode = bundle.getString(EXTRA_KEY_GOODSCODE);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// The list reloads on every resume, and each reload restarts at position zero.
		requestData();
	}

	@Override
	public void requestData() {
		requestPosition(0, mEmptyHelper);
	}

	/**
	 * A startPosition of zero replaces the list and any other value appends to it; the helper
	 * decides which quick-view control reports loading and errors.
	 */
	private void requestPosition(final int startPosition, AbstractNetworkHelper helper) {
		TradeManager datacenter = TradeManager.getInstance(getContext());
		datacenter.sendData((short) 4413, new PackageProxyImpl(helper) {

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);

				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Two levels of status are checked, the response code first and then the result
				// code; a non-zero value at either level shows its message and leaves the list
				// untouched.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						helper.getRowCount();

						// 保存首次请求的参数
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(helper.getKVPairs());
						}

						// Example: requestMoreData with 20 rows loaded sends startPosition 20, the
						// reply carries 20, and its rows are appended after the first 20.
						if (helper.getStartPosition() == 0) {
							mPositionWrapper.updateData(helper.getData());
						} else {
							mPositionWrapper.appendData(helper.getData());
						}
						mPositionWrapper.notifyDataSetChanged();
						// Ends the pull-to-refresh state and shows the more control only while the
						// server reports further rows.
						mLvPosition.onRefreshFinished();
						mMoreHelper.showMore(helper.hasMoreData());
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("product_no", "");
				helper.set("sec_code", "");
				helper.setStartPosition(startPosition);
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// mRefreshView comes from the base page and is null-checked; child 1 is shown
				// while a request runs and child 0 once it ends.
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

	// 请求更多
	protected void requestMoreData() {
		// Uses the loaded row count as the next start position, so the next page begins right
		// after the rows already shown.
		requestPosition(mPositionWrapper.getDataCount(), mMoreHelper);
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page without setting a result.
		if (itemId == 0) {
			finish();
		}
	}
}
