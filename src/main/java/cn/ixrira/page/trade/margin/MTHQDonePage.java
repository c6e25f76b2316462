/*
 * Lists records from request 3617 with cont_status "1", and tapping a row opens a detail page;
 * rows have no buttons. A resume or a retry loads from position 0 through mEmptyHelper and
 * replaces the rows. The more button loads from the current row count through mMoreHelper and
 * appends. The pairs of the first successful reply are kept in mLstPairs and reused for each
 * detail page.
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

public class MTHQDonePage extends TradeImpl {

	//==========================================
	// MEMBERS
	//==========================================

	private ListView mLvHQDone = null;
	private Wrapper mHQDone = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;

	/**
	 * Filled once, from the first successful reply, and kept through every later reload.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	//==========================================
	// OVERRIDE
	//==========================================

	@Override
	protected void initPage() {

		mLvHQDone = (ListView) findViewById(R.id.mthqdone_listview);
		// The wrapper is read at click time, so its later assignment below is fine.
		mLvHQDone.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {

				gotoRecordDetail("已还券详情", mLstPairs, mHQDone.getItem(index));
			}
		});

		// A plain Wrapper with no getView override, since these rows carry no buttons.
		mHQDone = new Wrapper(mLvHQDone.getAdapter());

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

				// With 40 rows loaded, the next request starts at 40 and its reply is appended.
				requestHQDone(mHQDone.getDataCount(), mMoreHelper);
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
		// Each resume requests from position 0, which replaces the current rows.
		requestData();
	}

	@Override
	public void requestData() {

		requestHQDone(0, mEmptyHelper);
	}

	//==========================================
	// PRIVATE
	//==========================================

	private void requestHQDone(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		// Same request number as MTHQUndonePage, and only the cont_status value tells the two
		// lists apart.
		manager.sendData((byte) 9, (short) 3617, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {

				helper.setStartPosition(startPos);
				helper.set("market_code", "");
				helper.set("sec_code", "");
				helper.set("entrust_type", "");
				// "1" here against "0" in MTHQUndonePage, with every other filter sent empty.
				helper.set("cont_status", "1");
			}

			@Override
			public void onRequestFail(String error) {

				super.onRequestFail(error);
				showTip(error);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {

				super.onReceive(helper);

				int retCode = helper.getResponseCode();
				String retMsg = helper.getResponseMsg();
				// Either a non-zero response code or a non-zero result code shows its message and
				// stops before the rows change.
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

				if (mLstPairs.size() == 0) {

					mLstPairs.addAll(helper.getKVPairs());
				}

				// A start position of 0 replaces the rows and any larger one appends.
				if (helper.getStartPosition() == 0) {
					mHQDone.updateData(helper.getData());
				} else {
					mHQDone.appendData(helper.getData());
				}

				mHQDone.notifyDataSetChanged();
				mMoreHelper.showMore(helper.hasMoreData());
			}
		});
	}

}
