/*
 * Shows a paged list of debt records fetched from the trade server through TradeManager. Each
 * resume and each retry reloads from row 0 with the whole-page empty helper, while the footer
 * "more" helper asks for the next page from the current row count. A reply is checked first for
 * its response code, then for its result code, and its rows replace the list when its start
 * position is 0 or are appended otherwise. Column pairs cached from the first good reply build the
 * detail page opened on a row tap, and each row's payback view opens another trade page carrying
 * that row's sec_code.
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
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * Margin Trade - RZ Debt Page.
 * 
 */
public class MTRZDebtPage extends TradeImpl {

	private ListView mLvRZDebt = null;
	private Wrapper mRZDebtWrapper = null;

	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Filled from the first successful reply only and never cleared here, so every later detail
	 * page uses the column pairs of that first reply.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	public MTRZDebtPage() {
		super();
	}

	@Override
	protected void initPage() {

		mLvRZDebt = (ListView) findViewById(R.id.mtrzdebt_listview);
		// The listener reads mRZDebtWrapper only when a row is tapped, so the wrapper being
		// assigned just below still works.
		mLvRZDebt.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int index, long arg3) {
				gotoRecordDetail("融资负债详情", mLstPairs, mRZDebtWrapper.getItem(index), "21102");
			}
		});

		// Wraps the ListView's own adapter and binds a payback handler on each row before the
		// default binding runs.
		mRZDebtWrapper = new Wrapper(mLvRZDebt.getAdapter()) {

			@Override
			public View getView(int position, Map<String, Object> map, int layoutId, View view) {

				// Read per bind and captured as final, so a recycled row view gets a new listener
				// for its current record and never opens the page for an earlier one.
				final String secCode = (String) map.get("sec_code");

				TextView tvPayBack = (TextView) view.findViewById(R.id.item_tv_payback);
				tvPayBack.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Builds the target page from an XML page description and passes the
						// function id and the row's security code as arguments.
						PageIntent intent = new PageIntent(MTRZDebtPage.this, PageUri.parseFromXml(getContext(), R.xml.trade_mthkhq));
						Bundle bundle = new Bundle();
						bundle.putString("key_funcid", "21014");
						bundle.putString("key_goodscode", secCode);
						intent.setArguments(bundle);
						startPage(R.id.ixrira_frame, intent);
					}
				});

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

				// The next page starts right after the rows already held: with 20 rows loaded the
				// request asks for position 20, and a reply echoing 20 is appended rather than
				// replacing the list.
				int startPosition = mRZDebtWrapper.getDataCount();
				requestRZDebt(startPosition, mMoreHelper);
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

		// A start of 0 makes the reply replace the whole list, so a resume or retry never
		// duplicates rows.
		int startPosition = 0;
		requestRZDebt(startPosition, mEmptyHelper);
	}

	/**
	 * The helper decides which indicator the proxy drives: the page-wide empty/retry view or the
	 * list footer.
	 */
	private void requestRZDebt(final int startPos, AbstractNetworkHelper helper) {

		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((byte) 9, (short) 3635,
				new PackageProxyImpl(helper) {

					@Override
					public void onSend(TradeDataHelper data) {

						data.setStartPosition(startPos);
						data.set("fund_account", "");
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
						// A non-zero response code shows the message and returns, leaving the list
						// and footer as they were.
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

						// Only the first good reply fills the pairs, so later pages don't add the
						// same columns twice.
						if (mLstPairs.size() == 0) {
							mLstPairs.addAll(data.getKVPairs());
						}

						int startPos = data.getStartPosition();
						// The position read back from the reply, not the requested one, picks
						// replace or append.
						if (startPos == 0) {
							mRZDebtWrapper.updateData(data.getData());
						} else {
							mRZDebtWrapper.appendData(data.getData());
						}
						mRZDebtWrapper.notifyDataSetChanged();

						mMoreHelper.showMore(data.hasMoreData());
						// The hint gets the server's total and the rows now held.
						mMoreHelper.setLoadMoreHint(data.getTotalCount(), mRZDebtWrapper.getDataCount());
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
