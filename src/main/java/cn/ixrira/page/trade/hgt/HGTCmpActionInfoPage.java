/*
 * Shows a paged list for four toolbar tabs. Tabs 0, 2 and 3 use request 4625 with a service type
 * taken from HGTCmpActionPage.BIZTYPE_IDS by tab index, and tab 1 uses request 4623. requestData
 * loads the current tab from position 0 through the empty helper, and requestMoreData continues
 * from the loaded row count through the more helper. Both request kinds write into the same
 * Wrapper and the same mLstPairs. Switching tabs, retrying, resuming and the refresh view all call
 * requestData. Each row's report button opens function "21098" with the row's sec_code and the
 * current tab's service type.
 */
package cn.ixrira.page.trade.hgt;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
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
import com.gallenia.libs.bar.ToolBar;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 港股通企业行为信息页
 */

public class HGTCmpActionInfoPage extends TradeImpl {
	/**
	 * Its current index selects both the request and the BIZTYPE_IDS entry. It is set in initPage,
	 * which must run before requestData or requestMoreData.
	 */
	private ToolBar mToolBar = null; // 工具条控件
	/**
	 * Set in onPageBarMenuCreated and null until then, so the request callbacks check it before
	 * switching children.
	 */
	private ViewSwitcher mRefreshView = null; // 刷新视图
	private ListView mLvRecords = null; // 列表视图
	private Wrapper mRecordsWrapper = null; // 列表包装器
	private InfoEmptyHelper mEmptyHelper = null; // 空助手
	private InfoMoreHelper mMoreHelper = null; // 更多助手
	/**
	 * Filled once, from the first successful response of whichever tab loads first, and never
	 * cleared here, so the same pairs stay in use across all tabs.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 键值对列表

	@Override
	protected void initPage() {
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
				requestMoreData();
			}
		});
		mToolBar = (ToolBar) findViewById(R.id.hgtcmpactioninfo_toolbar);
		// Any tab selection reloads that tab from row 0, replacing the previous tab's rows.
		mToolBar.setOnBarMenuSelectedListener(new Bar.OnBarMenuSelectedListener() {
			@Override
			public void onItemSelected(int i, BarMenuItem barmenuitem) {
				requestData();
			}
		});
		mLvRecords = (ListView) findViewById(R.id.hgtcmpactioninfo_listview);
		// The base Wrapper binds the row first; then the report button is given a listener that
		// captures this row's data map.
		mRecordsWrapper = new Wrapper(mLvRecords.getAdapter()) {
			@Override
			public View getView(int position, final Map<String, Object> data, int layoutid, View view) {
				View v = super.getView(position, data, layoutid, view);
				TextView tvReport = (TextView) view.findViewById(R.id.item_tv_report);
				tvReport.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", (String) data.get("sec_code"));
						// The tab index is read at click time, so the bundle carries the service
						// type of the tab shown when the button is tapped. For example, tab 2
						// passes BIZTYPE_IDS[2], and tab 1 still passes BIZTYPE_IDS[1].
						int iIndex = mToolBar.getCurrentItem();
						bundle.putString("key_biztype", HGTCmpActionPage.BIZTYPE_IDS[iIndex]);
						// Opens function "21098" with this page as the caller and the bundle built
						// above.
						FunctionFactory.getInstance().openFunction(HGTCmpActionInfoPage.this.getContext(),HGTCmpActionInfoPage.this,"21098", bundle);
					}
				});
				return v;
			}
		};
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloads the current tab from row 0 on each resume.
		requestData();
	}

	@Override
	protected void requestData() {
		// Only index 1 goes to request 4623. Indexes 0, 2 and 3 pass their own BIZTYPE_IDS entry
		// to request 4625, and any other index sends nothing.
		int iIndex = mToolBar.getCurrentItem();
		if (iIndex == 0) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], 0, mEmptyHelper);
		} else if (iIndex == 1) {
			requestGSSG(0, mEmptyHelper);
		} else if (iIndex == 2) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], 0, mEmptyHelper);
		} else if (iIndex == 3) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], 0, mEmptyHelper);
		}
	}

	/**
	 * 请求更多数据
	 */
	private void requestMoreData() {
		// Uses the same routing as requestData, but starts at the current row count (15 loaded
		// rows asks from 15), and the more footer shows the loading state.
		int iIndex = mToolBar.getCurrentItem();
		if (iIndex == 0) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], mRecordsWrapper.getDataCount(), mMoreHelper);
		} else if (iIndex == 1) {
			requestGSSG(mRecordsWrapper.getDataCount(), mMoreHelper);
		} else if (iIndex == 2) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], mRecordsWrapper.getDataCount(), mMoreHelper);
		} else if (iIndex == 3) {
			requestQY(HGTCmpActionPage.BIZTYPE_IDS[iIndex], mRecordsWrapper.getDataCount(), mMoreHelper);
		}
	}

	/**
	 * 请求权益业务查询
	 * 
	 */

	private void requestQY(final String strType, final int iStartPosition,
			AbstractNetworkHelper helper) {
		// service_type is the only non-empty filter sent; the date, code, market and account
		// fields go out empty, and the start position selects the page.
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 4625, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper send) {
				send.setStartPosition(iStartPosition);
				send.set("start_date", "");
				send.set("end_date", "");
				send.set("sec_code", "");
				send.set("market_code", "");
				send.set("sec_account", "");
				send.set("service_type", strType);
			}

			@Override
			public void onRequestFail(String strErr) {
				// The base class handles the failure first, then the error text is shown as a tip.
				super.onRequestFail(strErr);
				HGTCmpActionInfoPage.this.showTip(strErr);
			}

			@Override
			public void onReceive(TradeDataHelper tdh) {
				super.onReceive(tdh);
				int iRspCode = tdh.getResponseCode();
				String strRspMsg = tdh.getResponseMsg();
				if (iRspCode != 0) {
					HGTCmpActionInfoPage.this.showTip(strRspMsg);
				} else {
					final int iRstCode = tdh.getResultCode();
					final String strRstMsg = tdh.getResultMsg();
					if (iRstCode != 0) {
						HGTCmpActionInfoPage.this.showTip(strRstMsg);
					} else {
						tdh.getRowCount();
						// Both request kinds share mLstPairs, so the pairs from whichever succeeds
						// first stay in use.
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(tdh.getKVPairs());
						}
						// Start position 0 replaces the rows and any other position appends. After
						// a tab switch the old tab's rows are therefore replaced, while a more
						// request extends the current tab.
						if (tdh.getStartPosition() == 0) {
							mRecordsWrapper.updateData(tdh.getData());
						} else {
							mRecordsWrapper.appendData(tdh.getData());
						}
						mRecordsWrapper.notifyDataSetChanged();
						// Footer visibility follows hasMoreData after every successful page.
						mMoreHelper.showMore(tdh.hasMoreData());
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				// Switcher child 1 is shown during the request and child 0 after it finishes.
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

	/**
	 * 请求个股申购查询
	 * 
	 */

	private void requestGSSG(final int iStartPosition, AbstractNetworkHelper helper) {
		// Handles the request and response the same way as requestQY, but uses request 4623 and
		// sends no service_type field.
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 4623, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper send) {
				send.setStartPosition(iStartPosition);
				send.set("start_date", "");
				send.set("end_date", "");
				send.set("sec_code", "");
				send.set("market_code", "");
				send.set("sec_account", "");
			}

			@Override
			public void onRequestFail(String strErr) {
				super.onRequestFail(strErr);
				HGTCmpActionInfoPage.this.showTip(strErr);
			}

			@Override
			public void onReceive(TradeDataHelper tdh) {
				super.onReceive(tdh);
				int iRspCode = tdh.getResponseCode();
				String strRspMsg = tdh.getResponseMsg();
				if (iRspCode != 0) {
					HGTCmpActionInfoPage.this.showTip(strRspMsg);
				} else {
					final int iRstCode = tdh.getResultCode();
					final String strRstMsg = tdh.getResultMsg();
					if (iRstCode != 0) {
						HGTCmpActionInfoPage.this.showTip(strRstMsg);
					} else {
						tdh.getRowCount();
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(tdh.getKVPairs());
						}
						if (tdh.getStartPosition() == 0) {
							mRecordsWrapper.updateData(tdh.getData());
						} else {
							mRecordsWrapper.appendData(tdh.getData());
						}
						mRecordsWrapper.notifyDataSetChanged();
						mMoreHelper.showMore(tdh.hasMoreData());
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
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

	/**
	 * Item id 0 finishes the page; other ids are ignored.
	 */
	@Override
	public void onPageBarMenuItemSelected(int type, BarMenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 0) {
			finish();
		}
	}

	@Override
	protected void onPageBarMenuCreated(int type, BarMenu menu) {
		// Item id 2 is the custom refresh item. Its switcher is stored for the request callbacks,
		// and tapping child 0 reloads the current tab.
		BarMenuCustomItem refresh = (BarMenuCustomItem) menu
				.getItemById(2);
		mRefreshView = (ViewSwitcher) refresh.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}

}
