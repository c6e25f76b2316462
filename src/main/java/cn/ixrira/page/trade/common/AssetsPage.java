/*
 * Shows the account's holdings in a paged list beside a switcher of per-currency balance pages,
 * and keeps the Shanghai and Shenzhen quota figures in step with the balance page on screen.
 * requestData gives each switcher page its currency from CURRENCYS_VALUES, then asks trade
 * function 3203 for holdings from position 0. The retry and more buttons ask again, from 0 or from
 * mNextPosition. Each successful reply drops the quota rows from the list, caches their enable_amt
 * in mSHMaxValue and mSZMaxValue, replaces or appends the rows in the shared Wrapper, then pushes
 * the cached quotas to the current balance page. After each holdings request, and on each page
 * switch, the current balance page is asked to refresh.
 */
package cn.ixrira.page.trade.common;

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
import com.gallenia.libs.page.Page;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.PageSwitcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

/**
 * 资金资产
 */
public class AssetsPage extends TradeImpl {
	/**
	 * sec_code values that mark quota records rather than holdings; rows with these codes hide
	 * their buttons and are kept out of the list.
	 */
	public static final String CODE_SHXGED = "SHXGED"; // 上海额度
	public static final String CODE_SZXGED = "SZXGED"; // 深圳额度

	private PageSwitcher mPageSwitcher = null;
	private ListView mLvPosition = null;
	private Wrapper mPositionWrapper = null;
	private InfoEmptyHelper mEmptyHelper = null;
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * Set only when the bar menu is created and null before that, so the request callbacks check
	 * it before flipping between child 0 (idle) and child 1 (busy).
	 */
	private ViewSwitcher mRefreshView = null;
	private int mNextPosition = 0; // 下一批持仓的起始位置（含额度记录）

	/**
	 * Filled from the first successful reply's key pairs and never cleared; the detail view and
	 * createHeader read it.
	 */
	private List<BasicNameValuePair> mLstPairs = new ArrayList<BasicNameValuePair>(); // 记录数据的所有key值
	private List<NameValueGroup> mLstGroups = new ArrayList<NameValueGroup>(); // 记录数据的所有key值，分割合并的key值
	private LayoutInflater mLayoutInflater = null;

	// 缓存额度，收到数据或切换页面时更新到资金页
	private String mSHMaxValue = "--"; // 上海额度
	/**
	 * Both stay "--" until a reply carries the matching quota row; they are kept across page
	 * switches so the newly shown page can be given them again.
	 */
	private String mSZMaxValue = "--"; // 深圳额度

	@Override
	protected void initPage() {
		// 空白信息提示
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retry restarts from the first position and hands mEmptyHelper to the request, unlike the
		// more button, which hands over mMoreHelper.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				requestPosition(0, mEmptyHelper);
			}
		});

		// 更多信息
		mMoreHelper = new InfoMoreHelper(findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The next batch starts after the rows already received, quota records included.
				// For example, with 20 rows received the request starts at position 20.
				requestPosition(mNextPosition, mMoreHelper);
			}
		});

		// 切换菜单
		mPageSwitcher = (PageSwitcher) findViewById(R.id.assets_switcher);
		mPageSwitcher.setOnPageSwitchListener(new PageSwitcher.OnPageSwitchListener() {
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageSelected(int arg0) {
				// Cached quotas are pushed first so the newly selected page shows them at once,
				// then that page's balance is refreshed.
				updateSHSZMaxValue();
				requestBalance();
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		mLvPosition = (ListView) findViewById(R.id.assets_listview);
		mLvPosition.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The click position indexes straight into the wrapper's rows, which already
				// exclude quota records, so it matches what the user tapped.
				gotoRecordDetail("持仓详情", mLstPairs, mPositionWrapper.getItem(arg2), "21004");
			}
		});
		mPositionWrapper = createCommonWrapper(mLvPosition, getContext(), this);
	}

	@Override
	protected void initData() {
		mLayoutInflater = LayoutInflater.from(getContext());
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	protected void requestData() {
		// Null until initPage runs; in that case only holdings are requested.
		if (mPageSwitcher != null) {
			// Page i is paired with CURRENCYS_VALUES[i], so the switcher must hold a page for
			// every currency value.
			for (int i = 0; i < CURRENCYS_VALUES.length; i++) {
				Bundle data = new Bundle();
				data.putString("key_currency", CURRENCYS_VALUES[i]);
				Page currentPage = mPageSwitcher.getPage(i);
				currentPage.dispatchData(data);
			}
		}

		// Always from 0, so the reply replaces the list rather than appending to it.
		requestPosition(0, mEmptyHelper);
	}

	/**
	 * 创建通用适配器
	 */
	public static Wrapper createCommonWrapper(final ListView lv, final Context context, final TradeImpl page) {
		// Binds each row through the base wrapper, then adds buttons and profit colouring. Being
		// static, it uses only the list, context and page it is given, so it keeps no state of
		// this class.
		Wrapper wrapper = new Wrapper(lv.getAdapter()) {
			@Override
			public View getView(final int position, final Map<String, Object> map, int layout, View convertView) {
				convertView = super.getView(position, map, layout, convertView);
				String secCode = (String) map.get("sec_code");
				final View btnArea = convertView.findViewById(R.id.item_ll_btnarea);
				if (btnArea != null) {
					if (CODE_SHXGED.equals(secCode) || CODE_SZXGED.equals(secCode)) { // 额度记录不需要显示操作按钮
						btnArea.setVisibility(View.GONE);
					} else {
						btnArea.setVisibility(View.VISIBLE);

						// 买入
						TextView tvBuy = (TextView) convertView.findViewById(R.id.item_tv_buy);
						// Listeners are set on every bind because a recycled convertView would
						// otherwise keep the previous row's map. Buy opens 21001 with the row's
						// sec_code under key_goodscode; sell below does the same with 21002.
						tvBuy.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								String secCode = (String) map.get("sec_code");
								String secName = (String) map.get("sec_name");
								Bundle data = new Bundle();
								data.putString("key_goodscode", secCode);
								FunctionFactory.getInstance().openFunction(context, page, "21001", data);
							}
						});

						// 卖出
						TextView tvSell = (TextView) convertView.findViewById(R.id.item_tv_sell);
						tvSell.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								String secCode = (String) map.get("sec_code");
								String secName = (String) map.get("sec_name");
								Bundle data = new Bundle();
								data.putString("key_goodscode", secCode);
								FunctionFactory.getInstance().openFunction(context, page, "21002", data);
							}
						});

						// 行情
						TextView tvQuote = (TextView) convertView.findViewById(R.id.item_tv_quote);
						tvQuote.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								// Builds a goods code for every row in the list, not only this
								// one, and passes the tapped position as the index into that
								// array; the indexes match because both come from the same row
								// order.
								List<Map<String, Object>> lstData = getData();
								String[] goodsCodes = new String[lstData.size()];
								for (int i = 0; i < goodsCodes.length; i++) {
									Map<String, Object> map = lstData.get(i);
									String secCode = (String) map.get("sec_code");
									String marketCode = (String) map.get("market_code");
									goodsCodes[i] = page.secCode2GoodsCode(secCode, marketCode);
								}
								page.gotoQuote(goodsCodes, position);
							}
						});
					}
				}

				// A single colour derived from the profit string tints every tagged field present
				// and the rate flag; fields missing from the layout are skipped by the null
				// checks.
				String profit = (String) map.get("profit");
				int textColor = page.getColorByProfit(profit);

				TextView tvAvl = (TextView) convertView.findViewWithTag("enable_amt");
				if (tvAvl != null) {
					tvAvl.setTextColor(textColor);
				}

				TextView tvProfit = (TextView) convertView.findViewWithTag("profit");
				if (tvProfit != null) {
					tvProfit.setTextColor(textColor);
				}

				TextView tvProfitRatio = (TextView) convertView.findViewWithTag("profit_ratio");
				if (tvProfitRatio != null) {
					tvProfitRatio.setTextColor(textColor);
				}

				TextView tvCurrAmt = (TextView) convertView.findViewWithTag("current_amt");
				if (tvCurrAmt != null) {
					tvCurrAmt.setTextColor(textColor);
				}

				TextView tvMarket = (TextView) convertView.findViewWithTag("market_value");
				if (tvMarket != null) {
					tvMarket.setTextColor(textColor);
				}

				TextView tvLastprice = (TextView) convertView.findViewWithTag("last_price");
				if (tvLastprice != null) {
					tvLastprice.setTextColor(textColor);
				}

				TextView tvCostprice = (TextView) convertView.findViewWithTag("cost_price");
				if (tvCostprice != null) {
					tvCostprice.setTextColor(textColor);
				}

				// 盈亏标志
				TextView tvRateFlag = (TextView) convertView.findViewById(R.id.item_tv_rateflag);
				if (tvRateFlag != null) {
					tvRateFlag.setTextColor(textColor);
				}

				return convertView;
			}
		};
		return wrapper;
	}

	/**
	 * 请求资金
	 */
	private void requestBalance() {
		// 请求当前页的资金
		BalancePage balancePage = (BalancePage) mPageSwitcher.getCurrentPage();
		// The current page must be a non-null BalancePage, since this cast and call are not
		// guarded as they are in updateSHSZMaxValue.
		balancePage.requestData();

	}

	/**
	 * 请求持仓
	 */
	private void requestPosition(final int startPos, final AbstractNetworkHelper helper) {
		TradeManager trademag = TradeManager.getInstance(getContext());
		trademag.sendData((short) 3203, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper data) {
				data.setStartPosition(startPos);
				data.set("sec_code", ""); // 不送证券代码
				data.set("market_code", "");
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				super.onReceive(data);
				int respCode = data.getResponseCode();
				String respMsg = data.getResponseMsg();

				// A nonzero respCode is a transport error; only when it is 0 is the result code
				// checked. Both error paths just show the message and leave the list unchanged.
				if (respCode != 0) { // 网络通讯报错
					showTip(respMsg);
				} else {
					int resCode = data.getResultCode();
					String resMsg = data.getResultMsg();
					if (resCode == 0) {// 请求数据成功
						// Only the first successful reply fills the keys; later replies do not
						// change them.
						if (mLstPairs.size() == 0) {
							// 加入所有的key值
							mLstPairs.addAll(data.getKVPairs());
						}

						List<Map<String, Object>> newData = data.getData();
						// Taken from the raw reply before quota rows are removed: a reply starting
						// at 20 with 10 rows gives 30, even if one of those rows is a quota
						// record.
						mNextPosition = data.getStartPosition() + newData.size();
						List<Map<String, Object>> dataRemoveSXGED = new ArrayList<Map<String, Object>>();
						for (int i = 0; i < newData.size(); i++) {
							Map<String, Object> map = newData.get(i);
							String secCode = (String) map.get("sec_code");
							// A reply without quota rows leaves the cached values unchanged; a
							// quota row without enable_amt sets the cache to null.
							if (CODE_SHXGED.equals(secCode)) {
								mSHMaxValue = (String) map.get("enable_amt");
							} else if (CODE_SZXGED.equals(secCode)) {
								mSZMaxValue = (String) map.get("enable_amt");
								// 额度记录只保留数值，不在列表展示
							} else {
								dataRemoveSXGED.add(newData.get(i));
							}
						}

						if (mPositionWrapper != null) {
							// Start 0 (first load, retry, refresh) replaces the list; any other
							// start appends the next batch.
							if (data.getStartPosition() == 0) {
								mPositionWrapper.updateData(dataRemoveSXGED);
							} else {
								mPositionWrapper.appendData(dataRemoveSXGED);
							}
							mPositionWrapper.notifyDataSetChanged();
							mMoreHelper.showMore(data.hasMoreData());
							// getDataCount counts shown rows, which exclude quota rows, so it can
							// be lower than the number of rows received.
							mMoreHelper.setLoadMoreHint(data.getTotalCount(), mPositionWrapper.getDataCount());
						}
						updateSHSZMaxValue();
					} else {
						showTip(resMsg);
					}
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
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
				// Each finished holdings request is followed by a balance request for the current
				// page.
				requestBalance();
			}
		});
	}

	/**
	 * 创建列表标题
	 */
	private void createHeader() {
		// Adds column titles to item_scrollcontent: the first title goes into item_tv_name, the
		// rest are added as views, and an operation header always ends the row. Titles longer than
		// four characters use headeritem2 and the rest use headeritem1, so a five-character key
		// gets headeritem2. Each call appends without removing earlier views.
		LinearLayout root = (LinearLayout) findViewById(R.id.item_scrollcontent);
		if (mLstPairs.size() > 0) {
			// The plain branch starts at pair 1 because pair 0 fills item_tv_name.
			if (mLstGroups.size() == 0) { // 没有分割合并数据
				TextView tvFirstTitle = (TextView) findViewById(R.id.item_tv_name);
				tvFirstTitle.setText(mLstPairs.get(0).getName());

				for (int i = 1; i < mLstPairs.size(); i++) {
					BasicNameValuePair pair = mLstPairs.get(i);
					String key = pair.getName();

					TextView tvValue = null;
					if (key.length() > 4) {
						tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, root, false);
					} else {
						tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, root, false);
					}
					tvValue.setText(key);

					root.addView(tvValue);
				}
			} else {
				// 加入第一个固定的标题
				NameValueGroup firstGrop = mLstGroups.get(0);
				TextView tvFirstTitle = (TextView) findViewById(R.id.item_tv_name);
				tvFirstTitle.setText(firstGrop.getGroupName());

				// 增加分组标题
				for (int i = 1; i < mLstGroups.size(); i++) {
					NameValueGroup group = mLstGroups.get(i);
					String key = group.getGroupName();
					TextView tvValue = null;
					if (key.length() > 4) {
						tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, root, false);
					} else {
						tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, root, false);
					}
					tvValue.setText(key);
					root.addView(tvValue);
				}

				// 增加变量
				for (int i = 0; i < mLstPairs.size(); i++) {
					BasicNameValuePair pair = mLstPairs.get(i);
					String key = pair.getName();
					String value = pair.getValue();

					boolean isContaints = false;
					for (int j = 0; j < mLstGroups.size(); j++) {
						NameValueGroup group = mLstGroups.get(j);
						String splitvalue1 = group.getValue1();
						String splitvalue2 = group.getValue2();

						if (splitvalue1.equals(value) || splitvalue2.equals(value)) {
							isContaints = true;
							break;
						}
					}
					if (!isContaints) { // 不包含在合并里
						TextView tvValue = null;
						if (key.length() > 4) {
							tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem2, root, false);
						} else {
							tvValue = (TextView) mLayoutInflater.inflate(R.layout.trade_recordslist_headeritem1, root, false);
						}
						tvValue.setText(key);

						root.addView(tvValue);
					}
				}
			}
		}

		// 操作
		View openView = mLayoutInflater.inflate(R.layout.trade_recordlist_operateheader, root, false);
		// Added even when mLstPairs is empty, so the operation header is always the last view.
		root.addView(openView);
	}

	@Override
	public boolean needPauseAndResumeWhenSwitch() {
		return false;
	}

	@Override
	public void onPageBarMenuItemSelected(int groupType, BarMenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		// Item 0 closes the page; other ids are ignored.
		case 0: {
			finish();
		}
			break;
		}
	}

	@Override
	protected void onPageBarMenuCreated(int location, BarMenu menu) {
		// 自定义刷新
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		// Item 2 must be a custom item whose view is a ViewSwitcher. Child 0 is the tappable
		// refresh view, and child 1 is shown while a holdings request runs.
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// A refresh reloads every currency page and the holdings from position 0.
				requestData();
			}
		});

	}

	private void updateSHSZMaxValue() {
		// Any exception, such as the current page not being a BalancePage, is caught and ignored,
		// so the quotas are not applied until the next call.
		try {
			BalancePage balancePage = (BalancePage) mPageSwitcher.getCurrentPage();
			if (balancePage != null) {
				balancePage.updateSH(mSHMaxValue);
				balancePage.updateSZ(mSZMaxValue);
			}
		} catch (Exception e) {
		}
	}
}
