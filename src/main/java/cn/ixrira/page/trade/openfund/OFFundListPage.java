/*
 * Shows a paged list of funds for one fund company code and entrust type, fetched with trade
 * request 3407 and shown through mFundListWrapper. receiveData sets mTaCode, mTitle and
 * mEntrustType, and every request reads them. Each resume reloads from the first record, and the
 * "more" footer appends the next page. mEntrustType decides both the action button on each row and
 * the function id used when a row or its button is tapped. Both buttons open the same
 * trade_ofentrust page, with funcid 21006 or 21007. mLstPairs is filled once from the first
 * successful response and is passed to every detail page.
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
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageContext;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class OFFundListPage extends TradeImpl {

	private ListView mLvFundList = null;
	private Wrapper mFundListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private String mTaCode = "";
	private String mTitle = "基金列表";
	/**
	 * Filled only while empty, so loading more pages never appends the same key/value pairs again.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	/**
	 * BTN_NAMES and FUND_TYPE_IDS are parallel arrays: index 0 pairs "42" with the first label and
	 * index 1 pairs "41" with the second.
	 */
	private final String[] BTN_NAMES = { "申购", "认购" };
	private final String[] FUND_TYPE_IDS = { "42", "41" };
	/**
	 * Defaults to "42" when the incoming bundle has no entrust type.
	 */
	private String mEntrustType = FUND_TYPE_IDS[0];

	/**
	 * Set only in onPageBarMenuCreated and null before that. Child 0 is the tappable refresh view
	 * and child 1 is shown while a request runs.
	 */
	private ViewSwitcher mRefreshView = null;

	public static final String EXTRA_KEY_TA_CODE = "key_ta_code";
	public static final String EXTRA_KEY_TITLE = "key_title";
	public static final String EXTRA_KEY_ENTRUST_TYPE = "key_entrust_type";

	@Override
	protected void initPage() {

		// 基金列表
		mLvFundList = (ListView) findViewById(R.id.fundlist_listview);
		mLvFundList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// ListView positions count header views, so subtracting them gives the
						// data index. With one header, position 3 maps to item 2. Taps on headers
						// (negative) or footers (at or past the data count) are ignored.
						int pos = position - mLvFundList.getHeaderViewsCount();
						if (pos < 0 || pos >= mFundListWrapper.getDataCount()) {
							return;
						}

						// Entrust type "41" opens the detail page with 21006; any other value
						// opens it with 21007.
						if (FUND_TYPE_IDS[1].equals(mEntrustType)) {
							gotoRecordDetail("基金详情", mLstPairs,
									mFundListWrapper.getItem(pos), "21006");
						} else {
							gotoRecordDetail("基金详情", mLstPairs,
									mFundListWrapper.getItem(pos), "21007");
						}
					}
				});

		// Wraps the adapter already attached to the list. The getView override binds the action
		// button of each row, and map is that row's data.
		mFundListWrapper = new Wrapper(mLvFundList.getAdapter()) {

			@Override
			public View getView(final int position,
					final Map<String, Object> map, int layout_id,
					View convertView) {
				// 操作
				TextView tvEntrust = (TextView) convertView
						.findViewById(R.id.item_tv_entrust);
				// "42" shows the first label; any other value shows the second.
				if (FUND_TYPE_IDS[0].equals(mEntrustType)) {
					tvEntrust.setText(BTN_NAMES[0]);
				} else {
					tvEntrust.setText(BTN_NAMES[1]);
				}
				// Rows are recycled, so the listener is replaced on every bind and always captures
				// the current row's map.
				tvEntrust.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (FUND_TYPE_IDS[1].equals(mEntrustType)) {
							// 认购
							gotoOpenFundRG(OFFundListPage.this.getContext(),
									OFFundListPage.this, map);
						} else {
							gotoOpenFundSG(OFFundListPage.this.getContext(),
									OFFundListPage.this, map);
						}
					}
				});

				return convertView;
			}
		};

		mEmptyHelper = new InfoEmptyHelper(
				findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		mMoreHelper = new InfoMoreHelper(
				findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The start offset is the number of rows already loaded. With 20 rows shown, the
				// request starts at 20 and onReceive appends the result.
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
		// Each resume reloads from offset 0 and replaces the list.
		requestData();
	}

	/**
	 * 跳转基金认购委托
	 */
	public static void gotoOpenFundRG(Context context, PageContext page,
			Map<String, Object> map) {
		// Reads fund_code from the row map, which gives null if the key is missing. The bundle's
		// funcid 21006 is the only thing that separates this call from gotoOpenFundSG.
		String fundCode = (String) (map.get("fund_code"));
		PageIntent intent = new PageIntent(page,
				PageUri.parseFromXml(context, R.xml.trade_ofentrust));

		Bundle bundle = new Bundle();
		bundle.putString("key_fund_code", fundCode);
		bundle.putString("key_funcid", "21006");
		intent.setArguments(bundle);
		page.startPage(intent);
	}

	/**
	 * 跳转基金申购委托
	 */
	public static void gotoOpenFundSG(Context context, PageContext page,
			Map<String, Object> map) {
		// Same as gotoOpenFundRG except that it sends funcid 21007.
		String fundCode = (String) (map.get("fund_code"));
		PageIntent intent = new PageIntent(page,
				PageUri.parseFromXml(context, R.xml.trade_ofentrust));

		Bundle bundle = new Bundle();
		bundle.putString("key_fund_code", fundCode);
		bundle.putString("key_funcid", "21007");
		intent.setArguments(bundle);
		page.startPage(intent);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// A missing key keeps that field's current value.
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_TA_CODE)) {
				mTaCode = bundle.getString(EXTRA_KEY_TA_CODE);
			}

			if (bundle.containsKey(EXTRA_KEY_TITLE)) {
				mTitle = bundle.getString(EXTRA_KEY_TITLE);
			}

			if (bundle.containsKey(EXTRA_KEY_ENTRUST_TYPE)) {
				mEntrustType = bundle.getString(EXTRA_KEY_ENTRUST_TYPE);
			}
		}
	}

	@Override
	public void requestData() {
		// Offset 0 makes onReceive replace the list. The empty-state helper serves as the loading
		// and retry view.
		requestFundList(0, mEmptyHelper);
	}

	private void requestFundList(final int startPos, AbstractNetworkHelper helper) {
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 3407,
				new PackageProxyImpl(helper) {
					@Override
					public void onSend(TradeDataHelper helper) {
						// Only ta_code and entrust_type filter the list; the other fields are sent
						// empty.
						helper.setStartPosition(startPos);
						helper.set("ta_code", mTaCode);
						helper.set("fund_code", "");
						helper.set("finance", "");
						helper.set("entrust_type", mEntrustType);
						helper.set("auto_flag", "");
					}

					@Override
					public void onRequestFail(String errmsg) {
						super.onRequestFail(errmsg);
						showTip(errmsg);
					}

					@Override
					public void onReceive(TradeDataHelper helper) {
						super.onReceive(helper);
						int responseCode = helper.getResponseCode();
						String responseMsg = helper.getResponseMsg();
						// Two levels of checking: the response code first, then the business
						// result code. Either one being non-zero shows its message and leaves the
						// list untouched.
						if (responseCode != 0) {
							showTip(responseMsg);
						} else {
							int resultCode = helper.getResultCode();
							String resultMsg = helper.getResultMsg();
							if (resultCode != 0) {
								showTip(resultMsg);
							} else {
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(helper.getKVPairs());
								}

								// Offset 0 replaces the data; any other offset appends to it.
								if (helper.getStartPosition() == 0) {
									mFundListWrapper.updateData(helper
											.getData());
								} else {
									mFundListWrapper.appendData(helper
											.getData());
								}
								mFundListWrapper.notifyDataSetChanged();
								// The footer stays visible while the server reports more data. The
								// hint compares the server's total count with the number of rows
								// held.
								mMoreHelper.showMore(helper.hasMoreData());
								mMoreHelper.setLoadMoreHint(
										helper.getTotalCount(),
										mFundListWrapper.getDataCount());
							}
						}
					}

					@Override
					public void onRequestStart() {
						super.onRequestStart();
						// A request can start before the bar menu exists, hence the null check.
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
		int itemId = menuitem.getItemId();
		// Item 0 closes the page and item 3 opens fund search; other ids do nothing.
		if (itemId == 0) {
			finish();
		} else if (itemId == 3) {
			//开放式基金搜索
			PageIntent intent = new PageIntent(this,
					PageUri.parseFromXml(getContext(), R.xml.trade_ofsearch));
			startPage(intent);
		}
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		BarMenuTextItem itemTitle = (BarMenuTextItem) menu
				.getItemById(1);
		TextView tvTitle = itemTitle.getItemView();
		tvTitle.setText(mTitle);

		BarMenuCustomItem itemRefresh = (BarMenuCustomItem) menu
				.getItemById(2);
		// Bar item 2 must hold a ViewSwitcher. A tap on its child 0 reloads from the first record.
		mRefreshView = (ViewSwitcher) itemRefresh.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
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
