/*
 * Shows the user's account information as a list of label and value rows, requested again on every
 * resume and by the empty-state retry. The request sends a blank fund_account. On success, each
 * key/value pair from the reply becomes one row: its label is the pair's name and its value is the
 * first data row's field named by the pair's value. ID and mobile numbers go through DataUtils
 * formatting before display.
 */
package cn.ixrira.page.trade.margin;

import android.view.View;
import android.widget.ListView;

import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.utils.DataUtils;

import com.android.haitong.R;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTUserInfoPage extends TradeImpl {
	// 用户ListView
	private ListView mLvUserInfo = null;
	// Wrapper
	private Wrapper mUserInfoWrapper = null;
	// 空数据
	private InfoEmptyHelper mEmptyHelper = null;

	@Override
	protected void initPage() {
		mLvUserInfo = (ListView) findViewById(R.id.mtuserinfo_listview);
		mUserInfoWrapper = new Wrapper(mLvUserInfo.getAdapter());
		// mEmptyHelper is the load helper passed to each request, and its retry listener calls
		// requestData again.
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
		// Requesting on every resume refreshes the list each time the page comes back into view.
		requestData();
	}

	@Override
	public void requestData() {
		requestUserInfo(0, mEmptyHelper);
	}

	// 请求用户信息
	private void requestUserInfo(int pos, final AbstractNetworkHelper loadHelper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3215, new PackageProxyImpl(loadHelper) {
			@Override
			public void onSend(TradeDataHelper dataHelper) {
				String userCode = "";
				dataHelper.set("fund_account", userCode);
			}

			@Override
			public void onRequestFail(String errMsg) {
				// Runs the base failure handling first, then shows the error text as a tip.
				super.onRequestFail(errMsg);
				showTip(errMsg);
			}

			@Override
			public void onReceive(TradeDataHelper dataHelper) {
				super.onReceive(dataHelper);
				int errId = dataHelper.getResponseCode();
				String errMsg = dataHelper.getResponseMsg();
				if (errId != 0) {
					showTip(errMsg);
					return;
				}

				int nErrId = dataHelper.getResultCode();
				String nErrMsg = dataHelper.getResultMsg();
				if (nErrId != 0) {
					showTip(nErrMsg);
					return;
				}

				int nCount = dataHelper.getRowCount();
				// With zero rows, the previous list is left unchanged.
				if (nCount > 0) {
					List<BasicNameValuePair> lstPairs = dataHelper.getKVPairs();

					List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();

					// 获取固定的键值
					for (int i = 0; i < lstPairs.size(); i++) {
						Map<String, Object> mapItem = new HashMap<String, Object>();

						BasicNameValuePair pair = lstPairs.get(i);
						mapItem.put("key", pair.getName());
						String valueId = pair.getValue();
						// For example, a pair whose value is mobile gives a row keyed by the
						// pair's name, with row 0's mobile column passed through formatMobile. A
						// missing column gives "--", which is still passed to the formatter.
						String value = dataHelper.get(0, valueId, "--");
						if ("id_no".equals(valueId)) {
							// 身份证
							mapItem.put("val", DataUtils.formatIdNo(value));
						} else if ("mobile".equals(valueId)) {
							// 手机号码
							mapItem.put("val", DataUtils.formatMobile(value));
						} else {
							mapItem.put("val", value);
						}
						lstData.add(mapItem);
					}

					// 加载固定项目
					mUserInfoWrapper.updateData(lstData);
					mUserInfoWrapper.notifyDataSetChanged();
				}
			}

		});
	}

}
