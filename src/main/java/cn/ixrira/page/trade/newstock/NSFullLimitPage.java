/*
 * Shows today's new stock offerings and submits subscriptions for all of them in one order. On
 * each resume the page fetches the offering list as JSON and loads it into the list wrapper. If
 * the list is not empty, it queries the per-market subscribable quota, then available funds
 * through either the normal or the margin query. Each reply runs updateMoney, which writes the
 * derived price, market, account, amount and money into the same row maps the list displays. The
 * submit button later reads those maps back, confirms in a dialog and sends one entrust request
 * with a row per stock.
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

/**新股全额申购
 */
public class NSFullLimitPage extends TradeMultiImpl{

	/**
	 * 深圳新股申购数量必须是500的整数倍
	 */
	public static final int S_STEP_SZ = 500;
	/**
	 * 上海新股申购数量必须是1000的整数倍
	 */
	public static final int S_STEP_SH = 1000;
	/**
	 * Quota for rows with market code "0" (EXCHANGECODE "101"), taken from the 3231 reply. It
	 * keeps its last value across list reloads until a new reply arrives.
	 */
	private long mHAMaxValue = 0;
	/**
	 * Quota for rows with market code "1", meaning every exchange code other than "101", also
	 * taken from the 3231 reply.
	 */
	private long mSAMaxValue = 0;
	
	private ListView mLvNewStocks = null;//新股列表
	private Wrapper mNewStocksWrapper = null;
	private Button mBtnSubmit = null;//申购按钮
	
	//加载数据空辅助类
	private InfoEmptyHelper mEmptyHelper = null;
	
	/**
	 * Available funds from the 3201 or 3635 reply. The first updateMoney call runs after the quota
	 * reply and before the funds reply, so it still uses this field's previous value, 0 on first
	 * load.
	 */
	private double mMoneyBalance = 0;//资金
	private DecimalFormat mMoneyFormat = new DecimalFormat("0.00");
	
	private TextView mTvHint = null;

	@Override
	protected void initPage() {
		mEmptyHelper = new InfoEmptyHelper(findViewById(R.id.load_flipper));
		mEmptyHelper.setOnRetryListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mLvNewStocks = (ListView) findViewById(R.id.nsfulllimit_listview);
		// Overlays the amount and money columns with the values updateMoney stores in each row.
		// Before updateMoney has run, those keys are absent, so the base view's text is left
		// unchanged.
		mNewStocksWrapper = new Wrapper(mLvNewStocks.getAdapter()) {
			@Override
			public View getView(int position, Map<String, Object> map,
					int layoutId, View convertView) {
				View convView = super.getView(position, map, layoutId, convertView);
				TextView tvAmount = (TextView) convView.findViewById(R.id.item_tv_amount);
				String amount = (String) map.get("entrust_amt");
				if(amount!=null) tvAmount.setText(amount);
				
				TextView tvMoney = (TextView) convView.findViewById(R.id.item_tv_money);
				String money = (String) map.get("entrust_balance");
				if(money!=null) tvMoney.setText(money);
				return convView;
			}
		};
		mBtnSubmit = (Button) findViewById(R.id.nsfulllimit_btn_pledge);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only rows that updateMoney gave a positive entrust_amt are sent. A rounded-down
				// amount of 0 drops the stock from the order.
				List<Map<String, Object>> totalData = mNewStocksWrapper.getData();
				int totalSize = totalData.size();
				if(totalSize == 0){
					showTip("没有可申购的新股!");
					return;
				}
				
				final List<Map<String, Object>> lstData = new ArrayList<Map<String,Object>>();
				for (int i = 0; i < totalSize; i++) {
					Map<String, Object> map = totalData.get(i);
					String strAmount = (String) map.get("entrust_amt");
					int amount = 0;
					try{
						// A null or non-numeric amount throws here, and the catch leaves the
						// amount at 0, so the row is skipped.
						amount = Integer.parseInt(strAmount);
					}catch(Exception ex){}
					if(amount > 0){
						lstData.add(map);
					}
				}
				
				if(lstData.size()==0){
					showTip("您可申购的份额不足!");
					return;
				}

				// The dialog lists only the selected rows. OK dismisses it before sending, so the
				// progress shown by requestEntrust is not hidden behind the dialog.
				final InteractDialog dlg = new InteractDialog(NSFullLimitPage.this);
				dlg.setTitle("委托提示");
				dlg.setCustomView(R.layout.trade_nsentrust_dlg);
				dlg.setOnCreateDialogListener(new InteractDialog.OnCreateDialogListener() {
					
					@Override
					public void onCreateDialog(View contentView) {
						ListView lv = (ListView) contentView.findViewById(R.id.dlg_lv);
						List<Integer> lstViews = new ArrayList<Integer>();
						lstViews.add(R.layout.trade_nsentrust_dlg_listitem);
						CommonAdapter adapter = new CommonAdapter(NSFullLimitPage.this.getContext(), lstData, lstViews);
						lv.setAdapter(adapter);
					}
				});
				dlg.setOnOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dlg.dismiss();
						requestEntrust(lstData);
					}
				});
				dlg.setOnCancelListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				dlg.show();
			}
		});
		
		mTvHint = (TextView) findViewById(R.id.nsfulllimit_tv_hint);
	}

	@Override
	protected void initData() {
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Refetching on every resume restarts the whole chain: list, then quota, then funds, so
		// the hint and amounts follow the current account state.
		requestData();
	}
	
	@Override
	public void requestData() {
		requestNewStockList();
	}
	
	/**请求新股列表
	 */
	private void requestNewStockList(){
		requestNewStockList(UrlConstant.URL_NEWSTOCK_LIST_TODAY, mEmptyHelper);
	}
	
	/**请求新股列表
	 */
	public void requestNewStockList(String url, AbstractNetworkHelper helper){
		JsonModel model = new JsonModel(url);
		model.setCacheType(0);
		// Names the class the response is parsed into, which is the type onHttpResponse tests for.
		model.clazz = NewStockListJson.class.getName();
		requestJson(model, helper);
	}
	
	@Override
	protected void onHttpResponse(HttpModel model, android.os.Bundle bundle) {
		model.getSourceUrl();
		JsonData data = (JsonData) bundle.getParcelable("data");
		// Other response types, an empty JSON string, or a null array leave the current list
		// untouched.
		if(data instanceof NewStockListJson){
			NewStockListJson infoListJson  = (NewStockListJson) data;
			String dataJsonString = data.getJsonString();
			if (dataJsonString != null && dataJsonString.length() != 0) {
				JSONArray infoListArray = infoListJson.getNewStockListArray();
				if(infoListArray != null){
					mNewStocksWrapper.updateData(infoListArray);
					int len = infoListArray.length();
					// The quota query only makes sense when there is at least one stock to cap.
					if(len > 0){
						requestMaxBalance();
					}
				}
			}
		}
	}

	/**
	 * 获取最大可申购的份额
	 */
	private void requestMaxBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Function 3231 is sent with the page's business type and an empty market_code.
		tradeManager.sendData(getBizType(), (short) 3231, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", "");
			}

			@Override
			public void onRequestStart() {
				NSFullLimitPage.this.showProgress();
			}

			@Override
			public void onRequestFinish() {
				NSFullLimitPage.this.dismissProgress();
			}
			
			@Override
			public void onRequestFail(String msg) {
				NSFullLimitPage.this.showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					NSFullLimitPage.this.showTip(responseMsg);
					return;
				}

				final int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					NSFullLimitPage.this.showTip(resultMsg);
					return;
				}
				
				int rowCount = helper.getRowCount();

				// Each row updates one market's quota by its market code, and other codes are
				// ignored. The value is parsed as a double and truncated, so "12000.0" gives
				// 12000. An unparseable value keeps the old quota.
				for (int i = 0; i < rowCount; i++) {
					String marketCode = helper.get(i, "market_code", null);
					String enableBalance = helper.get(i, "enable_balance", "0");
					if("0".equals(marketCode)) {
						try{
							mHAMaxValue = Double.valueOf(enableBalance).longValue();
						}catch(Exception ex){}
					}
					else if("1".equals(marketCode)) {
						try{
							mSAMaxValue = Double.valueOf(enableBalance).longValue();
						}catch(Exception ex){}
					}
				}
				if(mNewStocksWrapper != null) mNewStocksWrapper.notifyDataSetChanged();
				updateMoney();
				
				// Business type 9 takes funds from the margin query, which is sent with type 9
				// explicitly. Any other type uses 3201, sent without a business type.
				if (NSFullLimitPage.this.getBizType() == 9) {// 融资融券
					requestMarginBalance();
				} else {
					requestCommonBalance();
				}
			}
		});
	}

	/**
	 * 两地可用资金
	 */
	private void requestCommonBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3201, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				// Asks for the balance in currency "0".
				helper.set("currency", "0");
			}

			@Override
			public void onRequestStart() {
			}

			@Override
			public void onRequestFinish() {
			}
			
			@Override
			public void onRequestFail(String msg) {
				NSFullLimitPage.this.showTip(msg);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					NSFullLimitPage.this.showTip(responseMsg);
					return;
				}

				final int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					NSFullLimitPage.this.showTip(resultMsg);
					return;
				}
				
				final int rowCount = helper.getRowCount();
				// Only the first row's enable_balance is used. If parsing fails, the previous
				// balance stays and the hint is still refreshed.
				if(rowCount > 0){
					try {
						mMoneyBalance = Double.parseDouble(helper.get(0, "enable_balance", "0"));
					} catch (Exception e) { }
					
					updateMoney();
				}
			}
		});
	}
	
	/**
	 * 融资融券　资金查询
	 */
	private void requestMarginBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3635, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				// Sends an empty fund_account.
				helper.set("fund_account", "");//资金账号
			}

			@Override
			public void onRequestStart() {
			}

			@Override
			public void onRequestFinish() {
			}
			
			@Override
			public void onRequestFail(String msg) {
				NSFullLimitPage.this.showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					NSFullLimitPage.this.showTip(responseMsg);
					return;
				}

				final int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					NSFullLimitPage.this.showTip(resultMsg);
					return;
				}
				
				final int rowCount = helper.getRowCount();
				if(rowCount > 0){
					try {
						// Same handling as the normal funds query: first row only, and the
						// previous value is kept on a parse failure.
						mMoneyBalance = Double.parseDouble(helper.get(0, "enable_balance", "0"));
					} catch (Exception e) { }
					
					updateMoney();
				}
			}
		});
		
	}
	
	/**委托(新股申购).
	 */
	private void requestEntrust(final List<Map<String, Object>> mLstData){
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData(getBizType(), (short) 3029, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				// Row i of the request mirrors selected stock i. Price, amount, code and account
				// come from the fields updateMoney put into the map, and seat_no is sent empty.
				for (int i = 0; i < mLstData.size(); i++) {
					Map<String, Object> map = mLstData.get(i);
					String marketCode = (String) map.get("market_code");
					String secCode = (String) map.get("sec_code");
					String price = (String) map.get("entrust_price");//委托价格
					String amount = (String) map.get("entrust_amt");//委托数量

					String account = (String) map.get("sec_account");
					helper.set(i, "market_code", marketCode);
					helper.set(i, "sec_account", account);
					helper.set(i, "sec_code", secCode);
					helper.set(i, "entrust_price", price);
					helper.set(i, "entrust_amt", amount);
					helper.set(i, "seat_no", "");
				}
			}

			@Override
			public void onRequestStart() {
				NSFullLimitPage.this.showProgress();
			}

			@Override
			public void onRequestFinish() {
				NSFullLimitPage.this.dismissProgress();
			}
			
			@Override
			public void onRequestFail(String msg) {
				NSFullLimitPage.this.showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					NSFullLimitPage.this.showTip(responseMsg);
					return;
				}

				final int resultCode = helper.getResultCode();
				final String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					NSFullLimitPage.this.showTip(resultMsg);
					return;
				}
				
				helper.getRowCount();
				String msg = helper.getResultMsg();
				// The server's result message is shown on success, and resetData runs only after
				// the user dismisses that alert.
				NSFullLimitPage.this.showAlert(msg, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						NSFullLimitPage.this.resetData();
					}
				});
			}
		});
	}
	
	/**
	 * Recomputes every row in place and the summary hint. It needs the user info for mLoginType
	 * and mTvHint to exist, so it can only run after initPage.
	 */
	private void updateMoney(){
		AbstractUserInfo userInfo = DataModule.getInstance().getUserInfo().getUser(mLoginType);
		List<SecAccountInfo> lstAccounts = userInfo.getSecAccountsForStock();
		
		List<Map<String, Object>> lstData = mNewStocksWrapper.getData();
		double allMoney = 0;
		for (int i = 0; i < lstData.size(); i++) {
			Map<String, Object> map = lstData.get(i);
			String rawPrice = (String) map.get("ISSUEPRICE");//发行价格
			String strShareLimitUp = (String) map.get("CAPPLYSHARE");//申购上限
			long amount = 0;
			// A missing or non-numeric subscription limit becomes 0, which yields amount 0 and
			// money 0 for that row.
			try{ amount = Integer.parseInt(strShareLimitUp); }catch(Exception ex){}
			
			// Strips the currency character from the issue price. A null price becomes "", which
			// later parses to price 0.
			String strPrice = rawPrice == null ? "" : rawPrice.replaceAll("元", "");
			map.put("entrust_price", strPrice);
			map.put("sec_code", map.get("APPLYCODE"));
			//地区代码：101-上海
			String goodsType = (String) map.get("EXCHANGECODE");
			String marketCode;
			// Only exchange code "101" maps to market "0". Any other code, including null, is
			// treated as market "1".
			if("101".equals(goodsType)){
				marketCode = "0";
			}else{
				marketCode = "1";
			}
			map.put("market_code", marketCode);
			
			String account = "";
			// Uses the first stock account whose market code matches. If there is none, the row is
			// sent with an empty account.
			for (int j = 0; j < lstAccounts.size(); j++) {
				SecAccountInfo secAccountInfo = lstAccounts.get(j);
				if(marketCode.equals(secAccountInfo.getMarketCode())){
					account = secAccountInfo.getAccount();
					break;
				}
			}
			map.put("sec_account", account);
			
			float price = 0;
			try{
				price = Float.parseFloat(strPrice.replace("元", ""));
			}catch(Exception ex){}
			// The amount is capped by the market quota, then rounded down to the lot step. For
			// example, in Shanghai with a limit of 25600 and a quota of 12345, the amount becomes
			// 12345 and then 12000. In Shenzhen with a limit of 7200 and a quota of 100000, it
			// stays 7200 and then becomes 7000.
			if("101".equals(goodsType)){//上海
				if(amount >= mHAMaxValue) amount = (mHAMaxValue);
				if((amount % S_STEP_SH) != 0){
					amount = (amount / S_STEP_SH) * S_STEP_SH;
				}
			}else{//深圳
				if(amount >= mSAMaxValue) amount = (mSAMaxValue);
				if((amount % S_STEP_SZ) != 0){
					amount = (amount / S_STEP_SZ) * S_STEP_SZ;
				}
			}
			map.put("entrust_amt", String.valueOf(amount));
			
			// The long amount times the float price is computed in float, then widened. For
			// example, 7000 × 10.5 gives 73500.00.
			double money = amount * price;
			allMoney += money;
			map.put("entrust_balance", mMoneyFormat.format(money));
		}
		
		String strHint = "您申购新股的总金额为<font color=red>" + mMoneyFormat.format(allMoney) + "</font>元, 您的可用资金为<font color=red>" + mMoneyFormat.format(mMoneyBalance) + "</font>元。";
		// The warning is appended only when the total of all rows would exceed the available funds
		// if every subscription won.
		if(allMoney > mMoneyBalance){
			strHint += "如果全部中签，您的可用资金不足，请注意预留足够资金。";
		}
		mTvHint.setText(Html.fromHtml(strHint));
		mNewStocksWrapper.notifyDataSetChanged();
	}

	@Override
	public void onPageBarMenuItemSelected(int barId,
			BarMenuItem menu) {
		int itemId = menu.getItemId();
		// Item 0 closes the page, and every other menu item is ignored.
		if (itemId == 0) {
			this.finish();
			return;
		}
	}
}
