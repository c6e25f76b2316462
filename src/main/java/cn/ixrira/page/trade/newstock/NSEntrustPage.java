/*
 * Drives a new-share subscription form: the user enters a six-character code, a price and an
 * amount, and picks a shareholder account. Typing exactly six characters requests a quote, and
 * onUpdateQuote then fills in the name, default price, step sizes and market code, selects the
 * matching account and queries the subscription limit (function 3231). Price changes, focus on the
 * amount field and the retry control all query the maximum amount (function 3015). Submit
 * validates the inputs, asks for confirmation and then sends function 3029. initData uses the form
 * items found in initPage, so it must run after it.
 */
package cn.ixrira.page.trade.newstock;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeMultiImpl;
import cn.ixrira.page.trade.helper.BalanceHelper;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 新股申购页面逻辑
 */
public class NSEntrustPage extends TradeMultiImpl {
	
	// 界面控件
	private FormView     mFormView      = null;
	/**
	 * Form rows looked up in initPage, some by resource id and some by string key; each row
	 * exposes named child views and values such as "val".
	 */
	private FormItem     mAccountItem   = null;
	private FormItem     mCodeItem      = null;
	private FormItem     mPriceItem     = null;
	private FormItem     mAmountItem    = null;
	private FormItem     mMaxAmountItem = null;
	private BalanceHelper mBalanceHelper  = null;
	private FormItem     mMaxMoneyItem  = null;
	private FormItem     mBtnsItem      = null;
	private FormItem	 mHintItem      = null;
	private Button       mBtnClear      = null;
	private Button       mBtnSubmit     = null;	
	private EditText     mEdtCode       = null;
	private EditText 	 mEdtPrice      = null;
	private EditText 	 mEdtAmount     = null;
	// 数据
	private List<SecAccountInfo> mAccountInfos = null;      // 股东账户列表
	private KeyboardHelper mKeyboardHelper     = null;
	private TextView       mTvName             = null;      // 名称文本框
	/**
	 * Filled from the quote and cleared whenever the code is no longer six characters; the entrust
	 * request sends it as the market code.
	 */
	private String         mMarketCode         = "";        // 当前股票的市场代码
	/**
	 * Default step until a quote arrives; onUpdateQuote replaces it with the step of the quoted
	 * security, and the price buttons move by it.
	 */
	private double         mPriceStep          = 0.01f;     // 当前股票的价格最小变化单位
	private long           mAmountStep         = 100;       // 当前股票的数量最小变化单位
	/**
	 * Replaced by the quote's own format, so price buttons keep the precision of the quoted
	 * security.
	 */
	private DecimalFormat  mPriceFormat        = new DecimalFormat("0.00");

	public NSEntrustPage(){
		super();
	}	
	
	@Override
	protected void initPage() {
		mFormView      = (FormView)findViewById(R.id.nsentrust_form);

		/*
		 * hint
		 */
		mHintItem		= mFormView.getItem(R.id.nsentrust_item_hint);
		// The hint row shows a fixed string resource under the "val" key.
		mHintItem.setValue("val", getContext().getResources().getString(R.string.txt_hint_newstock));
		/*
		 * 股东账号输入框初始化
		 */
		mAccountItem   = mFormView.getItem("nsentrust_accountitem");
		
		/*
		 * 证券代码输入框初始化
		 */
		mCodeItem      = mFormView.getItem("nsentrust_codeitem");
		mTvName = (TextView)mCodeItem.getView("val_name");
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom keyboard opens instead.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			@Override
			public void afterTextChanged(Editable arg0) {
				// The typed code is stored in the inherited mGoodsCode before the length check.
				// Exactly six characters asks for a quote; any other length clears the dependent
				// fields. For example, deleting one digit of a six-digit code leaves five
				// characters and blanks the name, price and amount.
				mGoodsCode = mEdtCode.getText().toString();
				if(mGoodsCode.length()==6){
					requestQuote(mGoodsCode, "", true);
				}
				else{
					resetDataExceptCode();
				}
			}});		
				
		/*
		 * 申购价格输入框初始化
		 */
		mPriceItem     = mFormView.getItem("nsentrust_priceitem");
			
		// The minus button lowers the price by one step. It ignores an empty field, and it ignores
		// the click if the parsed text throws.
		ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
		ivSub.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if(price.length()>0){
					try{
						double dblPrice = Double.parseDouble(price);
						dblPrice -= mPriceStep;
						// The new price must still be at least one step. At 0.01 with a 0.01 step
						// the result 0.00 is below the step, so the click is ignored and no zero
						// price is shown.
						if(dblPrice>=mPriceStep){
							String newPrice = mPriceFormat.format(dblPrice);
							mEdtPrice.setText(newPrice);
							mEdtPrice.setSelection(newPrice.length());	
							
							// Each accepted price change re-queries the maximum amount for that
							// price.
							requestMaxCount(mGoodsCode, newPrice);
						}
					}
					catch(Exception e){
					}
				}
			}
		});		
		// Unlike minus, plus has no lower or upper bound check; an empty price field is left
		// unchanged.
		ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
		ivPlus.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				String price = mEdtPrice.getText().toString();
				if(price.length()>0){
					try{
						double dblPrice = Double.parseDouble(price);
						dblPrice += mPriceStep;
						String newPrice = mPriceFormat.format(dblPrice);
						mEdtPrice.setText(newPrice);
						mEdtPrice.setSelection(newPrice.length());

						requestMaxCount(mGoodsCode, newPrice);
					}
					catch(Exception e){						
					}
				}
			}
		});
		// The button handlers above read mEdtPrice only when clicked, so assigning it after they
		// are attached still works.
		mEdtPrice = (EditText) mPriceItem.getView("val");
		mEdtPrice.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		/*
		 * 申购数量输入框初始化
		 */
		mAmountItem    = mFormView.getItem("nsentrust_amountitem");
		
		// Minus lowers the amount by one lot step and keeps the result only if it stays above
		// zero. With 100 and a step of 100 the result is 0, so nothing changes.
		ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
		ivAmountSub.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if(amount.length()>0){
					try{
						long lAmount = Long.parseLong(amount);
						lAmount -= mAmountStep;
						if(lAmount>0){
							String newAmount = String.valueOf(lAmount);
							mEdtAmount.setText(newAmount);
							mEdtAmount.setSelection(newAmount.length());
						}						
					}
					catch(Exception e){						
					}
				}
			}
		});

		// Plus adds one step. An empty field starts at exactly one step, for example 100.
		ImageView ivAmountPlus = (ImageView) mAmountItem.getView(R.id.inputamount_iv_plus);
		ivAmountPlus.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				String amount = mEdtAmount.getText().toString();
				if(amount.length()>0){
					try{
						long lAmount = Long.parseLong(amount);
						lAmount += mAmountStep;
						String newAmount = String.valueOf(lAmount);
						mEdtAmount.setText(newAmount);
						mEdtAmount.setSelection(newAmount.length());
					}
					catch(Exception e){						
					}
				}
				else{
					String newAmount = String.valueOf(mAmountStep);
					mEdtAmount.setText(newAmount);
					mEdtAmount.setSelection(newAmount.length());
				}				
			}
		});
		
		mEdtAmount = (EditText)mAmountItem.getView("val");
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Gaining focus on the amount field refreshes the maximum amount, but only when the code
		// has six characters and the price parses to a positive number. Text that does not parse
		// leaves dblPrice at 0, so no request is sent.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				if(hasFocus){
					String stockCode = mEdtCode.getText().toString();
					String price     = mEdtPrice.getText().toString();
					if(stockCode.length()!=6 || price.length()==0){
						return;
					}
					
					double dblPrice  = 0;
					try{						
						dblPrice = Double.parseDouble(price);
					}
					catch(Exception e){						
					}
					if(dblPrice>0){
						requestMaxCount(stockCode, price);
					}
				}
			}});
		
		/*
		 * 可申购数量初始化
		 */
		mMaxAmountItem = mFormView.getItem("nsentrust_maxamountitem");
		
		// The maximum-amount row holds a view flipper managed by BalanceHelper, and both query
		// proxies are built with it. Its retry control repeats the same checks as the focus
		// handler.
		mBalanceHelper = new BalanceHelper(mMaxAmountItem.findViewById(R.id.balance_viewflipper));		
		mBalanceHelper.setOnRetryListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				String stockCode = mEdtCode.getText().toString();
				String price     = mEdtPrice.getText().toString();
				if(stockCode.length()!=6 || price.length()==0){
					return;
				}
				
				double dblPrice  = 0;
				try{						
					dblPrice = Double.parseDouble(price);
				}
				catch(Exception e){						
				}
				if(dblPrice>0){
					requestMaxCount(stockCode, price);
				}
			}});

		/*
		 * 申购额度初始化
		 */
		mMaxMoneyItem  = mFormView.getItem("nsentrust_maxmoneyitem");

		/*
		 * 初始化申购和清除按钮
		 */
		mBtnsItem      = mFormView.getItem(R.id.nsentrust_item_btns);
		mBtnClear      = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				resetData();
			}});
		mBtnSubmit     = (Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The submit handler checks the code, then the price, then the amount. The first
				// failing check shows its message and stops.
				String code  = mEdtCode.getText().toString();;
				String name  = (String)mCodeItem.getValue("val_name");
				
				// 申购代码检验
				String message = CheckInputUtils.checkCode("申购代码", code, 6);
				// The CheckInputUtils helpers return null when the input passes and an error
				// message otherwise.
				if(message!=null){
					showTip(message);
					return;
				}
				
				// 申购价格检验
				String price   = (String)mPriceItem.getValue("val");
				message = CheckInputUtils.checkPrice("申购价格", price);
				if(message!=null){
					showTip(message);
					return;
				}
				
				// 申购数量检验
				String amount  = (String)mAmountItem.getValue("val");
				message = CheckInputUtils.checkAmount("申购数量", amount);
				if(message!=null){
					showTip(message);
					return;
				}
				
				// 股东账号
				String tempAccount = "";
				// With no accounts the confirmation and the request carry an empty account.
				// Otherwise the account row's value is used as an index into mAccountInfos.
				if(mAccountInfos.size()>0){
					int accountIndex = (Integer)mAccountItem.getValue("val");
					SecAccountInfo accountInfo = mAccountInfos.get(accountIndex);
					tempAccount = accountInfo.getAccount();
				}
				// A final copy is needed so the OK listener below can capture the account.
				final String account = tempAccount;

				// 对话框提示
				ConfirmListDialog dlg = new ConfirmListDialog(NSEntrustPage.this);
				dlg.setTitle("委托提示");
				dlg.setMessage("是否确定提交以上新股申购委托？");
				dlg.addPair(new NameValuePair("申购代码", code));
				dlg.addPair(new NameValuePair("申购名称", name));
				dlg.addPair(new NameValuePair("申购价格", price));
				dlg.addPair(new NameValuePair("申购数量", amount));
				dlg.addPair(new NameValuePair("股东账号", account));
				// The entrust request is sent only when the user confirms; dismissing the dialog
				// sends nothing.
				dlg.setOnOkListener(new View.OnClickListener(){
					@Override
					public void onClick(View arg0) {
						requestEntrust(code, account, price, amount);
					}});
				dlg.show();
			}});
	}

	@Override
	protected void initData() {
		/*
		 * 初始化键盘
		 */
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		// Key previews are turned off for the custom keyboard.
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener(){
			@Override
			public void onShift() {
			}
			@Override
			public void onDone() {
			}
			@Override
			public void onChange() {
				// The change key toggles the keyboard bound to the current field between the
				// numeric and letter layouts.
				if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers){
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}
				else{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}					
			}});
		
		/*
		 * 初始化表单元素
		 */
		mAccountItem.render("{lbl:股东账号}");
		mCodeItem.render("{lbl:申购代码}");
		mPriceItem.render("{lbl:申购价格}");
		mAmountItem.render("{lbl:申购数量}");
		mMaxAmountItem.render("{lbl:可申购数量}");
		mMaxMoneyItem.render("{lbl:申购额度}");
		mBtnsItem.render("{btn_submit:申购}");
		
		/*
		 * 股东账号初始化
		 */
		AbstractUserInfo userInfo = DataModule.getInstance().getUserInfo().getUser(mLoginType);
		// The accounts for the current login type are handed to the account row, which then holds
		// a selection index as its "val".
		mAccountInfos = userInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);

		/*
		 * 证券代码
		 */
		if(mGoodsCode!=null && mGoodsCode.length()>0){
			// Setting a preset code fires the text watcher, which queries the quote when the code
			// has six characters; the keyboard then opens on the price field.
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
		}
		else{
			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		}
	}

	@Override
	protected void resetData() {
		// Clearing the code also fires the watcher, which clears the dependent fields and the
		// market code. The keyboard then returns to the code field.
		mEdtCode.setText("");
		mCodeItem.setValue("val_name", "");
		mPriceItem.setValue("val", "");
		mAmountItem.setValue("val", "");
		mMaxAmountItem.setValue("val", "");
		mMaxMoneyItem.setValue("val", "");

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/*
	 * 清空除证券代码外的输入和查询结果
	 */
	private void resetDataExceptCode() {
		// The account selection, steps and price format are kept; only the inputs and query
		// results are cleared.
		mEdtAmount.setText("");
		mEdtPrice.setText("");
		mTvName.setText("");
		mMarketCode = "";
		mMaxAmountItem.setValue("val", "");
		mMaxMoneyItem.setValue("val", "");
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		String goodsCode = quotePkg.getGoodsCode();
		mPriceFormat     = quotePkg.getPriceFormat();		
		// The steps and market code are taken from the quote before anything else uses them.
		mPriceStep       = quotePkg.getPriceStep();
		mAmountStep      = quotePkg.getAmountStep();
		mMarketCode      = quotePkg.getMarketCode();
		
		// 填写名称
		mTvName.setText(goodsName);

		// 默认报价
		String currPrice = quotePkg.getCurrPrice();		
		// The default price is the current price, or the last price when the current price parses
		// to zero. The last price is parsed first only as a check, so text that does not parse
		// leaves the field unchanged. For example, a current price of "0.00" with a last price of
		// "10.50" fills in 10.50.
		try {
			if(Double.parseDouble(currPrice)==0){
				String lastPrice = quotePkg.getLastPrice();
				Double.parseDouble(lastPrice);						
				mPriceItem.setValue("val", lastPrice);
			}
			else{
				mPriceItem.setValue("val", currPrice);
			}
		} catch (Exception e) {
		}
		
		// 按市场代码默认选中股东账号
		int accountIndex = 0;
		// The first account whose market code equals the quote's is selected. If none matches, the
		// index stays at 0.
		for(int i=0;i<mAccountInfos.size();i++){
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if(accountInfo.getMarketCode().equals(mMarketCode)){
				accountIndex = i;
				break;
			}
		}
		// The account is selected before requestMaxBalance runs, because that request reads the
		// selected account's market code.
		mAccountItem.setValue("val", accountIndex);

		// 重新显示键盘
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
		
		// 请求额度
		requestMaxBalance();
	}
	
	/*
	 * 提交委托请求
	 */
	private void requestEntrust(String code, String account, String price, String amount){

		// Function 3029 sends the market code from the quote, the confirmed account, code, price
		// and amount, and an empty seat number.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData(getBizType(), (short)3029, new IPackageProxy() {			
			@Override
			public void onSend(TradeDataHelper helper) {
				// 市场代码
				helper.set("market_code",   mMarketCode);
				
				// 股东账号
				helper.set("sec_account",   account);
				
				// 证券代码
				helper.set("sec_code",      code);
				
				// 委托价格
				helper.set("entrust_price", price);
				
				// 委托数量
				helper.set("entrust_amt",   amount);
				
				// 席位号
				helper.set("seat_no",       "");
			}			
			@Override
			public void onRequestStart() {
				// A progress indicator covers the request and is dismissed when it finishes,
				// whatever the outcome.
				showProgress();
			}			
			@Override
			public void onRequestFinish() {
				dismissProgress();
			}			
			@Override
			public void onRequestFail(String message) {
				showTip(message);
			}			
			@Override
			public void onReceive(TradeDataHelper helper) {
				// 响应判断
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Results are checked in two stages: a non-zero transport response code, then a
				// non-zero business result code. Either one shows its message and stops.
				if(responseCode!=0){
					showTip(responseMsg);
					return;
				}
				
				// 业务判断
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode!=0){
					showTip(resultMsg);
					return;
				}
				
				// 处理结果
				int rowCount = helper.getRowCount();
				// On success the result message is shown in an alert, and closing the alert resets
				// the whole form.
				String msg = helper.getResultMsg();

				// 显示提示框
				showAlert(msg, new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface arg0) {
						resetData();
					}});
				}});
	}

	/*
	 * 查询新股申购额度
	 */
	private void requestMaxBalance() {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Function 3231 queries the subscription limit. When accounts exist, the selected
		// account's market code overrides the quote's.
		tradeManager.sendData(getBizType(), (short) 3231, new PackageProxyImpl(mBalanceHelper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				String marketCode = mMarketCode;
				if(mAccountInfos.size()>0){
					int secAccountIndex = (Integer)mAccountItem.getValue("val");
					SecAccountInfo accountInfo = mAccountInfos.get(secAccountIndex);
					marketCode = accountInfo.getMarketCode();
				}
				helper.set("market_code", marketCode);				
			}
			@Override
			public void onReceive(TradeDataHelper helper) {
				// The parent proxy receives the response before the checks below run.
				super.onReceive(helper);
				
				// 判断异常
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if(responseCode!=0){
					showTip(responseMsg);
					return;
				}
				
				// 判断失败
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if(resultCode!=0){
					showTip(resultMsg);
					return;
				}
				
				// 填写额度
				int rowCount = helper.getRowCount();
				if(rowCount>0){
					// Only the first row is read, with "--" passed as the fallback for
					// enable_balance.
					String enableBalance = helper.get(0, "enable_balance", "--");
					mMaxMoneyItem.setValue("val", enableBalance);
				}				
			}});	
	}

	
	/*
	 * 查询股票最大可申购数量
	 */
	private void requestMaxCount(final String stockCode, final String price) {
		// Calls are dropped for a null code, a code that is not six characters, or an empty price,
		// so partial input never reaches the server.
		if( stockCode==null || stockCode.length()!=6 || price.length()==0){
			return;
		}
		
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Function 3015 queries the maximum amount for the given code and price, using entrust
		// type "1", an empty market order type, and the selected account and its market code.
		tradeManager.sendData(getBizType(), (short) 3015, new PackageProxyImpl(mBalanceHelper) {			
			@Override
			public void onSend(TradeDataHelper helper) {
				String account = "";
				String marketCode = mMarketCode;
				if (mAccountInfos.size() > 0) {
					int secAccountIndex = (Integer) mAccountItem.getValue("val");
					SecAccountInfo accountInfo = mAccountInfos.get(secAccountIndex);
					account = accountInfo.getAccount();
					marketCode = accountInfo.getMarketCode();
				}
				
				// 证券代码
				helper.set("sec_code",         stockCode);
				
				// 申报价格
				helper.set("entrust_price",    price);
				
				// 委托方式
				helper.set("entrust_type",     "1");
				
				// 市场代码
				helper.set("market_code",      marketCode);
				
				// 股东帐号
				helper.set("sec_account",      account);
				
				helper.set("market_order_type", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);

				// 判断异常
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}

				// 判断失败
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}

				// 填写数量
				int rowCount = helper.getRowCount();
				if (rowCount > 0) {
					// The first row's enable_amt fills the maximum-amount row, with "--" passed as
					// the fallback.
					String enableAmt = helper.get(0, "enable_amt", "--");
					mMaxAmountItem.setValue("val", enableAmt);
				}
			}
		});
	}
	
	/*
	 * BarMenu点击监听
	 */
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Bar menu item 0 closes the page; other items are ignored.
		if(itemId==0){
			finish();
		}
	}
}
