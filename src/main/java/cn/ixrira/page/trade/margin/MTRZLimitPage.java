/*
 * Requests a single-row result from the trade server with empty start and end dates, and shows
 * that row as a two-column label/value list. It reloads on every resume and on retry from the
 * empty helper, and has no paging. After the response code and then the result code are both found
 * to be zero, each label/column pair from the reply becomes one list row whose value is read from
 * row 0.
 */
package cn.ixrira.page.trade.margin;

import android.view.View;
import android.widget.ListView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Margin Trade - RZ Limit.
 * 
 */
public class MTRZLimitPage extends TradeImpl {

	private ListView mLvRZLimit = null;
	private Wrapper mRZLimitWrapper = null;

	private InfoEmptyHelper mEmptyHelper = null;


	public MTRZLimitPage() {
		super();
	}

	@Override
	protected void initPage() {

		mLvRZLimit = (ListView) findViewById(R.id.mtrzlimit_listview);
		// A plain wrapper with no custom binding, since each row only shows a "key" and a "val"
		// field.
		mRZLimitWrapper = new Wrapper(mLvRZLimit.getAdapter());

		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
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

		int startPosition = 0;
		// The start position is unused here: onSend never sets it, and the request carries only
		// the two date fields.
		requestRZLimit(startPosition, mEmptyHelper);
	}

	private void requestRZLimit(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((byte) 9, (short) 3631,
				new PackageProxyImpl(helper) {

					@Override
					public void onSend(TradeDataHelper data) {

						data.set("start_date", "");
						data.set("end_date", "");
					}

					@Override
					public void onRequestFail(String tip) {

						super.onRequestFail(tip);

						showTip(tip);
					}

					@Override
					public void onReceive(final TradeDataHelper data) {

						super.onReceive(data);

						final int ecode = data.getResponseCode();
						final String emsg = data.getResponseMsg();
						// A non-zero response code shows the message and returns before the result
						// code is checked.
						if (0 != ecode) {
							showTip(emsg);
							return;
						}

						final int errorno = data.getResultCode();
						final String errmsg = data.getResultMsg();
						if (0 != errorno) {
							showTip(errmsg);
							return;
						}

						int count = data.getRowCount();
						// With zero rows the list keeps whatever a previous reply showed.
						if (count > 0) {

							// turn the first row into key/value list items
							List<BasicNameValuePair> lstKVPairs = data.getKVPairs();

							List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
							// For pairs (A, colA) and (B, colB) this builds two rows, {key: A,
							// val: row 0's colA} and {key: B, val: row 0's colB}, with "--" given
							// as the fallback.
							for (int i = 0; i < lstKVPairs.size(); ++i) {

								Map<String, Object> r = new HashMap<String, Object>();

								BasicNameValuePair pair = lstKVPairs.get(i);
								r.put("key", pair.getName());
								r.put("val", data.get(0, pair.getValue(), "--"));

								lstData.add(r);
							}

							// Replaces the list rather than appending, so repeated resumes don't
							// stack rows.
							mRZLimitWrapper.updateData(lstData);
							mRZLimitWrapper.notifyDataSetChanged();
						}

					}
				});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {

		int itemId = menuitem.getItemId();
		switch (itemId) {

		// Item 0 closes the page.
		case 0:
			finish();
			break;
		}
	}
}
