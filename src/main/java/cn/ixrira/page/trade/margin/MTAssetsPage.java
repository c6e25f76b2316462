/*
 * Shows margin positions as a paged list with load-more, and shares two subscription limits with
 * the balance page hosted in a PageSwitcher. Each request sends the start position. Rows with the
 * two limit codes are pulled out of the reply into fields, and the remaining rows replace or
 * extend the list. When a request finishes, the current switcher page is asked to reload and gets
 * the limit values. A bar-menu refresh item toggles between an idle button and a busy view during
 * requests. createMarginWrapper is static so other TradeImpl pages can reuse the row rendering
 * with buy, sell and quote buttons and profit colouring.
 */
package cn.ixrira.page.trade.margin;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.NameValueGroup;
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
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

public class MTAssetsPage extends TradeImpl {
	
	/**
	 * Hosts the sub-page that is cast to MTBalancePage when the balance is reloaded or the limits
	 * are pushed.
	 */
	private PageSwitcher mPageSwitcher = null;
	
	private ListView mLvPosition = null;
	private Wrapper mPositionWrapper = null;
	
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	
	/**
	 * Stays null until onPageBarMenuCreated runs; child 0 is the idle refresh button and child 1
	 * is shown while a request is running.
	 */
	private ViewSwitcher mRefreshView = null;
	
	/**
	 * createHeader takes its grouped branch only when this list is non-empty.
	 */
	private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>();
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Filled once, from the first successful reply, with label/field pairs that describe the
	 * columns; it is reused for the header and the detail page.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>();
	/**
	 * Both limits show "--" until a reply contains the matching limit row.
	 */
	private String mSHMaxValue = "--";
	private String mSZMaxValue = "--";
	/**
	 * Counts raw rows received, limit rows included. For example, a first page of 20 rows with 2
	 * limit rows sets it to 20, so load-more asks from 20 even though only 18 rows are listed.
	 */
	private int mFetchedCount = 0;
	@Override
	protected void initPage() {
		
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Retry always restarts from the first row, which replaces the list.
				requestPosition(0, mEmptyHelper);
				
			}
		});
		
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				// Load-more starts at the number of rows already received, limit rows included, and
				// the reply is appended because its start position is not 0.
				requestPosition(mFetchedCount, mMoreHelper);				
			}
		});
		
		mPageSwitcher = (PageSwitcher) findViewById(R.id.mtassets_switcher);
		// All three switch callbacks are empty; switching pages triggers no reload here.
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			
			@Override
			public void onPageSelected(int arg0) {
				
				
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
				
			}
		});
		
		mLvPosition = (ListView) findViewById(R.id.mtassets_listview);
		mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long index) {
				
				
				// Opens the detail view with the column pairs and the clicked row's map, so the
				// pairs must already be loaded from a reply.
				gotoRecordDetail("持仓详情", mLstPairs, mPositionWrapper.getItem(position), "21018");
			}
		});
		
		// Row rendering, including the per-row buttons and colours, comes from the shared static
		// factory below.
		mPositionWrapper = createMarginWrapper(mLvPosition, getContext(), this);
	}

	@Override
	protected void initData() {
		
		// createHeader inflates header cells with this inflater, so it has to run after initData.
		mLayoutInflater = LayoutInflater.from(getContext());
		
	}
	
	@Override
	protected void onPageResume() {
		
		super.onPageResume();
		
		requestData();
		
	}
	@Override
	protected void requestData() {
		
		requestPosition(0, mEmptyHelper); 
	}
	
	private void requestBalance(){
		// This cast throws if the current switcher page is not an MTBalancePage; it is not
		// guarded, unlike updateSHSZMaxValue.
		MTBalancePage page = (MTBalancePage) mPageSwitcher.getCurrentPage();
		page.requestData();
	}
	
	private void requestPosition(final int startPos, final AbstractNetworkHelper helper) {
		
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((byte) 9, (short) 3605, new PackageProxyImpl(helper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				
				// The start position drives server-side paging: 0 for a fresh load, mFetchedCount
				// for load-more.
				helper.setStartPosition(startPos);
				helper.set("market_code", "");
				helper.set("sec_code", "");
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int errNo = helper.getResponseCode();
				String errMsg = helper.getResponseMsg();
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
				
				// Only the first reply's pairs are kept; later pages are assumed to share the same
				// columns.
				if (mLstPairs.size() == 0) {
					mLstPairs.addAll(helper.getKVPairs());
				}
				
				// SHXGED/SZXGED rows carry the subscription limits, not positions
				List<Map<String,Object>> d = helper.getData();
				// The next start is derived from the raw reply size before limit rows are filtered
				// out.
				mFetchedCount = startPos + d.size();
				List<Map<String,Object>> newData = new ArrayList<Map<String,Object>>();
				for (int i = 0; i < d.size(); i++) {
					Map<String,Object> map = d.get(i);
					String code = (String)map.get("sec_code");
					if ("SHXGED".equals(code)) {
						mSHMaxValue = (String) map.get("enable_amt");
					} else if ("SZXGED".equals(code)) {
						mSZMaxValue = (String) map.get("enable_amt");
					} else {
						newData.add(d.get(i));
					}
				}
				// The reply's own start position decides the mode: 0 replaces the list and
				// anything else appends to it.
				if (helper.getStartPosition() == 0) {
					mPositionWrapper.updateData(newData);
				} else {
					mPositionWrapper.appendData(newData);
				}
				mPositionWrapper.notifyDataSetChanged();
				
				mMoreHelper.showMore(helper.hasMoreData());
				// The hint compares the server total with the rows shown; for example, a total of
				// 45 with 18 listed reports that 18 of 45 are loaded.
				mMoreHelper.setLoadMoreHint(helper.getTotalCount(), mPositionWrapper.getDataCount()); 
				
				// Pushed after every successful reply, so the balance page gets the latest limits
				// or "--" if neither row has arrived yet.
				updateSHSZMaxValue();
			}

			@Override
			public void onRequestStart() {	
				super.onRequestStart();
				
				// The refresh view may not exist yet if the bar menu has not been created, hence
				// the null check.
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(1);
				}
			}
			
			@Override
			public void onRequestFinish() {	
				super.onRequestFinish();
				
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
				
				// Reloads the balance page whenever a positions request finishes.
				requestBalance();
			}
		});
		
	}
	
	/**
	 * Builds a Wrapper over the list's current adapter that adds per-row actions and profit
	 * colouring after the default row view is created; page supplies navigation, code conversion
	 * and colours.
	 */
	public static Wrapper createMarginWrapper(final ListView lv, final Context context, final TradeImpl page)
	{
		return new Wrapper(lv.getAdapter()) {
			@Override
			public View getView(final int position, final Map<String, Object> map, int layoutId, View view) {
				View v = super.getView(position, map, layoutId, view);
				
				String secCode = (String)map.get("sec_code");
				
				View btnArea = v.findViewById(R.id.item_ll_btnarea);
				if (btnArea != null) {
					// Limit rows get no buttons, since they are not tradable positions.
					if ("SHXGED".equals(secCode) || "SZXGED".equals(secCode)) {
						btnArea.setVisibility(View.GONE);
					}
					else {
						btnArea.setVisibility(View.VISIBLE);
						
						TextView tvBuy = (TextView) v.findViewById(R.id.item_tv_buy);
						tvBuy.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								String secCode = (String) map.get("sec_code");
								String secName = (String) map.get("sec_name");
								
								Bundle bundle = new Bundle();
								bundle.putString("key_goodscode", secCode);
							    // Buy and sell differ only in the function id they open; both pass
							    // the row's security code under key_goodscode.
							    FunctionFactory.getInstance().openFunction(context, page, "21009", bundle);
								
							}
						});
						
						TextView tvSell = (TextView) v.findViewById(R.id.item_tv_sell);
						tvSell.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								String secCode = (String) map.get("sec_code");
								String secName = (String) map.get("sec_name");
								
								Bundle bundle = new Bundle();
								bundle.putString("key_goodscode", secCode);
							    FunctionFactory.getInstance().openFunction(context, page, "21010", bundle);
								
							}
						});
						
						TextView tvQuote = (TextView) v.findViewById(R.id.item_tv_quote);
						tvQuote.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								
								// The code array is built from all wrapper rows at click time, so
								// the quote view can move through every listed position starting
								// at the tapped one.
								List<Map<String,Object>> lstData = getData();
								int size = lstData.size();
								String[] goodsCodes = new String[size];
								for (int i = 0; i < size; i++) {
									Map<String,Object> map = lstData.get(i);
									String secCode = (String)map.get("sec_code");
									String marketCode = (String)map.get("market_code");
									goodsCodes[i] = page.secCode2GoodsCode(secCode, marketCode);
								}
								
								page.gotoQuote(goodsCodes, position);
							}
						});
					}
				}
				
				String profit = (String) map.get("profit");
				// One colour derived from the row's profit is applied to every tagged value view;
				// tags missing from the layout are skipped.
				int color = page.getColorByProfit(profit);
				TextView tvBalance = (TextView) v.findViewWithTag("enable_amt");
				if (tvBalance != null) {
					tvBalance.setTextColor(color);
				}
				TextView tvProfit = (TextView) v.findViewWithTag("profit");
				if (tvProfit != null) {
					tvProfit.setTextColor(color);
				}
				TextView tvProfitRate = (TextView) v.findViewWithTag("profit_ratio");
				if (tvProfitRate != null) {
					tvProfitRate.setTextColor(color);
				}
				TextView tvCurrAmt = (TextView) v.findViewWithTag("current_amt");
				if (tvCurrAmt != null) {
					tvCurrAmt.setTextColor(color);
				}
				TextView tvMarketVal = (TextView) v.findViewWithTag("market_value");
				if (tvMarketVal != null) {
					tvMarketVal.setTextColor(color);
				}
				TextView tvLastPrice = (TextView) v.findViewWithTag("last_price");
				if (tvLastPrice != null) {
					tvLastPrice.setTextColor(color);
				}
				TextView tvCostPrice = (TextView) v.findViewWithTag("cost_price");
				if (tvCostPrice != null) {
					tvCostPrice.setTextColor(color);
				}
				TextView tvRateFlag = (TextView) v.findViewById(R.id.item_tv_rateflag);
				if (tvRateFlag != null) {
					tvRateFlag.setTextColor(color);
				}
				return v;
			}
		};
	}
	/**
	 * Builds the header row: the first label goes into the fixed name cell and the others become
	 * inflated cells, with labels over 4 characters using the wider layout. For example, a
	 * 5-character label uses headeritem2 and a 4-character one uses headeritem1. The
	 * operation-button header is always appended last.
	 */
	private void createHeader() {
		
		LinearLayout ll = (LinearLayout) findViewById(R.id.item_scrollcontent);
		if (mLstPairs.size() > 0) {
			TextView tv = null;
			if (mLstGroups.size() == 0) {
				TextView tvName = (TextView) findViewById(R.id.item_tv_name);
				tvName.setText(mLstPairs.get(0).getName());
				
				BasicNameValuePair pair = null;
				String name = null;
				for (int i = 1; i < mLstPairs.size(); i++) {
					pair = mLstPairs.get(i);
					name = pair.getName();
					if (name.length() > 4) {
						tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, ll, false);
					} else {
						tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, ll, false);
					}
					tv.setText(name);
					ll.addView(tv);
				}
				
			} else {
				
				NameValueGroup group0 = mLstGroups.get(0);
				
				TextView tvName = (TextView) findViewById(R.id.item_tv_name);
				tvName.setText(group0.getGroupName());
				
				NameValueGroup group = null;
				String name = null;
				int i = 1;
				for (; i < mLstGroups.size(); i++) {
					group = mLstGroups.get(i);
					name = group.getGroupName();
					
					if (name.length() > 4) {
						tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, ll, false);
					} else {
						tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, ll, false);
					}
					tv.setText(name);
					ll.addView(tv);
				}
				
				BasicNameValuePair pair = null;
				String value = null;
				for (i = 0; i < mLstPairs.size(); i++) {
					pair = mLstPairs.get(i);
					name = pair.getName();
					value = pair.getValue();
					
					boolean hasValue = false;
					for (int j = 0; j < mLstGroups.size(); j++) {
						group = mLstGroups.get(j);
						// A pair is left out when its field is either value of any group, because
						// that group's heading already covers it.
						if (group.getValue1().equals(value) || group.getValue2().equals(value)) {
							hasValue = true;
							break;
						}
					}
					
					if (!hasValue) {
						if (name.length() > 4) {
							tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, ll, false);
						} else {
							tv = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, ll, false);
						}
						tv.setText(name);
						ll.addView(tv);
					}
					
				}
			}
		}
		
		//列表操作按钮
		ll.addView(mLayoutInflater.inflate(R.layout.trade_recordlist_operateheader, ll, false));
		
	}
	
	
	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page.
		if(itemId == 0){
			finish();
		}
	}
	
	
	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		
		// Returning false tells the switcher not to pause and resume this page when switching.
		return false;
	}
	
	
	@Override
	protected void onPageBarMenuCreated(int id, BarMenu menu) {

		// Item 2 must be a custom item whose view is a ViewSwitcher, otherwise these casts fail.
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				requestData();
			}
		});
	}
	
	private void updateSHSZMaxValue() {
		// Any exception, such as a failed cast or a switcher that is not set, is ignored so that
		// the list update already done still stands.
		try {
			MTBalancePage page = (MTBalancePage) mPageSwitcher.getCurrentPage();
			if (page != null) {
				page.updateSH(mSHMaxValue);
				page.updateSZ(mSZMaxValue);
			}
		} catch (Exception e) {
			
		}
	}
}
