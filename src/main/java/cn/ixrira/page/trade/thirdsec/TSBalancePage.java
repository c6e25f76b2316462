/*
 * Fetches the third-party custody balance for one currency with trade request 5011 and draws the
 * first returned row into the "layer_balance" text layer of the chart view. The currency starts as
 * "0" and is replaced through receiveData when the incoming bundle has key_currency. It is read
 * only when a request is sent, so it has to be set before requestData. A progress indicator covers
 * the request, and failure or error messages are shown as tips.
 */
package cn.ixrira.page.trade.thirdsec;

import android.os.Bundle;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.tangram.helper.DataRenderHelper;

import java.util.Map;

/**
 * 第三方存管资金信息页面
 */
public class TSBalancePage extends TradeImpl {

	/** 页面数据Extra Key- 币种 */
	public static final String EXTRA_KEY_CURRENCY = "key_currency";

	/** 币种 */
	private String mCurrency = "0";
	
	/**
	 * 资金余额图形化控件
	 */
	private ChartView mChartView = null;

	/**
	 * 图形化控件图层
	 */
	private KVTextLayer mBalanceLayer = null;
	
	/**
	 * 数据渲染帮助对象
	 */
	private DataRenderHelper mRenderHelper = new DataRenderHelper();

	@Override
	protected void initPage() {
		mChartView = (ChartView) findViewById(R.id.tsbalance_chartview);
		// Looked up by tag, so the chart layout must contain a KVTextLayer tagged layer_balance.
		mBalanceLayer = (KVTextLayer) mChartView.getLayerByTag("layer_balance");
	}

	@Override
	protected void initData() {

	}
	
	@Override
	public void requestData() {
		requestTSBalance();
	}

	/**
	 * 请求第三方存管资金信息
	 */
	private void requestTSBalance() {
		
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 5011, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper tradeDataHelper) {
				// The value is read at send time, so it is whatever receiveData last stored.
				tradeDataHelper.set("currency", mCurrency);
			}
			

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onRequestFail(String message) {
				showTip(message);
			}

			@Override
			public void onReceive(TradeDataHelper tradeDataHelper) {
				int responseCode = tradeDataHelper.getResponseCode();
				String responseMsg = tradeDataHelper.getResponseMsg();
				// A non-zero response code or result code shows its message and leaves the layer
				// as it was.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = tradeDataHelper.getResultCode();
					String resultMsg = tradeDataHelper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount  = tradeDataHelper.getRowCount();
						if (rowCount>0) {
							// Only the first row is drawn; with zero rows the layer keeps its
							// previous values.
							mRenderHelper.renderTo((Map) tradeDataHelper.getData().get(0), mBalanceLayer);
							// postInvalidate asks the view to redraw with the values just
							// rendered.
							mChartView.postInvalidate();
						}
					}
				}
			}

		});
	}

	@Override
	protected void receiveData(Bundle inData) {
		// Without the key, or with a null bundle, the previous currency stays in place.
		if (inData != null && inData.containsKey(EXTRA_KEY_CURRENCY)) {
			mCurrency = inData.getString(EXTRA_KEY_CURRENCY);
		}
	}

}
