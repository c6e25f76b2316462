/*
 * Shows a paged list of fund accounts fetched through TradeManager and opens a detail view for a
 * tapped row. initPage wires the retry, load-more and row-click listeners, and every request goes
 * through requestAccountList with a start position and the helper that shows its loading state. A
 * response starting at position 0 replaces the list, while any other start position appends to it.
 * The refresh switcher from the bar menu is captured in onPageBarMenuCreated and flips children
 * while a request runs.
 */
package cn.ixrira.page.trade.transfer;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.FixedListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 资金账号页面。
 */
public class AccountListPage extends TradeMultiImpl {

	// 成员变量
	private FixedListView mLvAccountList = null; // 资金列表
	private Wrapper mAccountListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private ViewSwitcher mRefreshView = null;
	/**
	 * Filled from the first successful response only, then passed to gotoRecordDetail with the
	 * tapped row's item for every detail view.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		// 初始化空请求处理辅助类
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
			}
		});

		// 初始化加载更多辅助类
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Loading more starts at the current row count: with 20 rows shown the request
				// starts at 20, so the reply is appended rather than replacing the list.
				requestAccountList(mAccountListWrapper.getDataCount(), mMoreHelper);
			}
		});

		// 初始化表格
		mLvAccountList = (FixedListView) findViewById(R.id.accountlist_listview);
		mLvAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("资金账号详情", mLstPairs, mAccountListWrapper.getItem(position));
			}
		});
		// Built after the listeners are set, which is fine because those listeners only fire once
		// initPage has returned.
		mAccountListWrapper = new Wrapper(mLvAccountList.getAdapter());
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		requestData();
	}

	@Override
	public void requestData() {
		// Starts at position 0 with the empty-state helper, so the reply replaces the whole list.
		requestAccountList(0, mEmptyHelper);
	}

	/**
	 * 请求资金账户列表。
	 */
	private void requestAccountList(final int startPos, final AbstractNetworkHelper helper) {
		TradeManager proxy = TradeManager.getInstance(getContext());
		// The helper given to PackageProxyImpl is reached through the super calls in the callbacks
		// below, so the empty or more footer follows this request.
		proxy.sendData(getBizType(), (short) 3229, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper requester) {
				requester.setStartPosition(startPos);
			}

			@Override
			public void onReceive(TradeDataHelper respondant) {
				super.onReceive(respondant);

				// 判断回应码、结果码是否有问题
				int nResCode = respondant.getResponseCode();
				String strResMsg = respondant.getResponseMsg();
				// A nonzero response code or result code shows its message and leaves the list
				// untouched.
				if (nResCode != 0) {
					showTip(strResMsg);
					return;
				}

				// 判断结果码的值
				int nRetCode = respondant.getResultCode();
				String strRetMsg = respondant.getResultMsg();
				if (nRetCode != 0) {
					showTip(strRetMsg);
					return;
				}

				// The size check keeps later pages and refreshes from adding the same pairs again.
				if(mLstPairs.size() == 0) {
					mLstPairs.addAll(respondant.getKVPairs());
				}
				// 刷新数据显示
				if (respondant.getStartPosition() == 0) {
					mAccountListWrapper.updateData(respondant.getData());
				} else {
					mAccountListWrapper.appendData(respondant.getData());
				}
				mAccountListWrapper.notifyDataSetChanged();
				mMoreHelper.showMore(respondant.hasMoreData());
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();

				// 显示刷新控件
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(1);
				}
			}

			@Override
			public void onRequestFinish() {
				super.onRequestFinish();

				// 显示刷新控件
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
			}

		});
	}

	@Override
	public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem) {
		int nItemID = menuitem.getItemId();
		// Item 0 closes the page and item 2 refreshes; other ids are ignored.
		if (0 == nItemID) {
			finish();
		} else if (2 == nItemID) {
			requestData();
		}
	}

	@Override
	protected void onPageBarMenuCreated(int menuId, BarMenu menu) {
		// Item 2 must be a custom item whose view is a ViewSwitcher; child 0 acts as the tappable
		// refresh button.
		BarMenuCustomItem refreshMenuItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshMenuItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}
	
}
