/*
 * Drives an LOF fund redemption form: typing a six-character fund code triggers a quote request,
 * and onUpdateQuote fills the fund name, picks the shareholder account for the quote's market,
 * then sends request 3021 for the redeemable share count. Submit validates the code and amount,
 * shows a confirmation list, and on OK sends request 3055; dismissing the success alert resets the
 * form. mMarketCode and the account item's selected index are shared by quote handling and both
 * requests. initPage must run before initData, because initData renders and fills the items that
 * initPage looks up.
 */
package cn.ixrira.page.trade.lof;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

/**
 * LOF赎回页面
 */
public class LOFRedeemPage extends TradeImpl {
	
	/**
	 * 表单配置视图
	 */
	private FormView mFormView = null;

	/**
	 * Form items are looked up by key from mFormView in initPage and stay null until then.
	 */
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mNameItem = null;
	private FormItem mShareItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBtnsItem = null;
	
	//股东账号列表
	private List<SecAccountInfo> mAccountInfos = null;
	
	//字段
	private TextView mTvShare = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	
	/**
	 * The text of this field drives the quote lookup through the TextWatcher added in initPage.
	 */
	private EditText mEdtCode = null;
	private EditText mEdtAmount = null;
	
	//键盘助手
	private KeyboardHelper mKeyboardHelper = null;
	
	//可用余额助手
	private BalanceHelper mBalanceHelper = null;
	
	//市场代码
	private String mMarketCode = "";
	
	//////////////////////////////////////////////////////////////////////
	//消息处理与通信
	//////////////////////////////////////////////////////////////////////
	
	@Override
	protected void initPage() {
		//获取主视图表单组件
		mFormView = (FormView)findViewById(R.id.lofredeem_form);
		
		//账号
		mAccountItem = mFormView.getItem("lofredeem_accountitem");
		
		//赎回份额
		mAmountItem = mFormView.getItem("lofredeem_amountitem");
		mEdtAmount = (EditText)mAmountItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the custom numeric keyboard from mKeyboardHelper appears.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}});
		
		//基金名称
		mNameItem = mFormView.getItem("lofredeem_nameitem");
		
		//基金代码
		mCodeItem = mFormView.getItem("lofredeem_codeitem");
		mEdtCode = (EditText)mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
			
			@Override
			public void afterTextChanged(Editable edit) {
				String code = mEdtCode.getText().toString();
				// Only exactly six characters start a quote lookup. Any other length, such as
				// deleting one digit to leave five, clears the name, the share count and
				// mMarketCode, so values from the previous fund do not remain.
				if(code.length() == 6){
					requestQuote(code, "", true);
				}else{
					resetDataExceptCode();
				}
			}
		});
		
		//份额
		mShareItem = mFormView.getItem(R.id.lofredeem_item_share);
		mBalanceHelper = new BalanceHelper(mShareItem.getView(R.id.balance_viewflipper));
		// Retry re-sends the share query only while the code field still holds six characters.
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String code = mEdtCode.getText().toString();
				if(code.length() == 6){
					requestMaxCount(code);
				}
			}
		});
		mTvShare = (TextView)mShareItem.getView("val");
		
		//按钮
		mBtnsItem = mFormView.getItem("lofredeem_btnsitem");
		
		//清空
		mBtnClear = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				resetData();
			}
		});
		
		//委托
		mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//基金代码
				final String code = (String)mCodeItem.getValue("val");
				final String name = (String)mNameItem.getValue("val");
				if(code.length() == 0){
					showTip("请输入基金代码!");
					return;
				}else if(code.length() != 6){
					showTip("基金代码输入不正确!");
					return;
				}
				
				//赎回份额
				final String amount = (String)mAmountItem.getValue("val");
				if(amount.length() == 0){
					showTip("请输入赎回份额!");
					return;
				}
				
				// Parsing the amount catches non-numeric input. For example, "abc" throws and
				// shows the format tip, while "0.00" parses to 0 and is rejected as zero.
				try{
					double amt = Double.parseDouble(amount);
					if(amt == 0){
						showTip("赎回份额不能为0!");
						return;
					}
				}catch(Exception e){
					showTip("赎回份额输入不正确!");
					return;
				}
				
				//股东账号
				SecAccountInfo secAccount = null;
				// With an empty account list, secAccount stays null, the dialog shows an empty
				// account, and requestRedeem falls back to mMarketCode.
				if(mAccountInfos.size() > 0){
					int index = (Integer)mAccountItem.getValue("val");
					secAccount = mAccountInfos.get(index);
				}
				
				// This final copy lets the OK listener capture the chosen account.
				final SecAccountInfo fAccount = secAccount;
				
				String strAccount = "";
				if(fAccount != null){
					strAccount = fAccount.getAccount();
				}
				
				//弹出确认对话框
				ConfirmListDialog dlg = new ConfirmListDialog(LOFRedeemPage.this);
				dlg.setTitle("系统提示");
				dlg.addPair(new NameValuePair("基金名称", name));
				dlg.addPair(new NameValuePair("基金代码", code));
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.addPair(new NameValuePair("赎回份额", amount));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						requestRedeem(code, amount, fAccount);
					}});
				dlg.show();
			}
		});
		
	}

	@Override
	protected void initData() {
		//键盘助手
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		// onChange switches the keyboard for the currently attached EditText between the numeric
		// and letter layouts.
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {}
			
			@Override
			public void onDone() {}
			
			@Override
			public void onChange() {
				if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers){
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}else{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		mAmountItem.render("{lbl:赎回份额}");
		mShareItem.render("{lbl:可赎份额}");
		mNameItem.render("{lbl:基金名称}");
		mCodeItem.render("{lbl:基金代码}");
		mAccountItem.render("{lbl:股东账号}");
		
		mBtnsItem.render("{btn_submit:赎回}");
		
		// The account list is loaded once here, and every later lookup indexes into it using the
		// account item's selected value.
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForStock();
		
		mAccountItem.setValue("val", mAccountInfos);
		
		// The page opens with the numeric keyboard on the fund code field.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData() {
		//基金代码
		mEdtCode.setText("");
		
		//赎回份额
		mAmountItem.setValue("val", "");
		
		// Clearing the code above already fires the TextWatcher with length 0, which calls
		// resetDataExceptCode. This explicit call repeats that reset.
		resetDataExceptCode();
		
		//键盘
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	/**
	 * This reset keeps the fund code and the amount but clears everything derived from the last
	 * quote.
	 */
	private void resetDataExceptCode() {
		//基金名称
		mNameItem.setValue("val", "");
		
		//份额
		mShareItem.setValue("val", "");
		
		//市场代码
		mMarketCode = "";
	}

	/**
	 * 当获取到最新行情事件
	 */
	@Override
	protected void onUpdateQuote(TradeQuotePackage quoteInfo, boolean isInit) {
		//证券名称
		mNameItem.setValue("val", quoteInfo.getGoodsName());
		
		//证券代码
		String stockCode = quoteInfo.getGoodsCode();
		
		//交易市场
		mMarketCode = quoteInfo.getMarketCode();
 
		//设置默认的股东账号
		int index = 0;
		// The loop picks the first account whose market equals the quote's market. If none
		// matches, index stays 0. For example, accounts [SH, SZ] and market SZ give index 1.
		for(int i=0; i<mAccountInfos.size(); i++){
			SecAccountInfo account = mAccountInfos.get(i);
			if(account.getMarketCode().equals(mMarketCode)){
				index = i;
				break;
			}
		}
		
		// The index must be set before requestMaxCount, because that request's onSend reads it
		// back from mAccountItem.
		mAccountItem.setValue("val", index);
		
		//查询可赎份额
		requestMaxCount(stockCode);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	//网络请求相关代码
	////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * 请求可赎份额
	 */
	private void requestMaxCount(final String stockCode){
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// mBalanceHelper is handed to the proxy, and onReceive calls super first so the helper's
		// own handling runs before the result is read.
		tradeManager.sendData((short) 3021, new PackageProxyImpl(mBalanceHelper){
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("sec_code", stockCode);
				helper.set("entrust_price", "");
				helper.set("entrust_type", "43");
				
				String account = "";
				String marketCode =mMarketCode;
 
				// The selected account's market code overrides mMarketCode. If the list is empty
				// or the index is negative, the quote's market and an empty account are sent.
				if(mAccountInfos.size() > 0){
					int index = (Integer)mAccountItem.getValue("val");
					if(index >= 0){
						account = mAccountInfos.get(index).getAccount();
						marketCode = mAccountInfos.get(index).getMarketCode();
					} 
				}
				
				helper.set("market_code", marketCode);
				helper.set("sec_account", account);
				helper.set("market_order_type", "");
			}
			
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				
				int respCode = helper.getResponseCode();
				String respMsg = helper.getResponseMsg();
				// Errors are checked in two levels, transport response first and business result
				// second. Either one shows its message and stops.
				if(respCode != 0){
					showTip(respMsg);
					return;
				}
				
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
				
				int rowCount = helper.getRowCount();
				// With zero rows the share text keeps its previous value. A row missing enable_amt
				// shows "--".
				if(rowCount > 0){
					//可赎份额
					String enable_amt = helper.get(0, "enable_amt", "--");
					
					// Once the share count is shown, the keyboard moves to the amount field for
					// the next input.
					mTvShare.setText(enable_amt);
					
					//弹出键盘
					mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				}
			}
		});
	}
	
	/**
	 * 请求赎回
	 */
	private void requestRedeem(final String code, final String amount, final SecAccountInfo account){
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// This is a bare IPackageProxy, so progress display and failure tips are handled here
		// through the start, finish and fail hooks.
		tradeManager.sendData((short) 3055, new IPackageProxy(){
			@Override
			public void onReceive(TradeDataHelper helper) {
				int respCode = helper.getResponseCode();
				String respMsg = helper.getResponseMsg();
				if(respCode != 0){
					showTip(respMsg);
					return;
				}
				
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode != 0){
					showTip(resultMsg);
					return;
				}
				
				helper.getRowCount();
				
				// The result message from a successful redeem is shown, and dismissing it clears
				// the whole form through resetData.
				String msg = helper.getResultMsg();
				showAlert(msg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) {
						resetData();
					}});
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// When no account was chosen, the market from the last quote and an empty account
				// string are sent.
				String marketCode = mMarketCode;
				String strAccount = "";
				if(account != null){
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				
				helper.set("market_code", marketCode);
				helper.set("sec_account", strAccount);	//股东代码
				helper.set("sec_code", code);			//证券代码
				helper.set("entrust_amt", amount);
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
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page, and other items are ignored.
		if(itemId == 0){
			finish();
		}
	}
}
