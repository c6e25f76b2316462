/*
 * Shows a paged list of holdings from trade request 5007 and, each time a holdings request
 * finishes, has the embedded balance page load figures for the first currency. Page resume and the
 * refresh icon clear the list and request from position 0 through the empty helper; the "more"
 * button requests from the current row count through the more helper. The field pairs from the
 * first successful response are kept and passed to the detail view opened by a row click. Each row
 * colors its amount fields by profit, and its entrust button opens function 21010 with the row's
 * security code. mRefreshView is only assigned in onPageBarMenuCreated, and the request start and
 * finish callbacks use it.
 */
package cn.ixrira.page.trade.thirdsec;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 第三方存管持仓页面
 */
public class TSAssetsPage extends TradeImpl {

	/**
	 * 持仓列表
	 */
	private ListView mLvPosition = null;
	/**
	 * 持仓数据适配器
	 */
	private Wrapper mPositionWrapper = null;
	/**
	 * 首次加载帮助对象
	 */
	private InfoEmptyHelper mEmptyHelper = null;
	/**
	 * 更多加载帮助对象
	 */
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * 刷新视图切换器
	 */
	private ViewSwitcher mRefreshView = null;
	
	/**
	 * 首次请求返回的KV数据，用于持仓详情页
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();

	@Override
	protected void initPage() {
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestPosition(0, mEmptyHelper);
			}
		});

		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Paging continues from the rows already shown: with 20 rows loaded the request
				// starts at 20, so onReceive appends instead of replacing.
				requestPosition(mPositionWrapper.getDataCount(), mMoreHelper);
			}
		});

		mLvPosition = (ListView) findViewById(R.id.tsassets_listview);
		mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The detail view gets the field pairs stored from the first response plus the
				// clicked row's map.
				gotoRecordDetail("持仓详情", mLstPairs, mPositionWrapper.getItem(position), "21018");
			}

		});

		
		// Wraps the adapter the list already has, so the row layout and binding come from that
		// adapter and this subclass only adds listeners and colors.
		mPositionWrapper = new Wrapper(mLvPosition.getAdapter()) {

			@Override
			public View getView(int position, final Map<String, Object> map, int resId, View convertView) {
				View convertView1 = super.getView(position, map, resId, convertView);
				TextView tvEntrust = (TextView) convertView1.findViewById(R.id.item_tv_entrust);
				tvEntrust.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String stockCode = (String) map.get("sec_code");
						String stockName = (String) map.get("sec_name");
						Bundle bundle = new Bundle();
						bundle.putString("key_goodscode", stockCode);
						// Only the security code goes into the bundle, under key_goodscode.
						FunctionFactory.getInstance().openFunction(TSAssetsPage.this.getContext(), TSAssetsPage.this, "21010", bundle);
					}
				});
				
				

				
				// 根据盈亏设置文本颜色，仅部分字段设置颜色				
				String strProfit = (String) map.get("profit");
				// A single color derived from the profit string is applied to every colored field
				// in the row.
				int textColor = getColorByProfit(strProfit);
				
				//可用余额
				TextView tvEnableAmt = (TextView)convertView1.findViewWithTag("enable_amt");
				// enable_amt and profit are dereferenced without a check, so the row layout must
				// tag both views.
				tvEnableAmt.setTextColor(textColor);
				
				//盈亏
				TextView tvProfit =(TextView)convertView1.findViewWithTag("profit");
				tvProfit.setTextColor(textColor);
				
				//当前余额
				TextView tvCurrentAmt = (TextView)convertView1.findViewWithTag("current_amt");
				// current_amt and market_value may be missing from the row layout, so they are
				// colored only when found.
				if (tvCurrentAmt!=null) {
					tvCurrentAmt.setTextColor(textColor);
				}
				//市值
				TextView tvMarketValue = (TextView)convertView1.findViewWithTag("market_value");
				if (tvMarketValue!=null) {
					tvMarketValue.setTextColor(textColor);
				}
				return convertView1;
			}

		};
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
	protected void requestData() {
		// Clears the rows first so old holdings are not shown while the new request runs.
		mPositionWrapper.clearData();
		mPositionWrapper.notifyDataSetChanged();
		requestPosition(0, mEmptyHelper);
	}
	
	/**
	 * 请求资金
	 */
	private void requestBalance() {
		// If no page with this id is found, no balance request is made.
		TSBalancePage balancePage = (TSBalancePage) findPageById(R.id.tsassets_balance);
		if (balancePage != null) {
			Bundle data = new Bundle();
			data.putString(TSBalancePage.EXTRA_KEY_CURRENCY, CURRENCYS_VALUES[0]);	//默认使用第一个币种
			data.putBoolean("key_is_margin", false);
			// The currency and margin flag are dispatched before requestData, because
			// TSBalancePage reads its currency when the request is sent.
			balancePage.dispatchData(data);
			balancePage.requestData();
		}
	}
	
	/**
	 * 请求持仓信息
	 * 
	 * @param startPos
	 * @param helper
	 */
	private void requestPosition(final int startPos, final AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 5007, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper tradeDataHelper) {
				// The start position is what onReceive later reads back to decide between
				// replacing and appending.
				tradeDataHelper.setStartPosition(startPos);
				tradeDataHelper.set("market_code", "");
                tradeDataHelper.set("sec_code", "");
			}

			@Override
			public void onReceive(TradeDataHelper tradeDataHelper) {
				// The superclass call runs first with the helper passed to the constructor.
				super.onReceive(tradeDataHelper);
				
				int responseCode = tradeDataHelper.getResponseCode();
				String responseMsg = tradeDataHelper.getResponseMsg();
				// Errors are checked at two levels, transport response then business result;
				// either non-zero code shows its message and leaves the list as it was.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = tradeDataHelper.getResultCode();
					String resultMsg = tradeDataHelper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						//KV数据只在第一次记录，因为KV总数据不变
						if (mLstPairs.size()==0) {
							// Filled only while empty and never cleared here, so later pages and
							// refreshes keep the pairs from the first success.
							mLstPairs.addAll(tradeDataHelper.getKVPairs());
						}
						//增加数据内容并刷新
						if (tradeDataHelper.getStartPosition()==0) {
							// A start of 0 replaces all rows; any other start appends the new
							// page.
							mPositionWrapper.updateData(tradeDataHelper.getData());
						} else {
							mPositionWrapper.appendData(tradeDataHelper.getData());
						}
						mPositionWrapper.notifyDataSetChanged();
						
						//判断是否需要显示加载更多按钮
						mMoreHelper.showMore(tradeDataHelper.hasMoreData());
						
						//设置加载更多的提示
						mMoreHelper.setLoadMoreHint(tradeDataHelper.getTotalCount(), mPositionWrapper.getDataCount());
					}
				}
			}
			
            @Override
            public void onRequestStart() {
            	super.onRequestStart();
            	// Child 1 of the switcher is shown while a request is running.
            	mRefreshView.setDisplayedChild(1);
            }
            
            @Override
            public void onRequestFinish() {
            	super.onRequestFinish();
            	// Child 0, the clickable refresh view, comes back once the request finishes, and
            	// then the balance request runs.
            	mRefreshView.setDisplayedChild(0);
            	//请求资金	
            	requestBalance();
            }
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int menuResId, BarMenuItem menuItem) {
		int itemId=menuItem.getItemId();
		// Menu item id 0 closes the page; other ids do nothing.
		if (itemId == 0) {
			finish();
		}
	}
	
	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}
	
	@Override
	protected void onPageBarMenuCreated(int menuResId, BarMenu menu) {
		// Menu item id 2 must be a custom item whose view is a ViewSwitcher, as the cast requires.
		BarMenuCustomItem viewItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) viewItem.getCustomView();
		
		View gif = mRefreshView.getChildAt(0);
		gif.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
	}	
}
