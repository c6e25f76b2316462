/*
 * Lists the new stock offerings fetched from a JSON endpoint and lets the user tick rows, type
 * share amounts and submit them all as one batch order. The flow is: onPageResume calls
 * requestData, which calls requestNewStockList; onHttpResponse then builds one row per offering
 * through addOneLine and calls requestMaxBalance. That request fills the per-market caps, then
 * asks for the available cash and calls updateData to set each row's hint. mLstViews holds one
 * ViewHolder per row, in list order. It is read by submit, updateMoney and updateData, and each
 * holder's mMap is the record that is shown in the confirm dialog and sent with the order.
 */
package cn.ixrira.page.trade.newstock;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UrlConstant;
import cn.ixrira.data.json.NewStockListJson;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.InteractDialog;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.data.JsonData;
import com.gallenia.libs.network.model.HttpModel;
import com.gallenia.libs.network.model.JsonModel;
import com.gallenia.libs.tangram.adapter.CommonAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NSCombinePage extends TradeMultiImpl {

	//----------------------------------------------------
	public static final int S_STEP_SH = 1000;
	/**
	 * Lot sizes: rows whose exchange code is "101" must use multiples of S_STEP_SH, and all other
	 * rows multiples of S_STEP_SZ. Both the submit check and the hint rounding in updateData use
	 * these values.
	 */
	public static final int S_STEP_SZ = 500;
	//----------------------------------------------------
	private LinearLayout mContent = null;
	private Button mBtnSubmit = null;
	/**
	 * Set by requestMaxBalance from the market "0" row, with the fraction dropped. The value 0
	 * means no answer yet, and the text watcher then skips its over-limit alert.
	 */
	private long mHAMaxValue = 0;
	private long mSAMaxValue = 0;
	/**
	 * Two fixed decimals, so 1500 shares × 10.25 gives "15375.00"; used for each row's money text
	 * and for the totals hint.
	 */
	private DecimalFormat mMoneyFormat = new DecimalFormat("0.00");
	/**
	 * Rebuilt on every list response. Its order matches the child views in mContent because a row
	 * is added to both only after addOneLine succeeds.
	 */
	private List<ViewHolder> mLstViews = new ArrayList<ViewHolder>();
	private TextView mTvHint = null;
	private KeyboardHelper mKeyboardHelper = null;
	//可用资金
	private double mMoneyBalance = 0f;
	
	//----------------------------------------------------
	@Override
	protected void initPage() {
		mContent = (LinearLayout)findViewById(R.id.nscombine_ll_content);
		//提交
		mBtnSubmit = (Button)findViewById(R.id.nscombine_btn_submit);
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The list is empty before the first list response, or when the server returned no
				// offerings.
				if(mLstViews.size() == 0) {
					showTip("没有可申购的新股!");
					return;
				}
				//检查
				List<ViewHolder> lstCheckeds = new ArrayList<NSCombinePage.ViewHolder>();
				for(int i=0; i<mLstViews.size(); i++) {
					ViewHolder holder = mLstViews.get(i);
					// Unselected rows are skipped even if an amount was typed, so their entries
					// are neither checked nor sent.
					if(!holder.mIvFlag.isSelected()) {
						continue;
					}
					String strAmount = holder.mEdtAmount.getText().toString();
					// An empty amount on any selected row aborts the whole submit, not just that
					// row.
					if(strAmount.length() == 0) {
						showTip("请输入申购份额!");
						return;
					}
					long amount = 0;
					try {
						// A parse failure leaves amount at 0, so non-numeric text and "0" both get
						// the same tip below.
						amount = Long.parseLong(strAmount);
					} catch(Exception e) {}
					if(amount == 0) {
						showTip("申购份额输入有误，请重新输入!");
						return;
					}
					//沪A
					if("101".equals(holder.mGoodsType)) {
						// Example: 2500 shares on a "101" row gives 2500 % 1000 = 500 and is
						// rejected; on any other row 2500 % 500 = 0 and is accepted.
						if(amount%S_STEP_SH != 0) {
							showTip("申购份额应为"+S_STEP_SH+"或"+S_STEP_SH+"的整数倍!");
							return;
						}
					}
					//深A
					else {
						if(amount%S_STEP_SZ != 0) {
							showTip("申购份额应为"+S_STEP_SZ+"或"+S_STEP_SZ+"的整数倍!");
							return;
						}
					}
					//更新
					String strMoney = holder.mTvMoney.getText().toString();
		            // Writes into the row's shared map as each row passes. An earlier row keeps
		            // its new values even if a later row then fails validation and the submit
		            // returns.
		            holder.mMap.put("entrust_amt", strAmount);
		            holder.mMap.put("entrust_balance", strMoney);
		            lstCheckeds.add(holder);
				}
				if(lstCheckeds.size() == 0) {
					showTip("请选择您需要申购的新股!");
					return;
				}
		        // The list holds the holders' own maps rather than copies, so the dialog shows and
		        // requestEntrust sends exactly what was written above.
		        final List<Map<String, Object>> lstData = new ArrayList<Map<String, Object>>();
		        for(int i=0; i<lstCheckeds.size(); i++) {
		        	lstData.add(lstCheckeds.get(i).mMap);
		        }
		        //委托
		        final InteractDialog dlg = new InteractDialog(NSCombinePage.this);
				dlg.setTitle("委托提示");
				dlg.setCustomView(R.layout.trade_nsentrust_dlg);
				dlg.setOnCreateDialogListener(new InteractDialog.OnCreateDialogListener() {
					
					@Override
					public void onCreateDialog(View contentView) {
						ListView lv = (ListView)contentView.findViewById(R.id.dlg_lv);
						List<Integer> lstViews = new ArrayList<Integer>();
						lstViews.add(R.layout.trade_nsentrust_dlg_listitem);
						// The dialog lists one item per selected row, built from the same maps
						// that will be sent.
						CommonAdapter adapter = new CommonAdapter(getContext(), lstData, lstViews);
						lv.setAdapter(adapter);
					}
				});
				dlg.setOnOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The dialog is closed before the request starts, so the progress
						// indicator shown by onRequestStart is not hidden behind it.
						dlg.dismiss();
						requestEntrust(lstData);
					}
				});
				// The cancel handler does nothing, so nothing is sent and the rows keep their
				// selections and amounts.
				dlg.setOnCancelListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				dlg.show();
			}
		});
		//提示
		mTvHint = (TextView)findViewById(R.id.nscombine_tv_hint);
	}
	
	@Override
	protected void initData() {
		//初始化键盘
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		// Turns off the key preview popup.
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false); //不要弹出大图
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {
			}
			
			//不使用回车键
			@Override
			public void onDone() {
			}
			
			//切换键盘
			@Override
			public void onChange() {
				// Each press of the change key toggles between the number and letter layouts for
				// the same edit text.
				if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
	}
	
	//----------------------------------------------------
	@Override
	protected void onPageResume() {
		// Every resume re-fetches the list, which rebuilds all rows and discards any typed
		// amounts.
		super.onPageResume();
		//刷新数据
		requestData();
	}
	
	//----------------------------------------------------
	@Override
	public void requestData() {
		//申购列表
		requestNewStockList();
	}
	
	private void requestNewStockList() {
		requestNewStockList(UrlConstant.URL_NEWSTOCK_LIST_TODAY, null);
	}
	
	public void requestNewStockList(String url, AbstractNetworkHelper helper) {
		JsonModel model = new JsonModel(url);
		model.setCacheType(0);
		// Names the JsonData subclass to parse into; onHttpResponse only handles results of this
		// type.
		model.clazz = NewStockListJson.class.getName();
		requestJson(model, helper);
	}
	
	//----------------------------------------------------
	private void requestEntrust(final List<Map<String, Object>> mLstData) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Each map becomes row i of one multi-row request, so all selected offerings go out
		// together. seat_no is always sent empty.
		tradeManager.sendData(getBizType(), (short) 3029, new IPackageProxy() {
			
			//设置委托信息
			@Override
			public void onSend(TradeDataHelper helper) {
				for(int i=0; i<mLstData.size(); i++) {
					Map<String, Object> map = mLstData.get(i);
	                String marketCode = (String)map.get("market_code");
	                String secCode = (String)map.get("sec_code");
	                String price = (String)map.get("entrust_price");
	                String amount = (String)map.get("entrust_amt");
	                String account = (String)map.get("sec_account");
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
				showProgress();
			}
			
			@Override
			public void onRequestFinish() {
				dismissProgress();
			}
			
			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				// Success needs both the response code and the result code to be 0; either failure
				// shows its own message and stops.
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0) {
                    showTip(resultMsg);
                    return;
				}
				
				//成功
                helper.getRowCount();
                String msg = helper.getResultMsg();
                // The rows are reset only after the user closes the success alert.
                showAlert(msg, new DialogInterface.OnDismissListener() {
					
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetData();
					}
				});
			}
		});
	}

	//----------------------------------------------------
	@Override
	protected void onHttpResponse(HttpModel model, Bundle data) {
		// The URL is read but not used, so any NewStockListJson response is handled the same way.
		model.getSourceUrl();
		//新股申购列表
		JsonData tmpData = (JsonData)data.getParcelable("data");
		if(tmpData instanceof NewStockListJson) {
			NewStockListJson infoListJson = (NewStockListJson)tmpData;
			String dataJsonString = tmpData.getJsonString();
            // An empty body or a missing array returns before clearing, so the rows already shown
            // stay on screen.
            if (dataJsonString == null || dataJsonString.length() == 0) {
                return;
            }
			JSONArray infoListArray = infoListJson.getNewStockListArray();
			//处理数据
			if (infoListArray == null) {
				return;
			}
			//清空
			mContent.removeAllViews();
			mContent.removeAllViewsInLayout();
			mLstViews.clear();
			//显示新股列表
			for (int i=0; i<infoListArray.length(); i++) {
				// A row whose object lacks a required key throws. It is then left out of both
				// mContent and mLstViews, so they stay aligned.
				try {
					ViewHolder holder = new ViewHolder();
					View view = addOneLine(infoListArray.getJSONObject(i), holder);
					mContent.addView(view);
					mLstViews.add(holder);
				} catch(JSONException e) {
					e.printStackTrace();
				}
			}
			//沪深最大可申购额度
			if(infoListArray.length() > 0) {
				requestMaxBalance();
			}
		}
	}
	
	//沪深最大可申购金额
	private void requestMaxBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The request sends an empty market code, and the reply is read as one row per market.
		tradeManager.sendData(getBizType(), (short) 3231, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", "");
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
			public void onRequestFail(String msg) {
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				//成功
				int rowCount = helper.getRowCount();
				for(int i=0; i<rowCount; i++) {
					// Rows with a market code other than "0" or "1" are ignored.
					String marketCode = helper.get(i, "market_code", null);
					String enableBalance = helper.get(i, "enable_balance", "0");
					//沪
					if("0".equals(marketCode)) {
						try {
							// Example: "12345.6" becomes 12345. If parsing fails, the previous cap
							// is kept.
							mHAMaxValue = (long)Double.valueOf(enableBalance).doubleValue();
						}catch(Exception e) {}
					}
					//深
					else if("1".equals(marketCode)) {
						try {
							mSAMaxValue = (long)Double.valueOf(enableBalance).doubleValue();
						}catch(Exception e) {}
					}
				}
				//账户可用金额
				if (getBizType() == 9) {
					requestMarginBalance();
				} else {
					requestCommonBalance();
				}
				//更新数据
				updateData();
			}
		});
	}
	
	//普通账户可用资金
	private void requestCommonBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3201, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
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
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				//成功
				int rowCount = helper.getRowCount();
				if(rowCount > 0) {
					try {
						// Only the first row's enable_balance is used. A parse failure keeps the
						// old balance, but the totals hint is still refreshed.
						mMoneyBalance = Double.parseDouble(helper.get(0, "enable_balance", "0"));
					} catch(Exception e) {}
					updateMoney();
				}
			}
		});
	}
	
	//信用账户可用资金
	private void requestMarginBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Unlike requestCommonBalance, this call passes an explicit biz type of 9.
		tradeManager.sendData((byte) 9, (short) 3635, new IPackageProxy() {
						
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_account", "");
			}
	
			@Override
			public void onRequestStart() {
			}
			
			@Override
			public void onRequestFinish() {
			}
			
			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				//成功
				int rowCount = helper.getRowCount();
				if(rowCount > 0) {
					try {
						mMoneyBalance = Double.parseDouble(helper.get(0, "enable_balance", "0"));
					} catch(Exception e) {}
					updateMoney();
				}
			}
		});
	}
	
	//更新每个Item数据
	private void updateData() {
		// The hint is the smaller of the market cap and the row's CAPPLYSHARE, rounded down to a
		// whole lot. Example: a "101" row with cap 7300 and limit 10000 gives 7300, then 7000. If
		// CAPPLYSHARE does not parse, the limit is 0 and the hint shows 0.
		for(int i=0; i<mLstViews.size(); i++) {
			ViewHolder viewHolder = mLstViews.get(i);
			String strShareLimitUp = viewHolder.mShareLimitUp;
			int shareLimitUp = 0;
			try {
				shareLimitUp = Integer.parseInt(strShareLimitUp);
			} catch(Exception e) {}
			//沪
			if("101".equals(viewHolder.mGoodsType)) {
				long amount = mHAMaxValue;
				//最大值
				if(amount > shareLimitUp) {
					amount = shareLimitUp;
				}
				if(amount%S_STEP_SH != 0) {
					amount = (amount/S_STEP_SH) * S_STEP_SH;
				}
				viewHolder.mEdtAmount.setHint("上限"+amount+"股");
			}
			//深
			else {
				long amount = mSAMaxValue;
				//最大值
				if(amount > shareLimitUp) {
					amount = shareLimitUp;
				}
				if(amount%S_STEP_SZ != 0) {
					amount = (amount/S_STEP_SZ) * S_STEP_SZ;
				}
				viewHolder.mEdtAmount.setHint("上限"+amount+"股");
			}
		}
	}
	
	//更新金额
	private void updateMoney() {
		// Sums the money text of selected rows only. Text that does not parse counts as 0.
		double allMoney = 0f;
		for(int i=0; i<mLstViews.size(); i++) {
			ViewHolder holder = mLstViews.get(i);
			if(holder.mIvFlag.isSelected()) {
				String strMoney = holder.mTvMoney.getText().toString();
				double money = 0f;
				try {
					money = Double.parseDouble(strMoney);
				} catch(Exception e) {}
				allMoney += money;
			}
		}
		//显示提示
		if(allMoney > 0) {
			mTvHint.setVisibility(View.VISIBLE);
			String strHint = "您申购新股的总金额为<font color=red>"+mMoneyFormat.format(allMoney)+"</font>元, 您的可用资金为<font color=red>"+mMoneyFormat.format(mMoneyBalance)+"</font>元。";
			// Example: a total of 20000 against an available balance of 15000 appends the
			// shortfall warning.
			if(allMoney > mMoneyBalance) {
				strHint += "如果全部中签，您的可用资金不足，请注意预留足够资金。";
			}
			// Html.fromHtml is used so the font tags in the text render the amounts in red.
			mTvHint.setText(Html.fromHtml(strHint));
		}
		//隐藏提示
		else {
			mTvHint.setVisibility(View.GONE);
		}
	}

	//----------------------------------------------------
	@Override
	protected void onHttpStart(HttpModel model) {
		showProgress();
	}
	
	@Override
	protected void onHttpFinish(HttpModel model) {
		dismissProgress();
	}
	
	@Override
	protected void onHttpResponseError(HttpModel model, int errorCode,
			String msg) {
		showTip(msg);
	}
	
	//----------------------------------------------------
	class ViewHolder {
		ImageView mIvFlag = null;
		EditText mEdtAmount = null;
		TextView mTvMoney = null;
		String mGoodsType = null;
		String mShareLimitUp = null;
		/**
		 * Per-row record. It holds the display keys from the JSON plus market_code, sec_code,
		 * sec_account and entrust_price, and submit adds entrust_amt and entrust_balance to it.
		 */
		Map<String, Object> mMap = null;
	}
	
	
	/**
	 * Builds one row view and fills viewHolder as a side effect, which the caller then stores. A
	 * missing JSON key throws before the row is returned.
	 */
	public View addOneLine(JSONObject jsObj, final ViewHolder viewHolder) throws JSONException {
        final String goodsName = jsObj.getString("SECUABBR");
        final String goodsCode = jsObj.getString("TRADINGCODE");
        View view = View.inflate(getContext(), R.layout.trade_nscombine_listitem, null);
        // A tap only flips the row's selected state. The totals hint is not refreshed until the
        // next amount change or balance answer.
        view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				viewHolder.mIvFlag.setSelected(!viewHolder.mIvFlag.isSelected());
			}
		});
        viewHolder.mIvFlag = (ImageView)view.findViewById(R.id.item_iv_flag);
        //股票名称
        TextView tvGoodsName = (TextView)view.findViewById(R.id.item_tv_goodsname);
        tvGoodsName.setText(goodsName);
        //股票代码
        TextView tvGoodsCode = (TextView)view.findViewById(R.id.item_tv_goodscode);
        tvGoodsCode.setText(goodsCode);
        //股票价格
        TextView tvPrice = (TextView)view.findViewById(R.id.item_tv_price);
        String strPrice = jsObj.getString("ISSUEPRICE");
        tvPrice.setText(strPrice);
        //申购份额
        viewHolder.mEdtAmount = (EditText)view.findViewById(R.id.item_edt_amount);
        //申购金额
        viewHolder.mTvMoney = (TextView)view.findViewById(R.id.item_tv_money);
        //沪A,深A
        viewHolder.mGoodsType = jsObj.getString("EXCHANGECODE");
        //申请上限股数
        viewHolder.mShareLimitUp = jsObj.getString("CAPPLYSHARE");
        //初始化
        List<SecAccountInfo> lstAccounts = DataModule.getInstance().getUserInfo().getUser(mLoginType).getSecAccountsForStock();
        viewHolder.mMap = new HashMap<String, Object>();
        // Strips "元" so the price can be parsed, e.g. "10.25元" becomes "10.25". The display copy
        // under ISSUEPRICE keeps the original text.
        viewHolder.mMap.put("entrust_price", strPrice.replaceAll("元", ""));
        viewHolder.mMap.put("ISSUEPRICE", strPrice);
        viewHolder.mMap.put("SECUABBR", goodsName);
        viewHolder.mMap.put("TRADINGCODE", goodsCode);
        viewHolder.mMap.put("sec_code", jsObj.getString("APPLYCODE"));
        String goodsType = jsObj.getString("EXCHANGECODE");
        String marketCode = "";
        //沪A
        if ("101".equals(goodsType)) {
        	marketCode = "0";
        }
        //深A
        else {
        	marketCode = "1";
        }
        viewHolder.mMap.put("market_code", marketCode);
        String account = "";
        // Takes the first account whose market code matches. If none matches, sec_account stays as
        // an empty string.
        for (int j = 0; j < lstAccounts.size(); j++) {
            SecAccountInfo secAccountInfo = lstAccounts.get(j);
            if (marketCode.equals(secAccountInfo.getMarketCode())) {
                account = secAccountInfo.getAccount();
                break;
            }
        }
        viewHolder.mMap.put("sec_account", account);
        //申购份额变化时更新金额并检查限额
        TextWatcher textWatcher = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//更新计算
	            String strPrice = (String)viewHolder.mMap.get("entrust_price");
	            String strAmount = viewHolder.mEdtAmount.getText().toString();
	            float price = 0;
				try {
					price = Float.parseFloat(strPrice);
				} catch(Exception e) {}
	            long amount = 0;
				try {
					amount = Long.parseLong(strAmount);
				} catch(Exception e) {}
				viewHolder.mTvMoney.setText(mMoneyFormat.format(amount * price));
				//实时更新
				updateMoney();
				//限额
				//沪A
				if("101".equals(viewHolder.mGoodsType)) {
					//限额
					if(mHAMaxValue != 0 && amount > mHAMaxValue) {
						showAlert("申购份额大于最大可申购份额，委托可能不成功!");
					}
				}
				//深A
				else {
					//限额
					if(mSAMaxValue != 0 && amount > mSAMaxValue) {
						showAlert("申购份额大于最大可申购份额，委托可能不成功!");
					}
				}
			}
		};
		viewHolder.mEdtAmount.addTextChangedListener(textWatcher);
		//键盘
		viewHolder.mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and only the helper's number keyboard is shown.
				mKeyboardHelper.showKeyboard(viewHolder.mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
        return view;
    }
	
	//----------------------------------------------------
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		// Menu item 0 closes the page; other items are ignored.
		case 0:
			finish();
			break;
		}
	}
}
