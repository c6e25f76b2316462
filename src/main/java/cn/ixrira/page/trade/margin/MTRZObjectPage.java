/*
 * Shows a paged list of records fetched from the trade server, with empty sec_code and market_code
 * filters in each request. Each resume and each retry reloads from row 0 through the empty helper,
 * and the footer "more" helper fetches the next page from the current row count. A reply that
 * passes both its response code and result code checks replaces the list when its start position
 * is 0 and is appended otherwise. The first good reply's column pairs are cached to build the
 * detail page opened on a row tap.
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
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Margin Trade - RZ Object Page.
 * 
 */
public class MTRZObjectPage extends TradeImpl {

	private ListView mLvRZObject = null;
	private Wrapper mRZObjectWrapper = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Filled once from the first successful reply and then reused unchanged for every detail page.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	public MTRZObjectPage() {
		super();
	}

	@Override
	protected void initPage() {

		mLvRZObject = (ListView) findViewById(R.id.mtrzobject_listview);
		mLvRZObject.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				// Unlike the debt page, this call passes no function code to the detail page.
				gotoRecordDetail("融资标的详情", mLstPairs, mRZObjectWrapper.getItem(index));
			}
		});

		// getView only delegates to the default binding.
		mRZObjectWrapper = new Wrapper(mLvRZObject.getAdapter()) {
			
			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {
				return super.getView(position, map, layoutId, view);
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

				// The next page starts at the count already loaded, e.g. 30 rows held gives a
				// request from 30, and a reply echoing 30 is appended.
				int startPosition = mRZObjectWrapper.getDataCount();
				requestRZObject(startPosition, mMoreHelper);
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
		// Starting at 0 makes the reply replace the list instead of adding to it.
		requestRZObject(startPosition, mEmptyHelper);
	}

	private void requestRZObject(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((byte) 9, (short) 3619,
				new PackageProxyImpl(helper) {

					@Override
					public void onSend(TradeDataHelper data) {

						// The start position is echoed by the reply and read back there to pick
						// replace or append.
						data.setStartPosition(startPos);
						data.set("sec_code", "");
						data.set("market_code", "");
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
						// A non-zero response code shows the message and skips every list update.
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

						// Only the first good reply fills the pairs, so they are not added again
						// on later pages.
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(data.getKVPairs());
						}

						int startPos = data.getStartPosition();
						if (startPos == 0) {
							mRZObjectWrapper.updateData(data.getData());
						} else {
							mRZObjectWrapper.appendData(data.getData());
						}
						mRZObjectWrapper.notifyDataSetChanged();

						// Only whether more data exists is shown; no total-count hint is set here.
						mMoreHelper.showMore(data.hasMoreData());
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
