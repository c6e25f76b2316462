/*
 * Lists records from request 3617 with cont_status "0", the same request MTHQDonePage sends with
 * "1". Each row can open a detail page or one of two follow-up pages. initPage wires the list, a
 * wrapper whose getView binds two row buttons, and two helpers. requestData loads from position 0
 * through mEmptyHelper on resume and retry, while the more button loads from the current row count
 * through mMoreHelper. Replies at position 0 replace the rows and later ones append, and the pairs
 * of the first successful reply stay in mLstPairs for all detail pages.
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

public class MTHQUndonePage extends TradeImpl {

	//==========================================
	// MEMBERS
	//==========================================

	private ListView mLvHQUndone = null;
	private Wrapper mHQUndone = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * Filled only while empty, so it keeps the pairs of the first successful reply.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	//==========================================
	// OVERRIDE
	//==========================================

	@Override
	protected void initPage() {

		mLvHQUndone = (ListView) findViewById(R.id.mthqundone_listview);
		// mHQUndone is read when a row is clicked, so assigning it after this listener is fine.
		mLvHQUndone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				gotoRecordDetail("未还券详情", mLstPairs, mHQUndone.getItem(index));
			}
		});

		// getView sets fresh listeners on each call, so the final sec_code local ties each button
		// to the row its view currently shows.
		mHQUndone = new Wrapper(mLvHQUndone.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View convertView) {

				final String goodsCode = (String) map.get("sec_code");

				// Despite its name, tvCashPay is bound to item_tv_xqhq here and opens
				// trade_mtstockpay.
				TextView tvCashPay = (TextView) convertView.findViewById(R.id.item_tv_xqhq);
				tvCashPay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Opens the trade_mtstockpay page in the shared frame with only the row's
						// code as argument.
						PageIntent intent = new PageIntent(MTHQUndonePage.this, PageUri.parseFromXml(MTHQUndonePage.this.getContext(),
								R.xml.trade_mtstockpay));
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", goodsCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

				TextView tvStockPay = (TextView) convertView.findViewById(R.id.item_tv_mqhq);
				tvStockPay.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						PageIntent intent = new PageIntent(MTHQUndonePage.this, PageUri.parseFromXml(MTHQUndonePage.this.getContext(),
								R.xml.trade_mthkhq));
						Bundle bundle = new Bundle();
						// Passes key_funcid "21013" to trade_mthkhq, where MTHKUndonePage passes
						// "21014".
						bundle.putString("key_funcid", "21013");
						bundle.putString("key_goodscode", goodsCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

				return convertView;
			}
		};

		// Retry restarts the list from position 0, the same as a resume.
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

				// The current row count is the offset: 20 rows loaded means the next request
				// starts at 20 and its reply is appended.
				requestHQUndone(mHQUndone.getDataCount(), mMoreHelper);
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
		// Requesting from 0 on each resume replaces the rows instead of adding to them.
		requestData();
	}

	@Override
	public void requestData() {

		requestHQUndone(0, mEmptyHelper);
	}

	//==========================================
	// PRIVATE
	//==========================================

	private void requestHQUndone(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		// The proxy receives the caller's helper, which is mEmptyHelper for a first load and
		// mMoreHelper for a paged load.
		manager.sendData((byte) 9, (short) 3617, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {

				helper.setStartPosition(startPos);
				helper.set("market_code", "");
				helper.set("sec_code", "");
				helper.set("entrust_type", "");
				// Only cont_status is set, and the market, code and type filters are sent empty.
				helper.set("cont_status", "0");
			}

			@Override
			public void onRequestFail(String error) {

				// The base failure handling runs before the error text is shown as a tip.
				super.onRequestFail(error);
				showTip(error);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {

				super.onReceive(helper);

				int retCode = helper.getResponseCode();
				String retMsg = helper.getResponseMsg();
				// Both codes must be zero, response first and result second, or the message is
				// shown and the rows stay as they were.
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

				// The empty check keeps later pages and reloads from adding the pairs a second
				// time.
				if (mLstPairs.size() == 0) {

					mLstPairs.addAll(helper.getKVPairs());
				}

				// The echoed start position picks the merge: 0 replaces the rows and any other
				// value appends.
				if (helper.getStartPosition() == 0) {
					mHQUndone.updateData(helper.getData());
				} else {
					mHQUndone.appendData(helper.getData());
				}

				mHQUndone.notifyDataSetChanged();
				// The more button's visibility follows whether the reply reports further rows.
				mMoreHelper.showMore(helper.hasMoreData());
			}
		});
	}

}
