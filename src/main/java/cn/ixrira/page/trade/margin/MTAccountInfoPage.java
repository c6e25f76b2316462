/*
 * Shows a margin account's details as a two-column label/value list. initPage binds the list and
 * an empty-state helper whose retry repeats the request. Every resume sends one request through
 * the shared TradeManager. A successful reply's first data row is flattened into key/val maps that
 * replace the list contents. A transport failure, a non-zero response code or a non-zero result
 * code is shown as a tip and leaves the list as it was.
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
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTAccountInfoPage extends TradeImpl {

	private ListView mLvAccountInfo = null;
	private Wrapper mAccountInfoWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	@Override
	protected void initPage() {
		
		mLvAccountInfo = (ListView) findViewById(R.id.mtaccountinfo_listview);
		// The Wrapper is built over the adapter the ListView already has, so it relies on the list
		// view being present in the inflated page.
		mAccountInfoWrapper = new Wrapper(mLvAccountInfo.getAdapter());
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retry re-runs the same full request, so the user can recover from a failed load without
		// leaving the page.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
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
		
		// Requesting on each resume means the shown details are refetched whenever the page comes
		// back into view.
		requestData();
		
	}
	@Override
	public void requestData() {
		
		requestAccountInfo(0, mEmptyHelper); 
	}
	
	private void requestAccountInfo(final int startPos, final AbstractNetworkHelper helper) {
		
		TradeManager tm = TradeManager.getInstance(getContext());
		// The proxy is given the empty-state helper so its base callbacks can manage that helper
		// during the request.
		tm.sendData((byte) 9, (short) 3641, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				
				helper.set("fund_account", "");
			}
			
			@Override
			public void onRequestFail(String msg) {	
				// The base handling runs first, then the failure text is shown to the user.
				super.onRequestFail(msg);
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int errNo = helper.getResponseCode();
				String errMsg = helper.getResponseMsg();
				// The response code is checked first, then the result code; either being non-zero
				// stops processing, so no partial data reaches the list.
				if (errNo != 0) {
					
					showTip(errMsg);
					
					return;
				}
				int nResultNo = helper.getResultCode();
				String sResultMsg = helper.getResultMsg();
				
				if (nResultNo != 0) {
					
					showTip(sResultMsg);
					
					return;
				}
				

				int nRowCount = helper.getRowCount();
				// With zero rows nothing is updated, so the previous contents stay visible.
				if (nRowCount > 0) {
					
					List<BasicNameValuePair> lstPairs = helper.getKVPairs();
					
					List<Map<String,Object>> lstData = new ArrayList<Map<String,Object>>();
					for (int i = 0; i < lstPairs.size(); i++) {
						Map<String,Object> map = new HashMap<String, Object>();
						BasicNameValuePair pair = lstPairs.get(i);
						map.put("key", pair.getName());
						// Each pair maps a display label (name) to a field (value) read from row
						// 0, with "--" when absent; for example a pair (label, field) becomes
						// {key: label, val: row0[field] or "--"}.
						map.put("val", helper.get(0, pair.getValue(),"--"));
						lstData.add(map);
					}
					
					// The list is replaced rather than appended, and the adapter is notified so
					// the view redraws.
					mAccountInfoWrapper.updateData(lstData);
					mAccountInfoWrapper.notifyDataSetChanged();
					
				}
			}

		});
		
	}
}
