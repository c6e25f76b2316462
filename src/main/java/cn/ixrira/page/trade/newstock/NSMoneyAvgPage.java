/*
 * Splits the account's available cash evenly across today's new-stock subscriptions and submits
 * them as one order. Resuming the page fetches the new-stock list over HTTP. A non-empty list
 * triggers a quota query per market. When that query succeeds, a margin or a common cash-balance
 * query follows, chosen by business type, and its result drives updateMoney, which fills each list
 * row with price, code, market, account, quantity and amount. The submit button keeps only rows
 * with a positive quantity, confirms them in a dialog and sends them together. The wrapper's row
 * maps are the shared state: updateMoney writes them, and the row renderer, the submit handler and
 * the order request read them.
 */
package cn.ixrira.page.trade.newstock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockListJson;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.InteractDialog;
import cn.ixrira.page.helper.InfoEmptyHelper;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.CommonAdapter;
import com.gallenia.libs.tangram.adapter.Wrapper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 新股申购
 */
public class NSMoneyAvgPage extends TradeMultiImpl
{
	/** 上证申购最小数值 */
	public static final int S_STEP_SH = 1000;
	/** 深证申购最小数值 */
	public static final int S_STEP_SZ = 500;

	/**
	 * Subscription quotas taken from the "0" and "1" rows of the quota reply, truncated to whole
	 * numbers. They stay 0 until that reply arrives, and while a quota is 0, every quantity
	 * computed for that market is capped to 0.
	 */
	private long mHAMaxValue = 0;
	private long mSAMaxValue = 0;

	/** List新股列表 */
	private ListView mLvNewStocks = null;
	/** Wrapper */
	private Wrapper mNewStocksWrapper = null;
	/** 申购按钮 */
	private Button mBtnSubmit = null;

	/** InfoEmptyHelper帮助类 */
	private InfoEmptyHelper mEmptyHelper = null;

	/** 可用金额 */
	private double mMoneyBalance = 0;
	/** 每只股票均分金额 */
	private double mAvgMoneyBalance = 0;

	/**
	 * Two-decimal format used for the per-row amounts and for both figures in the hint text.
	 */
	private DecimalFormat mMoneyFormat = new DecimalFormat("0.00");

	/**
	 * Hint line showing the total subscription amount and the cash left after it; each updateMoney
	 * call rewrites it.
	 */
	private TextView mTvHint = null;

	@Override
	protected void initPage()
	{
		// InfoEmptyHelper
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		// Retrying from the empty or error state restarts the whole chain at the list request.
		mEmptyHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				requestData();
			}
		});

		// 新股ListView
		mLvNewStocks = (ListView) findViewById(R.id.nsmoneyavg_listview);
		mNewStocksWrapper = new Wrapper(mLvNewStocks.getAdapter())
		{
			@Override
			public View getView(int position, Map<String, Object> item,
					int layoutId, View convertView)
			{
				View convertView2 = super.getView(position, item, layoutId,
						convertView);

				// 数量
				TextView tvAmount = (TextView) convertView2
						.findViewById(R.id.item_tv_amount);
				// entrust_amt and entrust_balance are put into the row map by updateMoney. Before
				// that they are absent, and these text views are left as they are.
				String amount = (String) item.get("entrust_amt");
				if (amount != null)
				{
					tvAmount.setText(amount);
				}

				// 金额
				TextView tvMoney = (TextView) convertView2
						.findViewById(R.id.item_tv_money);
				String money = (String) item.get("entrust_balance");
				if (money != null)
				{
					tvMoney.setText(money);
				}

				return convertView2;
			}
		};

		// 申购按钮
		mBtnSubmit = (Button) findViewById(R.id.nsmoneyavg_btn_pledge);
		mBtnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Works on the wrapper's current rows, so the quantities are whatever the last
				// updateMoney computed.
				final List<Map<String, Object>> totalData = mNewStocksWrapper
						.getData();
				int totalSize = totalData.size();
				if (totalSize == 0)
				{
					showTip("没有可申购的新股!");
					return;
				}

				final List<Map<String, Object>> lstData = new ArrayList<>();
				for (int i = 0; i < totalSize; i++)
				{
					Map<String, Object> map = totalData.get(i);
					int amount = 0;
					String strAmount = (String) map.get("entrust_amt");
					try
					{
						// A missing or non-numeric quantity leaves amount at 0, so that row is
						// dropped just like a row sized to zero.
						amount = Integer.parseInt(strAmount);
					}
					catch (Exception e)
					{
					}

					if (amount > 0)
					{
						lstData.add(map);
					}
				}

				// Rows exist but every quantity is 0. For example, the even cash share may buy
				// less than one step of 1000 or 500 shares, or a market quota may still be 0.
				if (lstData.size() == 0)
				{
					showTip("您可申购的资金余额不足!");
					return;
				}

				final InteractDialog dlg = new InteractDialog(NSMoneyAvgPage.this);
				dlg.setTitle("委托提示");
				dlg.setCustomView(R.layout.trade_nsentrust_dlg);
				dlg.setOnCreateDialogListener(new InteractDialog.OnCreateDialogListener()
				{
					@Override
					public void onCreateDialog(View contentView)
					{
						ListView lv = (ListView) contentView
								.findViewById(R.id.dlg_lv);
						List<Integer> lstViews = new ArrayList<Integer>();
						lstViews.add(R.layout.trade_nsentrust_dlg_listitem);
						// The dialog lists the same map objects that will be submitted, shown with
						// the confirm-row layout.
						CommonAdapter adapter = new CommonAdapter(
								getContext(), lstData, lstViews);
						lv.setAdapter(adapter);
					}
				});

				dlg.setOnOkListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The dialog is dismissed first, then the filtered rows are sent; the
						// cancel listener below does nothing.
						dlg.dismiss();
						requestEntrust(lstData);
					}
				});
				dlg.setOnCancelListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

					}
				});
				dlg.show();
			}
		});

		mTvHint = (TextView) findViewById(R.id.nsmoneyavg_tv_hint);
	}

	@Override
	protected void initData()
	{
	}

	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		requestData();
	}

	@Override
	public void requestData()
	{
		requestNewStockList();
	}

	/** 请求新股列表(今日新股) */
	private void requestNewStockList()
	{
		requestNewStockList(UrlConstant.URL_NEWSTOCK_LIST_TODAY, mEmptyHelper);
	}

	/** 请求新股列表 */
	public void requestNewStockList(String url, AbstractNetworkHelper helper)
	{
		JsonModel model = new JsonModel(url);
		// Cache type 0 is set, and the reply is parsed as NewStockListJson, which onHttpResponse
		// checks for with instanceof.
		model.setCacheType(0);
		model.clazz = NewStockListJson.class.getName();

		requestJson(model, helper);
	}

	@Override
	protected void onHttpResponse(HttpModel model, Bundle data)
	{
		model.getSourceUrl();
		JsonData json = (JsonData) data.getParcelable("data");
		if (json instanceof NewStockListJson)
		{
			NewStockListJson infoListJson = (NewStockListJson) json;
			String dataJson = json.getJsonString();
			// An empty reply body leaves the current rows, the quotas and the hint untouched.
			if (dataJson == null || dataJson.length() == 0)
			{
				return;
			}

			JSONArray infoListArray = infoListJson.getNewStockListArray();
			if (infoListArray != null)
			{
				// Rows are replaced before the quota lookup. An empty array clears the list and
				// ends the chain here, so no balance is fetched and the hint keeps its old text.
				mNewStocksWrapper.updateData(infoListArray);
				int count = infoListArray.length();
				if (count > 0)
				{
					requestMaxBalance();
				}
			}
		}
	}

	/** 请求:获取申购额度 */
	private void requestMaxBalance()
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		IPackageProxy packageProxy = new IPackageProxy()
		{
			@Override
			public void onSend(TradeDataHelper sendHelper)
			{
				// An empty market code is sent; the reply loop below picks rows by their own
				// market_code.
				sendHelper.set("market_code", ""); // 0上A,1深A
			}

			@Override
			public void onRequestStart()
			{
				showProgress();
			}

			@Override
			public void onReceive(TradeDataHelper recvHelper)
			{
				super.onReceive(recvHelper);

				int packageCode = recvHelper.getResponseCode();
				String packageMsg = recvHelper.getResponseMsg();
				if (packageCode != 0)
				{
					showTip(packageMsg);
				}
				else
				{
					int entrustCode = recvHelper.getResultCode();
					String entrustMsg = recvHelper.getResultMsg();
					if (entrustCode == 0)
					{
						int count = recvHelper.getRowCount();
						for (int i = 0; i < count; i++)
						{
							// Rows with any other market code are ignored, and a parse failure
							// keeps the previous quota.
							String marketCode = recvHelper.get(i, "market_code", null);
							String strValue = recvHelper.get(i, "enable_balance", "0");
							if ("0".equals(marketCode)) // 上A
							{
								try
								{
									mHAMaxValue = Double.valueOf(strValue).longValue();
								}
								catch (Exception e)
								{
								}
							}
							else if ("1".equals(marketCode)) // 深A
							{
								try
								{
									mSAMaxValue = Double.valueOf(strValue).longValue();
								}
								catch (Exception e)
								{
								}
							}
						}

						if (mNewStocksWrapper != null)
						{
							mNewStocksWrapper.notifyDataSetChanged();
						}

						// The balance is requested only after the quotas are stored, so
						// updateMoney sees this reply's quotas. The code's comment marks business
						// type 9 as margin, which uses the margin query.
						if (getBizType() == 9) // 融资融券
						{
							requestMarginBalance();
						}
						else
						{
							requestCommonBalance();
						}
						return;
					}
					else
					{
						showTip(entrustMsg);
					}
				}
			}

			@Override
			public void onRequestFinish()
			{
				dismissProgress();
			}

			@Override
			public void onRequestFail(String errorInfo)
			{
				showTip(errorInfo);
			}
		};

		// Sent with the page's business type; the common balance query passes no type.
		tradeManager.sendData(getBizType(), (short) 3231,
				packageProxy);
	}

	/** 请求:普通账户可用余额 */
	private void requestCommonBalance()
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());

		IPackageProxy packageProxy = new IPackageProxy()
		{
			@Override
			public void onRequestStart()
			{
			}

			@Override
			public void onRequestFinish()
			{
			}

			@Override
			public void onSend(TradeDataHelper sendHelper)
			{
				sendHelper.set("currency", "0"); // 币种
			}

			@Override
			public void onReceive(TradeDataHelper recvHelper)
			{
				int packageCode = recvHelper.getResponseCode();
				String packageMsg = recvHelper.getResponseMsg();
				if (packageCode != 0)
				{
					showTip(packageMsg);
				}
				else
				{
					int entrustCode = recvHelper.getResultCode();
					String entrustMsg = recvHelper.getResultMsg();
					if (entrustCode != 0)
					{
						showTip(entrustMsg);
					}
					else
					{
						int count = recvHelper.getRowCount();
						if (count > 0)
						{
							try
							{
								// Only the first row's enable_balance is read. A parse failure
								// keeps the previous balance, yet updateMoney still runs.
								mMoneyBalance = Double.parseDouble(recvHelper
										.get(0, "enable_balance", "0"));
							}
							catch (Exception e)
							{
							}

							updateMoney();
						}
					}
				}
			}

			@Override
			public void onRequestFail(String errorInfo)
			{
				showTip(errorInfo);
			}
		};

		tradeManager.sendData((short) 3201, packageProxy);
	}

	/** 请求:融资融券可用余额 */
	private void requestMarginBalance()
	{
		final TradeManager tradeManager = TradeManager.getInstance(getContext());

		IPackageProxy packageProxy = new IPackageProxy()
		{
			@Override
			public void onRequestStart()
			{
			}

			@Override
			public void onRequestFinish()
			{
			}

			@Override
			public void onSend(TradeDataHelper sendHelper)
			{
				sendHelper.set("fund_account", "");
			}

			@Override
			public void onReceive(TradeDataHelper recvHelper)
			{
				int packageCode = recvHelper.getResponseCode();
				String packageMsg = recvHelper.getResponseMsg();
				if (packageCode != 0)
				{
					showTip(packageMsg);
				}
				else
				{
					int entrustCode = recvHelper.getResultCode();
					String entrustMsg = recvHelper.getResultMsg();
					if (entrustCode != 0)
					{
						showTip(entrustMsg);
					}
					else
					{
						int count = recvHelper.getRowCount();
						if (count > 0)
						{
							try
							{
								// Same single-row parse as the common balance; the fund_account
								// sent is empty.
								mMoneyBalance = Double.parseDouble(recvHelper
										.get(0, "enable_balance", "0"));
							}
							catch (Exception e)
							{
							}

							updateMoney();
						}
					}
				}
			}

			@Override
			public void onRequestFail(String errorInfo)
			{
				showTip(errorInfo);
			}
		};

		// Type 9 is passed as a literal, and this method is reached only when getBizType() is 9.
		tradeManager.sendData((byte) 9,
				(short) 3635, packageProxy);
	}

	/** 委托请求 */
	private void requestEntrust(final List<Map<String, Object>> mLstData)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());

		IPackageProxy packageProxy = new IPackageProxy()
		{
			@Override
			public void onSend(TradeDataHelper sendHelper)
			{
				// Each selected row becomes indexed request row i, so one send carries every
				// stock; seat_no is always sent empty.
				for (int i = 0; i < mLstData.size(); i++)
				{
					Map<String, Object> map = mLstData.get(i);
					String marketCode = (String) map.get("market_code");
					String secCode = (String) map.get("sec_code");
					String price = (String) map.get("entrust_price");
					String amount = (String) map.get("entrust_amt");
					String account = (String) map.get("sec_account");

					sendHelper.set(i, "market_code", marketCode); // 市场
					sendHelper.set(i, "sec_account", account); // 证券账户
					sendHelper.set(i, "sec_code", secCode); // 证券代码
					sendHelper.set(i, "entrust_price", price); // 委托价格
					sendHelper.set(i, "entrust_amt", amount); // 委托数量
					sendHelper.set(i, "seat_no", ""); // 席位号
				}
			}

			@Override
			public void onRequestStart()
			{
				showProgress();
			}

			@Override
			public void onReceive(TradeDataHelper recvHelper)
			{
				int packageCode = recvHelper.getResponseCode();
				String packageMsg = recvHelper.getResponseMsg();
				if (packageCode != 0)
				{
					showTip(packageMsg);
				}
				else
				{
					int entrustCode = recvHelper.getResultCode();
					String entrustMsg = recvHelper.getResultMsg();
					if (entrustCode != 0)
					{
						showTip(entrustMsg);
					}
					else
					{
						recvHelper.getRowCount();
						String msg = recvHelper.getResultMsg();
						// On success the reply's result message is shown, and resetData runs when
						// that alert is dismissed.
						showAlert(msg, new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								resetData();
							}
						});
					}
				}
			}

			@Override
			public void onRequestFinish()
			{
				dismissProgress();
			}

			@Override
			public void onRequestFail(String errorInfo)
			{
				showTip(errorInfo);
			}
		};

		tradeManager.sendData(getBizType(), (short) 3029, packageProxy);
	}

	/**
	 * Recomputes every row's order fields from the current balance, the quotas and the user's
	 * stock accounts, then refreshes the hint and the list.
	 */
	private void updateMoney()
	{
		int count = mNewStocksWrapper.getDataCount();
		// This method is reached only through the chain started by a non-empty list. For example,
		// a balance of 30000.00 with 3 rows gives 10000.00 per stock.
		mAvgMoneyBalance = mMoneyBalance / count;

		AbstractUserInfo userInfo = DataModule.getInstance().getUserInfo()
				.getUser(mLoginType);
		List<SecAccountInfo> lstAccounts = userInfo.getSecAccountsForStock();
		List<Map<String, Object>> lstData = mNewStocksWrapper.getData();

		double allMoney = 0;

		for (int i = 0; i < lstData.size(); i++)
		{
			Map<String, Object> map = lstData.get(i);
			String strPrice = (String) map.get("ISSUEPRICE"); // 发行价格
			String strShareLimitUp = (String) map.get("CAPPLYSHARE"); // 顶格

			int shareLimitUp = 0;
			try
			{
				shareLimitUp = Integer.parseInt(strShareLimitUp);
			}
			catch (Exception e)
			{
			}

			// The yuan suffix is stripped from ISSUEPRICE. A missing price becomes empty, which
			// later parses to 0 and yields quantity 0 and amount 0.00.
			strPrice = strPrice == null ? "" : strPrice.replaceAll("元", "");
			map.put("entrust_price", strPrice);// 委托价格

			map.put("sec_code", map.get("APPLYCODE"));// 证券代码

			String goodsType = (String) map.get("EXCHANGECODE");
			String marketCode = null;
			// EXCHANGECODE "101" maps to market code "0", which uses the "0" quota and the
			// 1000-share step. Any other value, including null, maps to "1", which uses the
			// 500-share step.
			if ("101".equals(goodsType))
			{
				marketCode = "0";
			}
			else
			{
				marketCode = "1";
			}
			map.put("market_code", marketCode);// 市场代码

			String account = "";
			// The first stock account whose market code matches wins; if none matches, sec_account
			// stays empty.
			for (int j = 0; j < lstAccounts.size(); j++)
			{
				SecAccountInfo secAccountInfo = lstAccounts.get(j);
				if (marketCode.equals(secAccountInfo.getMarketCode()))
				{
					account = secAccountInfo.getAccount();
					break;
				}
			}
			map.put("sec_account", account);// 证券账户

			float price = 0;
			try
			{
				price = Float.parseFloat(strPrice.replace("元", ""));
			}
			catch (Exception e)
			{
			}

			long amount = 0;
			// Quantity is the even cash share divided by price, truncated to a whole number. It is
			// then capped by CAPPLYSHARE, then by the market quota, then floored to the market
			// step. Example: 10000.00 at 12.50 gives 800. With CAPPLYSHARE 5000 and quota 20000 it
			// stays 800; a "101" row then floors to 0, while any other row floors to 500.
			if (price != 0)
			{
				// 委托数量
				amount = (long) (mAvgMoneyBalance / price / 100 * 100);

				// 如果超过顶格,单个等于顶格
				if (amount > shareLimitUp)
				{
					// A missing or unparsable CAPPLYSHARE leaves the limit at 0, so the row's
					// quantity becomes 0.
					amount = shareLimitUp;
				}

				// 如果超过申购额度,等于申购额度
				if ("101".equals(goodsType))
				{
					// The quota is applied before rounding, so a quota that is off a step boundary
					// is floored too. For example, 2500 becomes 2000 with the 1000 step.
					if (amount >= mHAMaxValue)
					{
						amount = mHAMaxValue;
					}
					if (amount % S_STEP_SH != 0)
					{
						amount = amount / S_STEP_SH * S_STEP_SH;
					}
				}
				else
				{
					if (amount >= mSAMaxValue)
					{
						amount = mSAMaxValue;
					}

					if (amount % S_STEP_SZ != 0)
					{
						amount = amount / S_STEP_SZ * S_STEP_SZ;
					}
				}
			}
			map.put("entrust_amt", String.valueOf(amount)); // 委托数量

			// 申购总资金
			double money = amount * price;
			allMoney += money;
			map.put("entrust_balance", mMoneyFormat.format(money)); // 申购总资金
		}

		// Remaining cash is the balance minus the sum of the row amounts. For example, 30000.00
		// minus 500 shares at 12.50 (6250.00) leaves 23750.00.
		String strHint = "您申购新股的总金额为<font color=red>"
				+ mMoneyFormat.format(allMoney) + "</font>元, "
				+ "剩余可用金额为<font color=red>"
				+ mMoneyFormat.format(mMoneyBalance - allMoney)
				+ "</font>元.";
		mTvHint.setText(Html.fromHtml(strHint));

		// Refreshes the list so getView shows the new entrust_amt and entrust_balance values.
		mNewStocksWrapper.notifyDataSetChanged();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		// Menu item 0 closes the page; other items are ignored.
		int itemId = menuitem.getItemId();
		if (itemId == 0)
		{
			finish();
		}
	}
}
