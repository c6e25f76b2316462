/*
 * Runs an ETF subscription order form: the user types a six-character fund code, the page fetches
 * the fund's name and lower limit (request 4801), then asks for a quote. A quote update stores the
 * market code and price, selects a matching shareholder account and queries the available amount
 * (request 4803) for the upper-limit row. Submitting validates code and amount, shows a
 * confirmation dialog and sends the order (request 4701), which may be resent with extra data
 * after an interactive server dialog. The form rows, the account list and mMarketCode are shared
 * by all these steps. initPage must run before initData, which renders the rows it looked up and
 * creates the keyboard helper the touch listeners use.
 */
package cn.ixrira.page.trade.etf;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.helper.BalanceHelper;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

/**
 * 
 * <p>Title: ETFEntrustPage</p>
 * <p>Description: ETF申赎委托页面</p>
 * 
 */
public class ETFEntrustPage extends TradeImpl {
	
	/** 表格视图 */
	private FormView mFormView = null;
	
	/** 股东账号 */
	private FormItem mAccountItem = null;
	
	/** 申购份额 */
	private FormItem mAmountItem = null;
	
	/** 基金代码 */
	private FormItem mCodeItem = null;
	
	/** 申赎上限 */
	private FormItem mLimitUpItem = null;
	
	/** 申赎下限 */
	private FormItem mLimitDownItem = null;
	
	/** 申购价格 */
	private FormItem mPriceItem = null;
	
	/** 清除/申购按钮 */
	private FormItem mBtnsItem = null;
	
	
	/** 账号列表 */
	private List<SecAccountInfo> mAccountInfos = null;
	
	/** 清除按钮 */
	private Button mBtnClear = null;
	
	/** 申购按钮 */
	private Button mBtnSubmit = null;
	
	/** 基金代码编辑框 */
	private EditText mEdtCode = null;
	
	/** 基金名称 */
	private TextView mTvName = null;
	
	/** 申购份额 */
	private EditText mEdtAmount = null;
	
	/** 持仓 */
	private TextView mTvPosition = null;
	
	/** 键盘 */
	private KeyboardHelper mKeyboardHelper = null;
	
	/** 市场代码 */
	private String mMarketCode = "";
	
	/**
	 * Drives the balance view flipper in the upper-limit row; requestMaxCount hands it to
	 * PackageProxyImpl, and its retry listener reruns that query.
	 */
	private BalanceHelper mBalanceHelper = null;
	
	/**
	 * 初始化页面
	 * 
	 */
	@Override
	protected void initPage() {
		//获取表格视图对象
		FormView formView=(FormView)findViewById(R.id.etfentrust_form);
		mFormView = formView;
		
		//申购上线
		FormItem lmtup = formView.getItem(R.id.etfentrust_item_limitup);
		mLimitUpItem = lmtup;
		
		mBalanceHelper = new BalanceHelper(mLimitUpItem.getView(R.id.balance_viewflipper));
		
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Retry only fires with a full six-character code, matching the length guard in
				// requestMaxCount.
				String stockCode=mEdtCode.getText().toString();
				if(stockCode.length()==6){
					requestMaxCount(stockCode);
				}
			}
		});
		//申购下线
		FormItem lmtdwon = formView.getItem(R.id.etfentrust_item_limitdown);
		mLimitDownItem = lmtdwon;
		
		//申购价格
		FormItem price = formView.getItem(R.id.etfentrust_item_price);
		mPriceItem = price;
		
		//股东账号
		FormItem position = formView.getItem(R.id.etfentrust_item_account);
		mAccountItem = position;
		
		
		//申购份额
		FormItem amount = formView.getItem(R.id.etfentrust_item_amount);
		mAmountItem = amount;
		mEdtAmount = (EditText) amount.getView("val");
		// Returning true consumes the touch so the EditText's default handling does not run and
		// only the custom keyboard appears; mKeyboardHelper is null until initData has run.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		
		//基金代码
		FormItem code = formView.getItem(R.id.etfentrust_item_code);
		mCodeItem = code;
		mTvName = (TextView) mCodeItem.getView("val_name");
        mTvPosition = (TextView) mCodeItem.getView("val_position");
        mTvPosition.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Fixed function number and flag are passed unchanged to the inherited
				// showPosition.
				showPosition(v, mEdtCode, (short) 3203, (byte) 1);
			}
		});
        
        mEdtCode = (EditText) mCodeItem.getView("val_code");
        mEdtCode.setOnTouchListener(new View.OnTouchListener() {
    		
    		@Override
    		public boolean onTouch(View v, MotionEvent event) {
    			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
    			return true;
    		}
    	});
		
		// Every edit lands here, including setText calls from resetData and from a mismatched
		// fund-info reply, so those also re-trigger a query or a reset.
		mEdtCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// do nothing
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				String code = mEdtCode.getText().toString();
				// Exactly six characters starts the fund-info query; any other length, including
				// empty, clears the derived rows but keeps the code and amount text.
				if (code.length() == 6) {
					requestETFInfo(code);
				}
				else {
					resetDataExceptCode();
				}
			}
		});
		
        
		//清除/申购按钮
		FormItem btns = formView.getItem(R.id.etfentrust_item_btns);
		mBtnsItem = btns;
		
		//清除按钮
		Button clear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear = clear;
		clear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetData();
			}
		});
		
		//申购按钮
		Button sub = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit = sub;
		sub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//检测基金代码
				String code = mEdtCode.getText().toString();
				String name = mTvName.getText().toString();
				// checkCode returns null when the code passes and a message otherwise, so the
				// first failing check stops the submit.
				String tip = CheckInputUtils.checkCode("基金代码", code, 6);
				if(tip != null){
					showTip(tip);
					return;
				}
				//检测申赎份额
				String amount = mEdtAmount.getText().toString();
				tip = CheckInputUtils.checkMoney("申购份额", amount);
				if(tip != null){
					showTip(tip);
					return;
				}
			
				final SecAccountInfo tmp;
				// The account row's "val" holds the selected index as an Integer; with no accounts
				// the order goes out with an empty account, and requestEntrust falls back to
				// mMarketCode.
				if (mAccountInfos.size() > 0) {
					Integer sel = (Integer)mAccountItem.getValue("val");
					tmp = mAccountInfos.get(sel.intValue());
				}else {
					tmp = null;
				}
				//无证券账号
				String strAccount = "";
				if(tmp != null){
					strAccount = tmp.getAccount();
				}
				//确认提交数据
				String price = (String)mPriceItem.getValue("val");
				ConfirmListDialog dlg = new ConfirmListDialog(ETFEntrustPage.this);
				dlg.setTitle("系统提示");
				dlg.addPair(new NameValuePair("基金名称",name));
				dlg.addPair(new NameValuePair("基金代码",code));
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.addPair(new NameValuePair("申购价格",price));
				dlg.addPair(new NameValuePair("申购份额",amount));
				dlg.setMessage("是否确定提交以上委托?");
				// Final copies are captured so the order sends exactly the values shown in the
				// dialog, even if the fields change before OK is pressed.
				final String fcode = code;
				final String famount = amount;
				final SecAccountInfo fAccount = tmp;
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestEntrust(fcode, famount, fAccount);
					}
				});
				dlg.show();
			}
		});
	}

	/**
	 * 初始化界面数据
	 * 
	 */
	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {
				//do nothing
			}
			@Override
			public void onDone() {
				//do nothing
			}
			@Override
			public void onChange() {
				// The change key toggles the current field between the numeric and letter layouts.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}
				else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		//申购份额
		mAmountItem.render("{lbl:申购份额}");
		// Rows are rendered with label templates; this relies on initPage having already looked
		// them up.
		mCodeItem.render("{lbl:基金代码}");
		//股东账号
		mAccountItem.render("{lbl:股东账号}");
		//操作按钮
		mBtnsItem.render("{btn_submit:申购}");
		//申购上限
		mLimitUpItem.render("{lbl:申购上限}");
		//申购下限
		mLimitDownItem.render("{lbl:申购下限}");
		
		//申购价格
		mPriceItem.render("{lbl:申购价格}");
		
		//获取账户对象
		AbstractUserInfo au = UserInfo.getInstance().getUser(1);
		// The list becomes the account row's choices, and later reads of "val" return the selected
		// position in this same list.
		mAccountInfos = au.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);
		//显示键盘
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	/**
	 * 重置数据
	 * 
	 */
	@Override
	protected void resetData() {
		// Clearing the code triggers the watcher, which already calls resetDataExceptCode; the
		// explicit call repeats it with the same result.
		mEdtCode.setText("");
		resetDataExceptCode();
		mEdtAmount.setText("");
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	/**
	 * Clears name, market code, both limits and price, but never the code or amount fields.
	 */
	private void resetDataExceptCode(){
		mTvName.setText("--");
		mMarketCode = "";
		mLimitDownItem.setValue("val", "--");
		mLimitUpItem.setValue("val", "--");
		mPriceItem.setValue("val", "--");
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// requestData has an empty body, so resuming the page sends no request.
		requestData();
	}

	/**
	 * 页面数据请求
	 * 
	 */
	@Override
	protected void requestData() {
		
	}
	
	private void requestEntrust(String fcode,String amount, final SecAccountInfo tmp) {
		// The first attempt sends an empty extend_data; only a server retry supplies a value.
		requestEntrust("", fcode, amount, tmp);
	}
	
	private void requestEntrust(final String extendData,final String fcode, final String amount, final SecAccountInfo tmp){
		TradeManager tm=TradeManager.getInstance(getContext());
		tm.sendData((short) 4701, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				// A selected account's market code overrides the one taken from the quote.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (tmp != null) {
					strAccount = tmp.getAccount();
					marketCode = tmp.getMarketCode();
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", strAccount);
				helper.set("fund_code", fcode);
				helper.set("entrust_amt", amount);
				helper.set("entrust_type", "82");
				helper.set("etf_cash_flag", "1");
				helper.set("extend_data", extendData);
			}
			@Override
			public void onReceive(final TradeDataHelper helper) {
				int respCode = helper.getResponseCode();
				String respMsg = helper.getResponseMsg();
				// A nonzero response code with extend data opens an interactive dialog, and
				// confirming resends the same order with the server's extend value; this can
				// repeat as long as replies keep carrying extend data.
				if (respCode != 0) {
					if (helper.hasExtendData()) {
						showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestEntrust(helper.getExtendUsable(), fcode, amount, tmp);
							}
						});
					} else {
						showTip(respMsg);
					}
					return;
				}
				int rspCode = helper.getResultCode();
				String rspMsg = helper.getResultMsg();
				// The response code is checked first and the result code second; a nonzero value
				// for either ends with a tip and no reset.
				if(rspCode != 0){
					showTip(rspMsg);
					return;
				}
				helper.getRowCount();
				rspMsg = helper.getResultMsg();
				// On success the result message is shown and the form is cleared once the alert is
				// dismissed.
				showAlert(rspMsg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetData();
					}
				});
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
			public void onRequestFail(String errMsg) {
				showTip(errMsg);
			}
		});
	}

	private void requestETFInfo(String fcode){
		final String fundCode = fcode;
		TradeManager tm=TradeManager.getInstance(getContext());
		tm.sendData((short) 4801, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_code", fundCode);
				// The cash flag is sent empty here, unlike the order request.
				helper.set("etf_cash_flag", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);

				int respCode = helper.getResponseCode();
				if (respCode != 0) {
					showTip(helper.getResponseMsg());
					return;
				}

				int cnt = helper.getResultCode();
				if (cnt != 0) {
					showTip(helper.getResultMsg());
					return;
				}
				
				cnt = helper.getRowCount();
				if (cnt > 0) {
					String code = helper.get(0, "fund_code", "");
					// The reply is applied only if it echoes the requested code; otherwise the
					// returned code is written into the field, and the watcher queries it again if
					// it has six characters.
					if (fundCode.equals(code)) {
						//获取基金名称
						String name = helper.get(0, "fund_name", "--");
						//申购下限
						String up = helper.get(0, "etf_min_unint", "--");
						//设置申购下限
						mLimitDownItem.setValue("val", up);
						//设置基金名称
						mTvName.setText(name);
						
						// Requests the quote for the confirmed code, then moves the keyboard to
						// the amount field.
						requestQuote(fundCode, true);
						
						mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
					}
					else {
						mEdtCode.setText(code);
					}
				}
				else {
					String code = mEdtCode.getText().toString();
					// The alert reads the current field text, which may differ from fundCode if
					// the user typed after sending.
					showAlert("没有查到" + code + "的基金信息!");
				}
			}
			
			@Override
			public void onRequestFinish() {
				super.onRequestFinish();
				// mRefreshView stays null until onPageBarMenuCreated assigns it, so both hooks
				// check it.
				if (mRefreshView != null) {
					mRefreshView.setDisplayedChild(0);
				}
			}

			@Override
			public void onRequestStart() {
				super.onRequestStart();
				if (mRefreshView != null) {
					// Child 1 is shown while loading; onRequestFinish switches back to child 0,
					// the clickable refresh child.
					mRefreshView.setDisplayedChild(1);
				}
			}
		});
	}

	private void requestMaxCount(final String stockCode) {
		//参数判别
		if (stockCode == null || stockCode.length() != 6) {
			return;
		}
		
		TradeManager tm = TradeManager.getInstance(getContext());
		tm.sendData((short) 4803, new PackageProxyImpl(mBalanceHelper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_code", stockCode);
				helper.set("entrust_type", "82");
				// 证券帐号
				String strShareNo = "";
				String marketCode = mMarketCode;
				//如果 存在股东帐号,获取选中的股东帐号
				if (mAccountInfos.size() > 0) {
					// A negative index means no selection, which leaves the account empty and
					// keeps mMarketCode.
					int strIndex = (Integer) mAccountItem.getValue("val");
					if (strIndex >= 0) {
						strShareNo = mAccountInfos.get(strIndex).getAccount();
						marketCode = mAccountInfos.get(strIndex).getMarketCode();
					}
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", strShareNo);
				helper.set("etf_cash_flag", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int respCode = helper.getResponseCode();
				String respMsg = helper.getResponseMsg();
				if (respCode != 0) {
					showTip(respMsg);
					return;
				}
				int rspCode = helper.getResultCode();
				String rspMsg = helper.getResultMsg();
				if (rspCode != 0) {
					showTip(rspMsg);
					return;
				}
				int cnt = helper.getRowCount();
				if (cnt > 0) {
					// Only the first row is used; with no rows the upper-limit row keeps its
					// previous value.
					String number = helper.get(0, "enable_amt", "--");
					mLimitUpItem.setValue("val", number);
				}
			}
		});
	}

	/**
	 * 行情更新回调
	 * @param tqp
	 * @param isInit
	 */
	@Override
	protected void onUpdateQuote(TradeQuotePackage tqp, boolean isInit) {
		//设置市场代码
		mMarketCode = tqp.getMarketCode();
		
		//设置现价
		mPriceItem.setValue("val", tqp.getCurrPrice());
		
		//查找匹配的证券账号，并设置
		int index = 0;
		// Picks the first account whose market code equals the quote's; with accounts [market X,
		// market Y] and a quote in Y, index becomes 1, and if none match it stays 0.
		for(int i=0; i<mAccountInfos.size(); i++){
			SecAccountInfo sai = mAccountInfos.get(i);
			if(sai.getMarketCode().equals(mMarketCode)){
				index = i;
				break;
			}
		}
		// The account must be selected before requestMaxCount, because that query reads the
		// selected index.
		mAccountItem.setValue("val", index);
		
		String code = tqp.getGoodsCode();
		if (code != null) {
			// Trimming removes padding so the six-character check in requestMaxCount can pass.
			code = code.trim();
			requestMaxCount(code);
		}
	}

	@Override
	protected void onPageBarMenuCreated(int mode, BarMenu menu) {
		// Menu item 2 is cast to a custom item whose view is the ViewSwitcher used as the refresh
		// indicator.
		BarMenuCustomItem item = (BarMenuCustomItem)menu.getItemById(2);
		item.setItemPosition("right");
		
		mRefreshView = (ViewSwitcher)item.getCustomView();
		// Tapping child 0 reloads the fund info for the current code, but only when it has six
		// characters.
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String code = mEdtCode.getText().toString();
				if (code != null && code.length() == 6) {
					requestETFInfo(code);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int mode, BarMenuItem item) {
		int id = item.getItemId();
		switch(id){
		// Item 0 closes the page; any other id is ignored.
		case 0:
			finish();
			break;
		}
	}
}
