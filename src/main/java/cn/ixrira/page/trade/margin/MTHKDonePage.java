/*
 * Lists repaid records page by page. Each resume calls requestData, which requests from position 0
 * and reports through the empty-state helper; the "more" button requests from the current row
 * count and reports through the more helper. Both paths share requestHKDone: a reply with start
 * position 0 replaces the list, and any other start position appends to it. Field labels from the
 * first successful reply are kept in mLstPairs for the detail view.
 */
package cn.ixrira.page.trade.margin;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

/**
 * 已还款页面
 */
public class MTHKDonePage extends TradeImpl {
	private ListView mLvHKDone = null;
	private Wrapper mHKDone = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Name/value labels for the detail screen; filled once from the first successful reply and
	 * never cleared.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {

		mLvHKDone = (ListView) findViewById(R.id.mthkdone_listview);
		mLvHKDone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				gotoRecordDetail("已还款详情", mLstPairs, mHKDone.getItem(position));
			}
		});
		mHKDone = new Wrapper(mLvHKDone.getAdapter());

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
				// The next page starts at the number of rows already loaded; with 20 rows shown,
				// the request starts at 20.
				requestHKDone(mHKDone.getDataCount(), mMoreHelper);
			}
		});

		bindBar(R.id.ofhome_titlebar);
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Reloads from the start on every resume, so returning from a detail screen refreshes the
		// list.
		requestData();
	}

	@Override
	public void requestData() {
		requestHKDone(0, mEmptyHelper);
	}

	private void requestHKDone(final int startPos,
			final AbstractNetworkHelper helper) {
		TradeManager tradeMgr = TradeManager.getInstance(getContext());
		tradeMgr.sendData((byte) 9, (short) 3615, new PackageProxyImpl(
				helper) {

			@Override
			public void onSend(TradeDataHelper pkg) {
				pkg.setStartPosition(startPos);
				// Market, code and entrust type are sent empty, leaving cont_status "1" as the
				// only filter value set.
				pkg.set("market_code", "");
				pkg.set("sec_code", "");
				pkg.set("entrust_type", "");
				pkg.set("cont_status", "1");
			}

			@Override
			public void onRequestFail(String errMsg) {
				super.onRequestFail(errMsg);
				showTip(errMsg);
			}

			@Override
			public void onReceive(TradeDataHelper pkg) {
				// The superclass call lets PackageProxyImpl update the given helper before this
				// page checks the response and result codes.
				super.onReceive(pkg);
				int responseCode = pkg.getResponseCode();
				String responseMsg = pkg.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				responseCode = pkg.getResultCode();
				responseMsg = pkg.getResultMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(pkg.getKVPairs());
				}
				// The start position echoed in the reply decides between replacing and appending,
				// so a refresh from 0 discards rows that were loaded earlier.
				if (pkg.getStartPosition() == 0) {
					mHKDone.updateData(pkg.getData());
				} else {
					mHKDone.appendData(pkg.getData());
				}
				mHKDone.notifyDataSetChanged();
				// The more button is shown or hidden from the reply's hasMoreData flag.
				mMoreHelper.showMore(pkg.hasMoreData());
			}

		});
	}
}
