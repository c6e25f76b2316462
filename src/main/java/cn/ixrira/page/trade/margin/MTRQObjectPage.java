/*
 * Shows a pageable list of securities available for margin short selling and opens a detail page
 * for the tapped row. requestData loads from position 0 into the empty-state helper, and the more
 * button asks for the next page starting at the current row count. The column pairs from the first
 * successful reply are kept for the detail page.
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

public class MTRQObjectPage extends TradeImpl {
	private ListView mLvRQObject = null;
	/**
	 * The row view is left to the base Wrapper, so the column pairs are used only for the detail
	 * page.
	 */
	private Wrapper mRQObjectWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		mLvRQObject = (ListView) findViewById(R.id.mtrqobject_listview);
		mLvRQObject.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("融券标的详情", mLstPairs, mRQObjectWrapper.getItem(position));
			}
		});
		mRQObjectWrapper = new Wrapper(mLvRQObject.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map, int layoutResourceId, View convertView) {
				return super.getView(position, map, layoutResourceId, convertView);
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
		// With 15 rows loaded, for example, the next request starts at position 15 and its rows
		// are appended.
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestRQObject(mRQObjectWrapper.getDataCount(), mMoreHelper);
			}
		});
	}

	@Override
	protected void initData() {
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Each resume refetches from position 0, replacing the rows held.
		requestData();
	}

	@Override
	public void requestData() {
		requestRQObject(0, mEmptyHelper);
	}

	private void requestRQObject(final int startPos, AbstractNetworkHelper helper) {
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((byte) 9, (short) 3621,
				new PackageProxyImpl(helper) {
					@Override
					public void onSend(TradeDataHelper packageHelper) {
						packageHelper.setStartPosition(startPos);
						// The empty code and market leave both filters unset, so every listed
						// security is requested.
						packageHelper.set("sec_code", "");
						packageHelper.set("market_code", "");
					}

					@Override
					public void onRequestFail(String tipInfo) {
						super.onRequestFail(tipInfo);
						showTip(tipInfo);
					}

					@Override
					public void onReceive(TradeDataHelper packageHelper) {
						super.onReceive(packageHelper);

						int code = packageHelper.getResponseCode();
						String info = packageHelper.getResponseMsg();

						if (code == 0) {
							int resultCode = packageHelper.getResultCode();
							String resultInfo = packageHelper.getResultMsg();
							if (resultCode == 0) {
								// Only the first successful reply sets the pairs, so the detail
								// labels stay fixed for the life of the page.
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(packageHelper.getKVPairs());
								}

								// A reply for position 0 replaces the list, and any later position
								// appends to it. The more view is shown only while the server
								// reports further rows.
								if (packageHelper.getStartPosition() == 0) {
									mRQObjectWrapper.updateData(packageHelper.getData());
								} else {
									mRQObjectWrapper.appendData(packageHelper.getData());
								}
								mRQObjectWrapper.notifyDataSetChanged();
								mMoreHelper.showMore(packageHelper.hasMoreData());
							} else {
								showTip(resultInfo);
							}
						} else {
							showTip(info);
						}
					}
				});
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuItem) {
		int itemId = menuItem.getItemId();
		switch (itemId) {
		// Menu item 0 closes the page.
		case 0:
			finish();
			break;
		}
	}
}
