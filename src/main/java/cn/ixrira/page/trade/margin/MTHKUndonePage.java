/*
 * Shows a paged list of records fetched through TradeManager with request 3615 and cont_status
 * "0". Each row can open a detail page or one of two follow-up pages. initPage wires the list, the
 * row wrapper and two helpers. requestData loads from position 0 through mEmptyHelper and runs on
 * every resume and retry. The more button loads from the current row count through mMoreHelper. A
 * reply whose start position is 0 replaces the rows and any other reply appends them, while the
 * key/value pairs of the first successful reply are kept for every later detail page.
 */
package cn.ixrira.page.trade.margin;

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
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTHKUndonePage extends TradeImpl {

	//==========================================
	// MEMBERS
	//==========================================

	private ListView mLvHKUndone = null;
	/**
	 * Holds the loaded rows, and its getDataCount is the start position of the next page request.
	 */
	private Wrapper mHKUndone = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * Filled only while empty, so it keeps the pairs of the first successful reply for the page's
	 * lifetime, even across the reload on each resume.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	//==========================================
	// OVERRIDE
	//==========================================

	@Override
	protected void initPage() {

		mLvHKUndone = (ListView) findViewById(R.id.mthkundone_listview);
		// The listener reads mHKUndone only when a row is clicked, so assigning the wrapper
		// further down is fine.
		mLvHKUndone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				// Passes the detail title, the stored pairs and the clicked row's map together.
				gotoRecordDetail("未还款详情", mLstPairs, mHKUndone.getItem(index));
			}
		});

		// getView sets both click listeners anew on each call, so a recycled row view carries the
		// sec_code of the row it currently shows, captured in a final local.
		mHKUndone = new Wrapper(mLvHKUndone.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {

				final String goodsCode = (String) map.get("sec_code");

				TextView tvCashPay = (TextView) convertView.findViewById(R.id.item_tv_xjhk);
				tvCashPay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens the page built from trade_mtcashpay in the shared frame, passing
						// only the row's code.
						PageIntent intent = new PageIntent(MTHKUndonePage.this, PageUri.parseFromXml(MTHKUndonePage.this.getContext(),
								R.xml.trade_mtcashpay));
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", goodsCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

				TextView tvStockPay = (TextView) convertView.findViewById(R.id.item_tv_mqhk);
				tvStockPay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						PageIntent intent = new PageIntent(MTHKUndonePage.this, PageUri.parseFromXml(MTHKUndonePage.this.getContext(),
								R.xml.trade_mthkhq));
						Bundle bundle = new Bundle();
						// This button also passes key_funcid "21014" to the shared trade_mthkhq
						// page, which MTHQUndonePage and MTRQDebtPage open with "21013" instead.
						bundle.putString("key_funcid", "21014");
						bundle.putString("key_goodscode", goodsCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

				return convertView;
			}
		};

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

				// The rows already held give the start position: with 20 rows loaded the request
				// starts at 20, and its reply is appended.
				requestHKUndone(mHKUndone.getDataCount(), mMoreHelper);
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
		// Because the request starts at 0, the reply on resume replaces the list instead of adding
		// to it.
		requestData();
	}

	@Override
	public void requestData() {

		requestHKUndone(0, mEmptyHelper);
	}

	//==========================================
	// PRIVATE
	//==========================================

	private void requestHKUndone(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		// The helper given by the caller goes to the proxy, so a first load hands it mEmptyHelper
		// and a paged load hands it mMoreHelper.
		manager.sendData((byte) 9, (short) 3615, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {

				helper.setStartPosition(startPos);
				// Only cont_status carries a value here, and the market, code and type filters go
				// out empty.
				helper.set("market_code", "");
				helper.set("sec_code", "");
				helper.set("entrust_type", "");
				helper.set("cont_status", "0");
			}

			@Override
			public void onRequestFail(String error) {

				// The base failure handling runs first, then the error text is shown as a tip.
				super.onRequestFail(error);
				showTip(error);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {

				super.onReceive(helper);

				int retCode = helper.getResponseCode();
				String retMsg = helper.getResponseMsg();
				// The response code is checked first and the result code second, and either one
				// being non-zero shows its message and returns before the list or the more button
				// is touched.
				if (0 != retCode) {
					showTip(retMsg);
					return;
				}

				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (0 != resultCode) {
					showTip(resultMsg);
					return;
				}

				// Guarded by the empty check so that later pages and reloads do not add the same
				// pairs again.
				if (mLstPairs.size() == 0) {

					mLstPairs.addAll(helper.getKVPairs());
				}

				// The start position echoed in the reply decides the merge: 0 replaces all rows
				// and any other value appends.
				if (helper.getStartPosition() == 0) {
					mHKUndone.updateData(helper.getData());
				} else {
					mHKUndone.appendData(helper.getData());
				}

				mHKUndone.notifyDataSetChanged();
				// Shows or hides the more button according to whether the reply reports further
				// rows.
				mMoreHelper.showMore(helper.hasMoreData());
			}
		});
	}

}
