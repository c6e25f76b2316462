/*
 * Shows a pageable list of fund accounts fetched with trade request 3411, and opens a detail page
 * for a tapped row. Each resume or retry reloads from position 0 through the empty-state helper.
 * The more button asks for rows that start after those already held, using the more helper.
 * Replies fill the list wrapper and, once, the shared key/value pairs that the detail page
 * receives together with the tapped item.
 */
package cn.ixrira.page.trade.openfund;

import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

import org.apache.http.message.BasicNameValuePair;

public class OFAccountListPage extends TradeImpl {
	private ListView mLvAccountList = null;
	private Wrapper mAccountListWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	
	public OFAccountListPage() {
		// NONE
	}
	
	@Override
	protected void initPage() {
		mLvAccountList = (ListView) findViewById(R.id.ofaccountlist_listview);
		mLvAccountList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				gotoRecordDetail("基金账户详情", mLstPairs, 
						mAccountListWrapper.getItem(position));
			}
		});
		// The wrapper is built over the adapter already set on the list view, and item clicks read
		// rows back through it by position.
		mAccountListWrapper = new Wrapper(mLvAccountList.getAdapter());
		
		// 按钮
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
				// The current row count is the start position, so the next page begins right after
				// the loaded rows; with 20 rows held, the request starts at 20.
				requestAccountList(mAccountListWrapper.getDataCount(), mMoreHelper);
			}
		});
	}
	
	@Override
	protected void initData() {
		// NONE
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}
	
	@Override
	public void requestData() {
		requestAccountList(0, mEmptyHelper);
	}
	
	/**
	 * A startPos of 0 is a fresh load that replaces the list, and any other value appends. The
	 * helper passed in decides which loading view the proxy drives, the empty-state one or the
	 * more one.
	 */
	private void requestAccountList(final int startPos, AbstractNetworkHelper helper) {
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 3411, 
				new PackageProxyImpl(helper){
					@Override
					public void onSend(TradeDataHelper dataHelper) {
						dataHelper.setStartPosition(startPos);
					}
					
					@Override
					public void onRequestFail(String message) {
						super.onRequestFail(message);
						showTip(message);
					}
					
					@Override
					public void onReceive(TradeDataHelper dataHelper) {
						super.onReceive(dataHelper);
						int errorno = dataHelper.getResponseCode();
						String errormsg = dataHelper.getResponseMsg();
						// There are two checks. A non-zero response code fails the request, and
						// only when it is zero is the result code checked. Either failure just
						// shows its message and leaves the list as it was.
						if (errorno != 0) {
							showTip(errormsg);
						} else {
							int respcode = dataHelper.getResultCode();
							String respmsg = dataHelper.getResultMsg();
							if (respcode != 0) {
								showTip(respmsg);
							} else {
								// The pairs are taken from the first successful reply only and
								// reused for every later detail page, so later replies never
								// change them.
								if (mLstPairs.size() == 0) {
									mLstPairs.addAll(dataHelper.getKVPairs());
								}
								if (dataHelper.getStartPosition() == 0) {
									mAccountListWrapper.updateData(dataHelper.getData());
								} else {
									mAccountListWrapper.appendData(dataHelper.getData());
								}
								mAccountListWrapper.notifyDataSetChanged();
								// The more control follows the reply's flag and hides once the
								// server reports no further data.
								mMoreHelper.showMore(dataHelper.hasMoreData());
							}
						}
					}
				});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int menuid, BarMenuItem item) {
		int iid = item.getItemId();
		// Item id 0 is the back button.
		if (iid == 0) {		// Back
			finish();
		}
	}
}
