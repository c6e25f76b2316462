/*
 * Lists the user's fund holdings page by page. Each row has buttons that open the bonus-setting,
 * exchange, redeem and entrust pages for that row's fund code. requestData, called on resume and
 * on retry, asks for the first page with request 3401 through the empty-view helper. The "more"
 * button asks for the next page through the more helper. Field labels taken from the first
 * successful response are reused for the detail view opened by a row click.
 */
package cn.ixrira.page.trade.openfund;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import org.apache.http.message.BasicNameValuePair;

public class OFSharePage extends TradeImpl {

	private ListView mLvShare = null;
	private Wrapper mShareWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * Filled once from the first successful response; a row tapped before that opens its detail
	 * with no labels.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		mLvShare = (ListView) findViewById(R.id.ofshare_listview);
		mLvShare.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("基金份额详情", mLstPairs, mShareWrapper.getItem(position));
			}
		});
		// getView runs for every row shown, and the listeners are set again each time, so a
		// recycled convertView opens pages for its current row's fund code, captured in the final
		// local.
		mShareWrapper = new Wrapper(mLvShare.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> data, int type, View convertView) {
				final String fundCode = (String) data.get("fund_code");

				TextView tvDivMethod = (TextView) convertView.findViewById(R.id.item_tv_bonusset);
				tvDivMethod.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PageIntent intent = new PageIntent(OFSharePage.this,
								PageUri.parseFromXml(OFSharePage.this.getContext(), R.xml.trade_ofbonusset));
						Bundle bundle = new Bundle();
						bundle.putString("key_fund_code", fundCode);
						intent.setArguments(bundle);
						startPage(intent);
					}
				});

				TextView tvExchange = (TextView) convertView.findViewById(R.id.item_tv_exchange);
				tvExchange.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PageIntent intent = new PageIntent(OFSharePage.this,
								PageUri.parseFromXml(OFSharePage.this.getContext(), R.xml.trade_ofexchange));
						Bundle bundle = new Bundle();
						bundle.putString("key_fund_code", fundCode);
						intent.setArguments(bundle);
						startPage(intent);
					}
				});

				TextView tvRedeem = (TextView) convertView.findViewById(R.id.item_tv_redeem);
				tvRedeem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PageIntent intent = new PageIntent(OFSharePage.this,
								PageUri.parseFromXml(OFSharePage.this.getContext(), R.xml.trade_ofredeem));
						Bundle bundle = new Bundle();
						bundle.putString("key_fund_code", fundCode);
						intent.setArguments(bundle);
						startPage(intent);
					}
				});

				TextView tvEntrust = (TextView) convertView.findViewById(R.id.item_tv_entrust);
				tvEntrust.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						PageIntent intent = new PageIntent(OFSharePage.this,
								PageUri.parseFromXml(OFSharePage.this.getContext(), R.xml.trade_ofentrust));
						Bundle bundle = new Bundle();
						bundle.putString("key_fund_code", fundCode);
						// The entrust page also gets "21007" under key_funcid, which the other
						// three pages do not.
						bundle.putString("key_funcid", "21007");
						intent.setArguments(bundle);
						startPage(intent);
					}
				});

				// The profit cell is found by its tag and coloured by getColorByProfit from the
				// row's profit string.
				TextView tvProfit = (TextView) convertView.findViewWithTag("profit");
				tvProfit.setTextColor(getColorByProfit((String) data.get("profit")));
				return convertView;
			}
		};

		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next page starts at the count of rows already held; for example, with 20
				// rows loaded, the request starts at position 20.
				requestShare(mShareWrapper.getDataCount(), mMoreHelper);
			}
		});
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
		// Starts at position 0 with the empty-view helper, so a successful reply replaces the
		// whole list.
		requestShare(0, mEmptyHelper);
	}

	/** 基金份额查询 */
	private void requestShare(final int startPos, final AbstractNetworkHelper helper) {
		TradeManager dataMngr = TradeManager.getInstance(getContext());
		dataMngr.sendData((short) 3401, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper dataHelper) {
				dataHelper.setStartPosition(startPos);
			}

			@Override
			public void onRequestFail(String msg) {
				super.onRequestFail(msg);
				showTip(msg);
			}

			@Override
			public void onReceive(TradeDataHelper dataHelper) {
				super.onReceive(dataHelper);
				int requestResult = dataHelper.getResponseCode();
				String requestMsg = dataHelper.getResponseMsg();
				if (requestResult != 0) {
					showTip(requestMsg);
				} else {
					int serviceResult = dataHelper.getResultCode();
					String serviceMsg = dataHelper.getResultMsg();
					if (serviceResult != 0) {
						showTip(serviceMsg);
					} else {
						// Labels are copied only while the list is empty, so later pages do not
						// add duplicates.
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(dataHelper.getKVPairs());
						}
						// Position 0 replaces the rows and any other position appends them,
						// matching the requests made by requestData and the more button.
						if (dataHelper.getStartPosition() == 0) {
							mShareWrapper.updateData(dataHelper.getData());
						} else {
							mShareWrapper.appendData(dataHelper.getData());
						}
						mShareWrapper.notifyDataSetChanged();
						// The more button is shown only while the response reports further data.
						mMoreHelper.showMore(dataHelper.hasMoreData());
					}
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page.
		if (itemId == 0) {
			finish();
		}
	}
}
