/*
 * Shows balances for the common and margin accounts, each with its own chart, header and progress
 * bar, plus a pie chart that splits the combined market value between the two. requestData shows
 * only the sections whose account type is logged in, then sends 3201 for common and 3635 for
 * margin. Each reply parses its value into a shared field, recomputes the pie and renders its
 * first row into the text layer. Both requests report start and finish to an optional refresh
 * listener.
 */
package cn.ixrira.page.trade.common;

import android.view.View;
import android.widget.ProgressBar;

import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.chart.ChartView;
import com.gallenia.libs.chart.layers.KVTextLayer;
import com.gallenia.libs.chart.layers.PieLayer;
import com.gallenia.libs.tangram.helper.DataRenderHelper;
import com.gallenia.libs.utils.MetricsUtils;

import java.text.DecimalFormat;
import java.util.Map;

public class TotalMoneyPage extends TradeImpl
{
	private ChartView mCvCommon = null;
	private KVTextLayer mCommonBalance = null;
	private View mCommonHeader = null;
	private ProgressBar mPbCommon = null;
	
	private ChartView mCvMargin = null;
	private KVTextLayer mMarginBalance = null;
	private View mMarginHeader = null;
	private ProgressBar mPbMargin = null;
	
	/**
	 * A single render helper serves both replies, since each call renders one row into the given
	 * layer.
	 */
	private DataRenderHelper mRenderHelper = new DataRenderHelper();
	
	// 比例转换
	private DecimalFormat mRateFormater = new DecimalFormat("0.00%");
	
	// 饼图
	private ChartView mCvPie = null;
	private PieLayer mPieLayer = null;
	/**
	 * Both slices start at rate 0; initData adds them to the pie layer, and updatePie then changes
	 * their rate and label in place.
	 */
	private PieLayer.PieAtom mPACommon = new PieLayer.PieAtom(0, "普通交易", 0xFF3399FF);
	private PieLayer.PieAtom mPAMargin = new PieLayer.PieAtom(0, "融资融券", 0xFF8F78D1);
	
	/**
	 * Held between replies, so each reply's updatePie also uses the latest value of the other
	 * account.
	 */
	private float mCommonBalanceVal = 0f;
	private float mMarginBalanceVal = 0f;
	
	private OnRefreshListener mRefreshListener = null;
	
	
	@Override
	protected void initPage()
	{
		mCvCommon = (ChartView) findViewById(R.id.totalmoney_cv_common);
		mCommonBalance = (KVTextLayer) mCvCommon.getLayerByTag("layer_balance_common");
		mCommonHeader = findViewById(R.id.totalmoney_ll_commonheader);
		mPbCommon = (ProgressBar) findViewById(R.id.totalmoney_pb_common);
		
		mCvMargin = (ChartView) findViewById(R.id.totalmoney_cv_margin);
		mMarginBalance = (KVTextLayer) mCvMargin.getLayerByTag("layer_balance_margin");
		mMarginHeader = findViewById(R.id.totalmoney_ll_marginheader);
		mPbMargin = (ProgressBar) findViewById(R.id.totalmoney_pb_margin);
		
		mCvPie = (ChartView) findViewById(R.id.totalmoney_cv_pie);
		mPieLayer = (PieLayer) mCvPie.getLayerByTag("layer_pie");
	}

	@Override
	protected void initData()
	{
		// The two pie atoms are added here, and later replies only update them.
		mPieLayer.showHint(true);
		mPieLayer.setTextSize(MetricsUtils.dip2px(getContext(), 12));
		mPieLayer.setRadius( MetricsUtils.dip2px(getContext(), 64) );
		mPieLayer.setBorderColor(0);
		mPieLayer.addPie(mPACommon);
		mPieLayer.addPie(mPAMargin);
		mCvPie.postInvalidate();
	}
	
	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		
		requestData();
	}

	@Override
	protected void requestData()
	{
		UserInfo ui = UserInfo.getInstance();
		
		if ( ui.isLogined(2) )
		{
			mCvMargin.setVisibility(View.VISIBLE);
			mMarginHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			mCvMargin.setVisibility(View.GONE);
			mMarginHeader.setVisibility(View.GONE);
		}
		if ( ui.isLogined(1) )
		{
			mCvCommon.setVisibility(View.VISIBLE);
			mCommonHeader.setVisibility(View.VISIBLE);
		}
		else
		{
			mCvCommon.setVisibility(View.GONE);
			mCommonHeader.setVisibility(View.GONE);
		}
		
		// The visibility just set from the login state decides which requests are sent, so a
		// hidden section sends nothing.
		if (mCvCommon.getVisibility() == View.VISIBLE)
		{
			requestCommonBalance();
		}
		if (mCvMargin.getVisibility() == View.VISIBLE)
		{
			requestMarginBalance();
		}
	}
	
	private void requestCommonBalance()
	{
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((short) 3201, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper)
			{
				helper.set("currency", "0");
			}
			
			@Override
			public void onRequestStart()
			{
				mPbCommon.setVisibility(View.VISIBLE);
				// The listener gets one start and one finish per request, so it gets two pairs
				// when both sections are shown.
				if (mRefreshListener != null)
				{
					mRefreshListener.onRefreshStart();
				}
			}
			
			@Override
			public void onRequestFinish()
			{
				mPbCommon.setVisibility(View.GONE);
				if (mRefreshListener != null)
				{
					mRefreshListener.onRefreshEnd();
				}
			}
			
			@Override
			public void onRequestFail(String msg)
			{
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper)
			{
				int requestRet = helper.getResponseCode();
				String requestMsg = helper.getResponseMsg();
				if (requestRet != 0)
				{
					showTip(requestMsg);
				}
				else
				{
					int ret = helper.getResultCode();
					String msg = helper.getResultMsg();
					
					if (ret != 0)
					{
						showTip(msg);
					}
					else
					{
						// An empty result changes neither the stored value, the pie nor the chart.
						int count = helper.getRowCount();
						if (count > 0)
						{
							try
							{
								// A missing field defaults to "0"; if parsing throws, the catch
								// keeps the previous value and rendering still goes on.
								String temp = helper.get(0, "market_value", "0");
								mCommonBalanceVal = Float.parseFloat(temp);
							}
							catch (Exception e) { }
							
							updatePie();
							
							// The raw first row is cast to Map and rendered into the balance layer
							// of the common chart.
							mRenderHelper.renderTo( (Map) helper.getData().get(0), mCommonBalance );
							mCvCommon.postInvalidate();
						}
					}
				}
			}
		});
	}
	private void requestMarginBalance()
	{
		TradeManager tm = TradeManager.getInstance(getContext());
		// 融资融券
		tm.sendData((byte) 9, (short) 3635, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper)
			{
				// Only an empty fund_account is set, unlike the currency field of the common
				// request.
				helper.set("fund_account", "");
			}
			
			@Override
			public void onRequestStart()
			{
				mPbMargin.setVisibility(View.VISIBLE);
				if (mRefreshListener != null)
				{
					mRefreshListener.onRefreshStart();
				}
			}
			
			@Override
			public void onRequestFinish()
			{
				mPbMargin.setVisibility(View.GONE);
				if (mRefreshListener != null)
				{
					mRefreshListener.onRefreshEnd();
				}
			}
			
			@Override
			public void onRequestFail(String msg)
			{
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper)
			{
				int requestRet = helper.getResponseCode();
				String requestMsg = helper.getResponseMsg();
				if (requestRet != 0)
				{
					showTip(requestMsg);
				}
				else
				{
					int ret = helper.getResultCode();
					String msg = helper.getResultMsg();
					
					if (ret != 0)
					{
						showTip(msg);
					}
					else
					{
						int count = helper.getRowCount();
						if (count > 0)
						{
							try
							{
								// The margin value comes from credit_mk_value, whereas the common
								// value comes from market_value.
								String temp = helper.get(0, "credit_mk_value", "0");
								mMarginBalanceVal = Float.parseFloat(temp);
							}
							catch (Exception e) { }
							
							updatePie();
							
							mRenderHelper.renderTo( (Map) helper.getData().get(0), mMarginBalance );
							mCvMargin.postInvalidate();
						}
					}
				}
			}
		});
	}
	
	private void updatePie()
	{
		// With common 3000 and margin 1000, the total is 4000, so the rates are 0.75 and 0.25,
		// labelled "普通交易(75.00%)" and "融资融券(25.00%)".
		float count = mCommonBalanceVal + mMarginBalanceVal;
		// A zero balance resets its slice to rate 0 with the plain label; it also avoids a 0/0
		// division when both balances are zero.
		if (mCommonBalanceVal != 0)
		{
			float rate = mCommonBalanceVal/count;
			mPACommon.setRate(rate);
			String text = "普通交易(" + mRateFormater.format(rate) + ")";
			mPACommon.setText(text);
		}
		else
		{
			mPACommon.setRate(0);
			mPACommon.setText("普通交易");
		}
		if (mMarginBalanceVal != 0)
		{
			float rate = mMarginBalanceVal/count;
			mPAMargin.setRate(rate);
			String text = "融资融券(" + mRateFormater.format(rate) + ")";
			mPAMargin.setText(text);
		}
		else
		{
			mPAMargin.setRate(0);
			mPAMargin.setText("融资融券");
		}
		
		mCvPie.postInvalidate();
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
	}
	
	@Override
	public boolean needPauseAndResumeWhenSwitch()
	{
		return false;
	}
	
	/**
	 * TotalAssetsPage registers itself here so that it can drive its refresh button.
	 */
	public void setOnRefreshListener(OnRefreshListener listener)
	{
		mRefreshListener = listener;
	}
	
}
