/*
 * Shows a paged list of fund companies fetched with trade request 3409. When the page is in open
 * mode, it keeps only rows whose is_open is "0". requestData reloads from position 0 each time the
 * page resumes and reports its state through the empty/retry helper. The "more" helper asks for
 * the next page starting at mFetchedCount. A reply replaces the wrapper's rows when its start
 * position is 0 and appends them otherwise. Tapping a row (open mode only) or a row's open label
 * leads to the trade_ofopen page with that company's ta_code and ta_name; the label path first
 * asks for confirmation in a risk dialog.
 */
package cn.ixrira.page.trade.openfund;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的交易 -- 开放式基金 -- 基金公司列表
 * 
 * <p>此类主要操作基金公司列表相关功能及界面
 */
public class OFCompanyListPage extends TradeImpl {

	/** 键值 -- 上个页面传入，是否为开通界面 */
	public static final String EXTRA_KEY_IS_OPEN = "key_is_open";

	private ListView mLvCompanyList = null;
	private Wrapper mCompanyListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * Set from the incoming bundle or setIsOpen. It decides both whether replies are filtered and
	 * whether row taps navigate.
	 */
	private boolean mIsOpen = false;
	/**
	 * Counts raw rows received, not the filtered ones shown, so the next page offset follows the
	 * server's positions. Example: if the first page returns 20 rows and 5 have is_open "0", the
	 * list shows 5 rows and the next request starts at 20.
	 */
	private int mFetchedCount = 0;

	@Override
	protected void initPage() {
		// 初始化列表
		mLvCompanyList = (ListView) findViewById(R.id.ofcompanylist_listview);
		// Outside open mode a row tap does nothing; the open label in each row is the only way
		// forward.
		mLvCompanyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				if (mIsOpen) {
					// The ListView position is used directly as the wrapper index.
					Map<String, Object> map = mCompanyListWrapper.getItem(index);
					PageIntent intent = new PageIntent(OFCompanyListPage.this, PageUri.parseFromXml(getContext(),
							R.xml.trade_ofopen));
					Bundle bundle = new Bundle();
					// String.valueOf turns a missing map value into the text "null" rather than
					// failing.
					bundle.putString("key_ta_code", String.valueOf(map.get("ta_code")));
					bundle.putString("key_ta_name", String.valueOf(map.get("ta_name")));
					intent.setArguments(bundle);
					startPage(intent);
				}
			}

		});
		// Wraps the adapter already attached to the list. Because the label listener is set on
		// every getView, a recycled row always acts on the map of the row it now shows.
		mCompanyListWrapper = new Wrapper(mLvCompanyList.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> map, final int layoutId, View view) {
				view = super.getView(position, map, layoutId, view);
				TextView tvOpen = (TextView) view.findViewById(R.id.item_tv_open);
				tvOpen.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						final String taName = (String) map.get("ta_name");
						final String taCode = (String) map.get("ta_code");
						showRiskDlg(taName, taCode);
					}
				});
				return view;
			}
		};
		// 初始化提示框
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retry restarts from the first page, so the whole list is rebuilt.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Passing mMoreHelper instead of mEmptyHelper keeps the loading and error state in
				// the footer, so rows already shown stay visible.
				requestCompanyList(mFetchedCount, mMoreHelper);
			}
		});

	}

	/**
	 * This confirmation path opens the page in the ixrira_frame container, unlike a row tap.
	 */
	private void showRiskDlg(final String taName, final String taCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle("确认信息");
		builder.setMessage(R.string.txt_fund_risk);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				PageIntent intent = new PageIntent(OFCompanyListPage.this, PageUri.parseFromXml(getContext(),
						R.xml.trade_ofopen));
				Bundle bundle = new Bundle();
				bundle.putString("key_ta_code", taCode);
				bundle.putString("key_ta_name", taName);
				intent.setArguments(bundle);
				// Unlike the row-tap path, this opens the page inside the ixrira_frame container.
				startPage(R.id.ixrira_frame, intent);
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// do nothing
			}
		});
		AlertDialog dlg = builder.create();
		// Without this the back key could close the dialog, and the user must choose one of the
		// two buttons.
		dlg.setCancelable(false);
		dlg.show();
	}

	@Override
	protected void initData() {
		// do nothing
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// An absent key keeps the current value, so a value given through setIsOpen survives.
		if (bundle != null && bundle.containsKey(EXTRA_KEY_IS_OPEN)) {
			mIsOpen = bundle.getBoolean(EXTRA_KEY_IS_OPEN);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Every resume reloads from position 0, which also resets mFetchedCount in the reply.
		requestData();
	}

	/**
	 * 设置是否为开通
	 * 
	 * @param isOpen
	 *            是否为开通
	 */
	public void setIsOpen(boolean isOpen) {
		this.mIsOpen = isOpen;
	}

	@Override
	public void requestData() {
		requestCompanyList(0, mEmptyHelper);
	}

	private void requestCompanyList(final int startPos, AbstractNetworkHelper helper) {
		// 3409
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3409, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.setStartPosition(startPos);
			}

			@Override
			public void onRequestFail(String msg) {
				super.onRequestFail(msg);
				showTip(msg);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Checks two levels: the response code, then the result code. A non-zero value at
				// either level shows its message and leaves the list as it was.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						List<Map<String, Object>> data = helper.getData();
						List<Map<String, Object>> newData = new ArrayList<Map<String, Object>>();
						if (mIsOpen) {
							for (int i = 0; i < data.size(); i++) {
								Map<String, Object> map = data.get(i);
								String isOpen = (String) map.get("is_open");
								if ("0".equals(isOpen)) {
									newData.add(map);
								}
							}

						} else {
							newData.addAll(data);
						}
						// Uses the start position reported by the reply rather than the one
						// requested.
						if (helper.getStartPosition() == 0) {
							mFetchedCount = data.size();
							mCompanyListWrapper.updateData(newData);
						} else {
							mFetchedCount += data.size();
							mCompanyListWrapper.appendData(newData);
						}
						mCompanyListWrapper.notifyDataSetChanged();

						// Runs after the wrapper is updated, so the hint compares the server total
						// with the rows actually displayed, which are the filtered count in open
						// mode.
						mMoreHelper.showMore(helper.hasMoreData());
						mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mCompanyListWrapper.getDataCount());
					}
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Bar item 0 closes the page.
		if (itemId == 0) {
			this.finish();
		}

	}
}
