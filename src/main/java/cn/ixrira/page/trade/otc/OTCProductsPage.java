/*
 * Shows a pull-to-refresh, paged list of OTC products fetched with request 4201 and filtered by
 * product status, risk level and sort order. Filter values come from the opening bundle, from the
 * OTCTypesPage dialog result or from the setters, and onSend reads them each time a page is
 * requested. onReceive turns each returned row into a map of display strings plus a numeric
 * tradeType, and the Wrapper's getView uses that tradeType to label the row and wire its trade
 * button to the entrust page. The mNeedRequest flag, set by onPageResult, lets the next
 * requestData call skip reloading when no filter changed, and mFetchedCount tracks the paging
 * offset.
 */
package cn.ixrira.page.trade.otc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.helper.InfoMoreHelper;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.TradeUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.page.PageIntent;
import com.gallenia.libs.page.PageUri;
import com.gallenia.libs.tangram.adapter.Wrapper;
import com.gallenia.libs.widget.RefreshListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 场外产品筛选
 * 
 */
public class OTCProductsPage extends TradeImpl
{
	/**
	 * 风险等级图标
	 */
	public final static int[] IMAGES_RISKLEVEL = new int[]
	{
			/**
			 * 保守型
			 */
			R.drawable.img_risklevel_1,
			/**
			 * 稳健型
			 */
			R.drawable.img_risklevel_2,
			/**
			 * 平衡型
			 */
			R.drawable.img_risklevel_3,
			/**
			 * 成长性
			 */
			R.drawable.img_risklevel_4,
			/**
			 * 进取性
			 */
			R.drawable.img_risklevel_5 };

	/**
	 * 产品状态参数
	 */
	public final static String EXTRA_KEY_STATUSTYPE = "key_statustype";

	/**
	 * 选择产品类型
	 */
	private final int REQUEST_CHOOSETYPE = 1;

	/**
	 * 产品列表
	 */
	private RefreshListView mLvProducts = null;
	/**
	 * 产品列表数据
	 */
	private Wrapper mProductsWrapper = null;
	/**
	 * 已收到的行数，含未显示的行
	 */
	private int mFetchedCount = 0;

	// 产品状态过滤条件
	/**
	 * 产品状态类别
	 */
	private int mStatusType = -1;
	/**
	 * 风险等级过滤条件
	 */
	private int mRiskType = -1;
	/**
	 * 预期收益排列条件
	 */
	private int mSortType = -1;

	/**
	 * 其他类别：不同于申购、认购
	 */
	private int TRADETYPE_OTHERS = 0;
	/**
	 * 申购类别
	 */
	private int TRADETYPE_SG = 1;
	/**
	 * 认购-基金
	 */
	private int TRADETYPE_RG_JE = 2;
	/**
	 * 认购-份额
	 */
	private int TRADETYPE_RG_FE = 3;

	/**
	 * 是否需要请求数据
	 */
	private boolean mNeedRequest = true;

	/**
	 * 加载更多-页尾
	 */
	private InfoMoreHelper mMoreHelper = null;
	/**
	 * 列表为空
	 */
	private InfoEmptyHelper mEmptyHelper = null;

	public OTCProductsPage()
	{
		super();
	}

	/**
	 * Runs once when the page is set up. It binds the list and both load helpers, and installs the
	 * Wrapper that binds each row. The empty-view retry and the pull-to-refresh both go through
	 * requestData, so both obey mNeedRequest.
	 */
	@Override
	protected void initPage()
	{
		mLvProducts = (RefreshListView) findViewById(R.id.otcproducts_lv_products);

		// 配置列表为空的帮助类
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});

		mLvProducts.setOnRefreshListener(new RefreshListView.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				requestData();
			}

			@Override
			public void beforeRefresh()
			{
				// Stamps the refresh header with the current time, formatted by FORMAT_REFRESH,
				// just before a refresh starts.
				mLvProducts.updateRefreshDate("更新时间:" + FORMAT_REFRESH.format(Calendar.getInstance().getTime()));
			}

			@Override
			public void afterRefresh()
			{
			}
		});

		// 配置加载更多的帮助类
		View footer = mLvProducts.getFooterView();
		// The footer's "more" helper asks for the next page. It is also the progress handler
		// passed to requestOTCProducts for every page after the first.
		mMoreHelper = new InfoMoreHelper(footer.findViewById(R.id.more_flipper));
		mMoreHelper.setOnMoreListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestMoreData();
			}
		});

		// Adds row binding only for trade_otchome2_listitem. For any layout, super.getView still
		// fills in the remaining fields from the map.
		mProductsWrapper = new Wrapper(mLvProducts.getAdapter())
		{
			@Override
			public View getView(int position, final Map<String, Object> map, int layoutId, View view)
			{
				if (layoutId == R.layout.trade_otchome2_listitem)
				{
					// Each map that onReceive adds to the list has a tradeType, so this unboxing
					// has a value for rows loaded by this page.
					final int tradeType = (Integer) map.get("tradeType");
					TextView tvMinBuyLvl = (TextView) view.findViewById(R.id.item_tv_minbuylbl);
					TextView btn = (TextView) view.findViewById(R.id.home_tv_entrust);

					// Rows are recycled, and the else branch below disables the button, so it must
					// be enabled again for every row.
					btn.setEnabled(true);

					// The label follows tradeType. 0 gives 申购起点, 1 or 2 gives 认购起点, 3 gives 赎回起点,
					// the buy codes give 买入起点 and the sell codes give 卖出起点. Any other code, such
					// as 12 produced by trade_mode "1", shows 交易起点 and disables the button.
					if (tradeType == TRADETYPE_OTHERS)
					{
						tvMinBuyLvl.setText("申购起点");
					}
					else if (tradeType == 2 || tradeType == 1)
					{
						tvMinBuyLvl.setText("认购起点");
					}
					else if (tradeType == 3)
					{
						tvMinBuyLvl.setText("赎回起点");
					}
					else if (tradeType == 4 || tradeType == 10 || tradeType == 8 || tradeType == 6)
					{
						tvMinBuyLvl.setText("买入起点");
					}
					else if (tradeType == 5 || tradeType == 11 || tradeType == 9 || tradeType == 7)
					{
						tvMinBuyLvl.setText("卖出起点");
					}
					else
					{
						tvMinBuyLvl.setText("交易起点");
						btn.setEnabled(false);
					}
					// The button text is looked up in the base class's FLAG_TRADENAMES by the same
					// tradeType.
					btn.setText(FLAG_TRADENAMES[tradeType]);
					btn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// Passes the entrust page the trade type, the product identity, the
							// subscription minimums and steps for both kinds, and the unit price.
							// Values the server left out arrive as "--", or "" for the price.
							Bundle bundle = new Bundle();
							bundle.putInt("key_entrusttype", tradeType);
							bundle.putString("key_productname", (String) map.get("productName"));
							bundle.putString("key_productcode", (String) map.get("productCode"));
							bundle.putString("key_minamount_sg", (String) map.get("minAmount_sg"));
							bundle.putString("key_step_sg", (String) map.get("step_sg"));
							bundle.putString("key_minamount_rg", (String) map.get("minAmount_rg"));
							bundle.putString("key_step_rg", (String) map.get("step_rg"));
							bundle.putString("key_productprice", (String) map.get("productPrice"));

							PageIntent intent = new PageIntent(OTCProductsPage.this, PageUri.parseFromXml(getContext(), R.xml.trade_otcentrust));
							intent.setArguments(bundle);
							startPage(intent);
						}
					});

					ImageView ivRiskLevel = (ImageView) view.findViewById(R.id.home_iv_risklevel);
					String riskLevel = (String) map.get("riskLevel");
					try
					{
						// Risk levels "1" to "5" map to icon indexes 0 to 4, so "3" shows
						// img_risklevel_3. A "--" placeholder or an out-of-range level clears
						// the icon, so a recycled view never shows the previous row's icon.
						int level = Integer.parseInt(riskLevel);
						ivRiskLevel.setImageResource(IMAGES_RISKLEVEL[level - 1]);
					}
					catch (Exception e)
					{
						ivRiskLevel.setImageDrawable(null);
					}
				}
				// Binding of the other mapped fields, such as name, profit and minBuy, is left to
				// the base Wrapper.
				return super.getView(position, map, layoutId, view);
			}
		};
	}

	/**
	 * Called at setup to make OTCTypesPage clear its filters, before any request uses this page's
	 * own filter fields.
	 */
	@Override
	protected void initData()
	{
		OTCTypesPage.clearFilters();
	}

	/**
	 * Loads only when the list is empty. Coming back from the entrust page keeps the rows already
	 * shown, and a changed filter does not reload here while rows are present.
	 */
	@Override
	protected void onPageResume()
	{
		super.onPageResume();

		if (mProductsWrapper.getDataCount() == 0)
		{
			requestData();
		}
	}

	/**
	 * When mNeedRequest is false, this call does nothing and re-arms the flag, so exactly one load
	 * is skipped. Otherwise it empties the list and fetches from position 0, with the empty-view
	 * helper showing progress.
	 */
	@Override
	public void requestData()
	{
		if (!mNeedRequest)
		{
			mNeedRequest = true;
		}
		else
		{
			mProductsWrapper.clearData();
			mProductsWrapper.notifyDataSetChanged();
			requestOTCProducts(0, mEmptyHelper);
		}
	}

	/**
	 * Only the status filter can come from the caller. If the key is absent, mStatusType stays -1
	 * and requests send operation_type "5".
	 */
	@Override
	protected void receiveData(Bundle bundle)
	{
		if (bundle != null)
		{
			if (bundle.containsKey(EXTRA_KEY_STATUSTYPE))
			{
				mStatusType = bundle.getInt(EXTRA_KEY_STATUSTYPE);
			}
		}
	}

	/**
	 * 查询可销售产品信息
	 * 
	 * @param position
	 *            请求位置，从0开始
	 * @param handler
	 *            请求的帮助类
	 */
	private void requestOTCProducts(final int position, final AbstractNetworkHelper handler)
	{
		// Sends request 4201. PackageProxyImpl takes the helper that shows progress and retry: the
		// empty-view helper for the first page, the more helper for later pages.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4201, new PackageProxyImpl(handler)
		{
			@Override
			public void onSend(TradeDataHelper helper)
			{
				// 产品代码 可选
				helper.set("product_no", "");
				// 风险级别 可选
				if (mRiskType == -1)
				{
					// -1 means no filter and is sent as an empty string. The same holds for
					// sort_type below.
					helper.set("risk_level", "");
				}
				else
				{
					helper.set("risk_level", mRiskType);
				}
				// 排序方式 可选
				if (mSortType == -1)
				{
					helper.set("sort_type", "");
				}
				else
				{
					helper.set("sort_type", mSortType);
				}
				// 按操作类型筛选产品状态
				if (mStatusType == -1)
				{
					// With no status chosen, the operation type "5" is sent as the default.
					helper.set("operation_type", "5");
				}
				else
				{
					helper.set("operation_type", mStatusType);
				}

				// onReceive reads the start position back to decide between replacing and
				// appending rows.
				helper.setStartPosition(position);
			}

			public void onReceive(TradeDataHelper helper)
			{
				// A non-zero response code or result code shows its message and returns, so the
				// rows already listed stay unchanged.
				super.onReceive(helper);

				// 提示错误
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0)
				{
					showTip(responseMsg);
					return;
				}

				// 提示错误
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0)
				{
					showTip(resultMsg);
					return;
				}

				// Each returned row becomes one map. A missing field mostly becomes "--", while
				// the money fields default to "0" so they can still be formatted.
				int count = helper.getRowCount();
				List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < count; ++i)
				{
					String productName = helper.get(i, "product_name", "--");
					String productCode = helper.get(i, "product_no", "--");

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("productName", productName);
					map.put("productCode", productCode);
					map.put("productPrice", helper.get(i, "each_denomination", ""));
					// 申购
					map.put("minAmount_sg", helper.get(i, "p_sg_min", "--"));// 最小金额
					map.put("step_sg", helper.get(i, "p_sg_unit", "--"));// 递增金额
					// 认购
					map.put("minAmount_rg", helper.get(i, "p_rg_min", "--"));
					map.put("step_rg", helper.get(i, "p_rg_unit", "--"));

					map.put("riskName", helper.get(i, "risk_level_name", "--"));
					map.put("riskLevel", helper.get(i, "risk_level", "--"));
					map.put("expireDate", helper.get(i, "expire_date", "--"));
					map.put("profit", TradeUtils.formatProfitRate(helper.get(i, "annual_rate", "--")));
					map.put("marketValue", TradeUtils.formatMoney(helper.get(i, "total_circulation", "0")));
					String value = helper.get(i, "each_denomination", "0");
					// For example, an each_denomination of "100" is passed through formatMoney and
					// shown with 元 appended. A missing value is formatted from "0".
					map.put("value", TradeUtils.formatMoney(value) + "元");

					// allow_trade_category decides which trade the row offers and which minimum is
					// shown as minBuy.
					String tradeFlag = helper.get(i, "allow_trade_category", "");
					map.put("expireDateLbl", "产品到期日期:");

					String minBuy = helper.get(i, "p_buy_min", "--");
					String minSell = helper.get(i, "p_sell_min", "--");
					String minRg = helper.get(i, "p_rg_min", "--");
					String minSg = helper.get(i, "p_sg_min", "--");
					String minSh = helper.get(i, "p_sh_min", "--");

					// Rows with no trade flag are left out of the list but are still counted in
					// count and so in mFetchedCount. If 20 rows arrive and 3 have no flag, 17 are
					// shown and the offset still grows by 20.
					if (tradeFlag.length() == 0)
					{
						// 忽略没有交易标志的产品
					}
					else
					{
						// The checks run in order: subscription (认购), then purchase (申购), then
						// redemption, then the buy or sell codes from getTradeTypeByFlag. Only the
						// first match applies.
						if (TradeUtils.IsRG(tradeFlag))
						{
							// 认购
							String tradeMode = helper.get(i, "trade_mode", "");
							// 如果是认购，按份额交易，那么显示认购最小份额
							// 如果认购按金额交易，那么显示认购最小金额
							if ("4".equals(tradeMode))
							{
								// 按份额
								map.put("expireDateLbl", "认购到期日期:");
								map.put("tradeType", 2);
								map.put("minBuy", TradeUtils.formatMoney(minRg) + "份");
							}
							else if ("5".equals(tradeMode))
							{
								// 按金额
								map.put("expireDateLbl", "认购到期日期:");
								map.put("tradeType", 1);
								map.put("minBuy", TradeUtils.formatMoney(minRg) + "元");
							}
							else if ("1".equals(tradeMode))
							{
								map.put("tradeType", 12);
								map.put("minBuy", "--");
							}
							else if ("2".equals(tradeMode))
							{
								map.put("tradeType", 13);
								map.put("minBuy", "--");
							}
							else if ("3".equals(tradeMode))
							{
								map.put("tradeType", 14);
								map.put("minBuy", "--");
							}
							else
							{
								map.put("tradeType", 15);
								map.put("minBuy", "--");
							}
						}
						else if (TradeUtils.IsSG(tradeFlag))
						{
							// 申购
							map.put("tradeType", 0);
							map.put("minBuy", TradeUtils.formatMoney(minSg) + "元");
						}
						else if (TradeUtils.IsRedeem(tradeFlag))
						{
							// 赎回
							map.put("tradeType", TradeUtils.getTradeTypeByFlag(tradeFlag));
							// Redemption keeps the local type returned for the flag and shows
							// p_sh_min in shares.
							map.put("minBuy", TradeUtils.formatMoney(minSh) + "份");
						}
						else
						{
							// 返回本地类型常量
							int tradeType = TradeUtils.getTradeTypeByFlag(tradeFlag);
							// Buy codes 4, 6, 8 and 10 show p_buy_min. Sell codes 5, 7, 9 and 11
							// show p_sell_min. Any other code becomes 15.
							if (tradeType == 4 || tradeType == 10 || tradeType == 8 || tradeType == 6)
							{
								// 买入
								map.put("tradeType", TradeUtils.getTradeTypeByFlag(tradeFlag));
								map.put("minBuy", TradeUtils.formatMoney(minBuy) + "元");
							}
							else if (tradeType == 5 || tradeType == 11 || tradeType == 9 || tradeType == 7)
							{
								// 卖出
								map.put("tradeType", TradeUtils.getTradeTypeByFlag(tradeFlag));
								map.put("minBuy", TradeUtils.formatMoney(minSell) + "元");
							}
							else
							{
								map.put("tradeType", 15);
								map.put("minBuy", "--");
							}
						}
						lstData.add(map);
					}
				}

				// A page starting at 0 replaces the list and resets the offset. Later pages append
				// their rows and add to the offset.
				if (helper.getStartPosition() == 0)
				{
					mFetchedCount = count;
					mProductsWrapper.updateData(lstData);
				}
				else
				{
					mFetchedCount += count;
					mProductsWrapper.appendData(lstData);
				}
				mProductsWrapper.notifyDataSetChanged();
				// The footer offers "more" only while the response says more rows remain.
				mMoreHelper.showMore(helper.hasMoreData());
			}

			@Override
			public void onRequestFinish()
			{
				super.onRequestFinish();

				// Ends the pull-to-refresh indicator when the request finishes.
				mLvProducts.onRefreshFinished();
			}

		});
	}

	/**
	 * Places an order with request 4101. entrustType indexes the base class's FLAG_ENTRUST, and a
	 * negative type sends nothing.
	 */
	private void requestEntrust(final String amount, final int entrustType, final String productCode, final String price)
	{
		if (entrustType >= 0)
		{
			TradeManager tradeManager = TradeManager.getInstance(getContext());
			tradeManager.sendData((short) 4101, new IPackageProxy()
			{
				@Override
				public void onSend(TradeDataHelper helper)
				{
					helper.set("entrust_type", FLAG_ENTRUST[entrustType]);
					helper.set("entrust_price", price);
					helper.set("entrust_amt", amount);
					helper.set("product_no", productCode);

					// 可选 存管银行代码 或证券帐号 与证券公司代码二者填一
					UserInfo userInfo = UserInfo.getInstance();
					// The first OTC securities account of user 1 is sent when one exists.
					// Otherwise sec_account is sent empty, which the request treats as optional.
					AbstractUserInfo user = userInfo.getUser(1);
					List<SecAccountInfo> lstSecAccount = user.getSecAccountsForOTC();
					if (lstSecAccount.size() > 0)
					{
						helper.set("sec_account", lstSecAccount.get(0).getAccount());
					}
					else
					{
						helper.set("sec_account", "");
					}
				}

				public void onReceive(TradeDataHelper helper)
				{
					// 提示错误
					int responseCode = helper.getResponseCode();
					String responseMsg = helper.getResponseMsg();
					if (responseCode != 0)
					{
						showTip(responseMsg);
						return;
					}

					// 提示错误
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0)
					{
						showTip(resultMsg);
						return;
					}

					// On success, the result message is shown in an alert whose dismissal does
					// nothing further.
					String msg = helper.getResultMsg();
					showAlert(msg, new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
						}

					});
				}

				@Override
				public void onRequestStart()
				{
					// This proxy shows and dismisses its own progress dialog around the order, and
					// a failed request only shows its message.
					showProgress();
				}

				@Override
				public void onRequestFinish()
				{
					dismissProgress();
				}

				@Override
				public void onRequestFail(final String msg)
				{
					showTip(msg);
				}

			});
		}
	}

	protected void requestMoreData()
	{
		// The next page starts at the count of rows received, dropped ones included: with 20 rows
		// received, the request starts at position 20.
		requestOTCProducts(mFetchedCount, mMoreHelper);
	}

	/**
	 * Only a result code of 1000 from the types dialog counts. Keys missing from the result keep
	 * the current values. If any of sort, risk or status differs, mNeedRequest becomes true; for
	 * example, sort 1 changing to 2 triggers a reload. If none differs, it becomes false and the
	 * next requestData skips once.
	 */
	@Override
	protected void onPageResult(int requestCode, int resultCode, Bundle data)
	{
		super.onPageResult(requestCode, resultCode, data);
		// 返回产品状态
		if (requestCode == REQUEST_CHOOSETYPE && resultCode == 1000 && data != null)
		{
			int sortType = mSortType;
			int riskType = mRiskType;
			int statusType = mStatusType;
			if (data.containsKey("key_sorttype"))
			{
				sortType = data.getInt("key_sorttype");
			}
			if (data.containsKey("key_risktype"))
			{
				riskType = data.getInt("key_risktype");
			}
			if (data.containsKey("key_statustype"))
			{
				statusType = data.getInt("key_statustype");
			}

			// 如果等级、状态、预期收益筛选条件有变，那么刷新数据；如果没有变化，就不刷新数据
			if (sortType != mSortType || riskType != mRiskType || statusType != mStatusType)
			{
				mNeedRequest = true;
			}
			else
			{
				mNeedRequest = false;
			}
			mSortType = sortType;
			mRiskType = riskType;
			mStatusType = statusType;
		}
	}

	/**
	 * Item 0 closes the page. Item 2 opens the filter page as a dialog, and its result returns
	 * through onPageResult.
	 */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		final int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
		else if (itemId == 2)
		{
			PageIntent intent = new PageIntent(this, PageUri.parseFromXml(getContext(), R.xml.trade_otctypes));
			intent.showAsDialog(true);
			startPageForResult(intent, REQUEST_CHOOSETYPE);
		}
	}

	/**
	 * The setters only store a filter value. It takes effect the next time a page is requested.
	 */
	public void setSortType(int sortType)
	{
		mSortType = sortType;
	}

	public void setStatusType(int statusType)
	{
		mStatusType = statusType;
	}

	public void setRiskType(int riskType)
	{
		mRiskType = riskType;
	}
}
