/*
 * Drives a form for repaying securities from a credit account: the user enters a stock code, sees
 * the available and owed quantities, enters a repayment quantity and submits it after a
 * confirmation dialog. A six-character code requests a quote. onUpdateQuote then caches the market
 * code and price and selects the matching account. When the amount field has focus, it also
 * fetches the available quantity, and the end of that request starts the owed-quantity request.
 * Submission checks the code and amount, lists the values for the user, and sends the order only
 * on OK. A successful reply shows an alert whose dismissal clears the form.
 */
package cn.ixrira.page.trade.margin;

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
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class MTStockPayPage extends TradeImpl
{
	// 表单信息
	private FormView mFormView = null;
	// 表单項
	private FormItem mAccountItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mNeedPayItem = null;
	private FormItem mAmountItem = null;
	/**
	 * Hosts the clear and submit buttons wired in initPage.
	 */
	private FormItem mBtnsItem = null;
	// 键盘
	private KeyboardHelper mKeyboardHelper = null;
	// 数量
	private EditText mEdtAmount = null;
	// 股票代码
	private EditText mEdtCode = null;
	// 清空按钮
	private Button mBtnClear = null;
	// 提交按钮
	private Button mBtnSubmit = null;
	// 名称
	private TextView mTvName = null;
	// 需还数量
	private BalanceHelper mNeedPayHelper = null;
	// 账号信息
	private List<SecAccountInfo> mAccountInfos = null;
	// 余额
	private BalanceHelper mBalanceHelper = null;
	// 默认市场
	private String mMarketCode = "";
	// 当前股价
	private String mCurrPrice = "";

	/**
	 * Looks up each form item and binds its listeners. The touch listeners use mKeyboardHelper
	 * only when they fire, so they rely on initData having created it by then.
	 */
	@Override
	protected void initPage()
	{
		 mFormView = (FormView) findViewById(R.id.mtstockpay_form);
		 mAccountItem = mFormView.getItem(R.id.mtstockpay_item_account);
		 // 股票代码
		 mCodeItem = mFormView.getItem(R.id.mtstockpay_item_code);
		 TextView mTvPosition = (TextView) mCodeItem.getView("val_position");
		 mTvPosition.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 // Delegates to the base page's showPosition with the code field as its target.
				 showPosition(v, mEdtCode, (short) 3605, (byte) 9);
			 }
		 });
		 mTvName = (TextView) mCodeItem.getView("val_name");
		 mEdtCode = (EditText) mCodeItem.getView("val_code");
		 // Returning true consumes the touch, so the field's default touch handling does not run;
		 // the custom numeric stock keyboard is shown instead.
		 mEdtCode.setOnTouchListener(new View.OnTouchListener()
		 {
			 @Override
			 public boolean onTouch(View v, MotionEvent event)
			 {
				 mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				 return true;
			 }
		 });
		//股票代码
		 mEdtCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Only a code of exactly six characters requests a quote. Any other length clears
				// just the amount and the name. For example, deleting one digit from 123456 leaves
				// 12345, so resetDataWithoutCode runs.
				String code = mEdtCode.getText().toString();
				if(code.length() == 6){
					requestQuote(code, true);
				}else{
					resetDataWithoutCode();
				}
			}
		});
		// 可用
		 mBalanceItem = mFormView.getItem(R.id.mtstockpay_item_balance);
		 mBalanceHelper = new BalanceHelper(mBalanceItem.getView(R.id.balance_viewflipper));
		 // Retrying the available quantity does nothing unless the code has six characters.
		 // requestMaxCount also starts the owed-quantity request when it finishes.
		 mBalanceHelper.setOnRetryListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 String goodsCode = mEdtCode.getText().toString();
				 if(goodsCode.length() == 6){
					 requestMaxCount(goodsCode);
				 }
			 }
		 });
		 // 需还
		 mNeedPayItem = mFormView.getItem(R.id.mtstockpay_item_needpay);
		 mNeedPayHelper = new BalanceHelper(mNeedPayItem.getView(R.id.balance_viewflipper));
		 // Retrying the owed quantity refreshes only that value, not the available quantity.
		 mNeedPayHelper.setOnRetryListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 String goodsCode = mEdtCode.getText().toString();
				 if(goodsCode.length() == 6){
					 requestNeedPayCount(goodsCode);
				 }
			 }
		 });

		 // 还券数量
		 mAmountItem = mFormView.getItem(R.id.mtstockpay_item_amount);
		 mEdtAmount = (EditText) mAmountItem.getView("val");
		 mEdtAmount.setOnTouchListener(new View.OnTouchListener()
		 {
			 @Override
			 public boolean onTouch(View v, MotionEvent event)
			 {
				 mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				 return true;
			 }
		 });
		//还券数量焦点
		 mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus){
				// Gaining focus with a full six-character code starts the available-then-owed
				// quantity requests.
				if(hasFocus){
					String stockCode = mEdtCode.getText().toString();
					if(stockCode.length() == 6){
						requestMaxCount(stockCode);
					}
				}
			}

		});
		 mBtnsItem = mFormView.getItem(R.id.mtstockpay_item_btns);
		 mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		 mBtnClear.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 resetData();
			 }
		 });
		 mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		 mBtnSubmit.setOnClickListener(new View.OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 String name = mTvName.getText().toString();
				 String code = mEdtCode.getText().toString();

				 // The checks run in order, code first and then amount. The first one that fails
				 // shows its tip, and nothing is sent.
				 String errTip = CheckInputUtils.checkCode("证券代码", code, 6);
				 if (errTip != null)
				 {
					 showTip(errTip);
					 return;
				 }

				 String amount = mEdtAmount.getText().toString();

				 errTip = CheckInputUtils.checkAmount("还券数量", amount);
				 if (errTip != null)
				 {
					 showTip(errTip);
					 return;
				 }
				 // The owed quantity is read back from the form only to show it in the
				 // confirmation dialog.
				 String needPay = (String) mNeedPayItem.getValue("val");

				 ConfirmListDialog dlg = new ConfirmListDialog(MTStockPayPage.this);

				 SecAccountInfo account = null;
				 // With at least one credit account, the item's value is cast to the Integer index
				 // that onUpdateQuote stores and used to pick the account. With no accounts, the
				 // account stays null and an empty account string is listed.
				 if(mAccountInfos.size() > 0){
					 Object object = mAccountItem.getValue("val");
					int secAccountIndex = (Integer)object;
					account = mAccountInfos.get(secAccountIndex);
				 }
				 // Declared final so the OK listener can pass it to requestGoodsPay. code and
				 // amount are captured as effectively final locals for the same reason.
				 final SecAccountInfo fAccount = account;
				 String strAccount = "";
				 if(fAccount != null){
					 strAccount = fAccount.getAccount();
				 }
				 dlg.setTitle("委托提示");
				 dlg.addPair(new NameValuePair("证券名称", name));
				 dlg.addPair(new NameValuePair("证券代码", code));
				 dlg.addPair(new NameValuePair("需还数量", needPay));
				 dlg.addPair(new NameValuePair("还券数量", amount));
				 dlg.addPair(new NameValuePair("股东账号", strAccount));
				 dlg.setMessage("是否确定提交以上还券委托?");
				 dlg.setOnOkListener(new View.OnClickListener()
				 {
					 @Override
					 public void onClick(View v)
					 {
						 // The order is sent only from the dialog's OK button.
						 requestGoodsPay(fAccount,code,amount);
					 }
				 });
				 dlg.show();
			 }
		 });
	}

	/**
	 * Creates the keyboard helper, renders the field labels, loads the credit accounts into the
	 * account item and attaches the numeric keyboard to the code field.
	 */
	@Override
	protected void initData()
	{
		// 键盘设置
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		// 绑定事件
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener()
		{
			@Override
			public void onShift()
			{
			}

			@Override
			public void onDone()
			{

			}

			@Override
			public void onChange()
			{
				// The change key toggles between the numeric and letter stock layouts on whichever
				// field the keyboard is attached to.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers)
				{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
							R.xml.keyboard_stock_letters);
				}
				else
				{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
							R.xml.keyboard_stock_numbers);
				}
			}
		});
		// 股东账号
		mAccountItem.render("{lbl:股东账号}");
		// 证券代码
		mCodeItem.render("{lbl:证券代码}");
		// 可用
		mBalanceItem.render("{lbl:可用数量}");
		// 需还
		mNeedPayItem.render("{lbl:需还数量}");
		// 偿还数量
		mAmountItem.render("{lbl:还券数量}");
		// 按钮
		mBtnsItem.render("{btn_clear:清空,btn_submit:确定}");

		// 账户信息
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);

		// The credit accounts of the user returned for 2 become the picker's options and the list
		// that the stored index points into.
		mAccountInfos = userInfo.getSecAccountsForCredit();
		mAccountItem.setValue("val", mAccountInfos);

		// Only an incoming code of exactly six characters is pre-filled. Setting the text fires
		// the code watcher, which requests the quote.
		if(mGoodsCode != null && mGoodsCode.length() == 6){
			mEdtCode.setText(mGoodsCode);
		}

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);

	}

	@Override
	protected void resetData()
	{
		// Clears the code, name, both quantities and the amount, then moves the numeric keyboard
		// back to the code field so the next entry starts there.
		mCodeItem.setValue("val_code", "");
		mCodeItem.setValue("val_name", "");
		mBalanceItem.setValue("val", "");
		mNeedPayItem.setValue("val", "");
		mAmountItem.setValue("val", "");

        mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);

	}

	protected void resetDataWithoutCode()
	{
		// Clears only the amount and the name; the available and owed quantities keep their
		// previous values.
		mEdtAmount.setText("");
		mTvName.setText("");
	}

	// 请求需还数量
	private void requestNeedPayCount(final String stockCode)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());

		// Sends the code with the market code from the latest quote. The proxy is built with
		// mNeedPayHelper, whose retry listener calls this method again.
		tradeManager.sendData((byte) 9, (short) 3637, new PackageProxyImpl(mNeedPayHelper)
		{
			@Override
			public void onSend(TradeDataHelper dataHelper)
			{
				dataHelper.set("sec_code", stockCode);
				dataHelper.set("market_code", mMarketCode);
			}

			@Override
			public void onReceive(TradeDataHelper dataHelper)
			{
				// The base handling runs before either early return. A non-zero response code, and
				// then a non-zero result code, each shows its message and stops. Otherwise the
				// first row's repaying_amt fills the field, with "--" as the fallback.
				super.onReceive(dataHelper);
				int errId = dataHelper.getResponseCode();
				String errMsg = dataHelper.getResponseMsg();
				if (errId != 0)
				{
					showTip(errMsg);
					return;
				}

				int nErrId = dataHelper.getResultCode();
				String nErrMsg = dataHelper.getResultMsg();
				if (nErrId != 0)
				{
					showTip(nErrMsg);
					return;
				}

				int nCount = dataHelper.getRowCount();
				// An empty result leaves the previous owed value on screen.
				if (nCount > 0)
				{
					String enableAmt = dataHelper.get(0, "repaying_amt", "--");
					mNeedPayItem.setValue("val", enableAmt);
				}
			}

		});
	}
	//可用
	 private void requestMaxCount(final String stockCode)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((byte) 9, (short) 3515, new PackageProxyImpl(mBalanceHelper)
		{
			@Override
			public void onSend(TradeDataHelper dataHelper)
			{

				// Starts from the quote's market code and a blank account. When accounts exist,
				// the selected account supplies both values, so its market code replaces the
				// quote's. For example, if onUpdateQuote stored index 1, account 1's number and
				// market code are sent.
				String marketCode = mMarketCode;
				String strAccount = "";
				if(mAccountInfos.size() > 0){
					int secAccountIndex = (Integer)mAccountItem.getValue("val");
					SecAccountInfo fAccount = mAccountInfos.get(secAccountIndex);
					strAccount = fAccount.getAccount();
					marketCode = fAccount.getMarketCode();
				}
				dataHelper.set("sec_code", stockCode);
				// mCurrPrice is the value the most recent onUpdateQuote stored, or empty before
				// any quote.
				dataHelper.set("entrust_price", mCurrPrice);
				dataHelper.set("entrust_type", "71");
				dataHelper.set("market_code", marketCode);
				dataHelper.set("sec_account", strAccount);
				dataHelper.set("market_order_type", "");
			}

			@Override
			public void onReceive(TradeDataHelper dataHelper)
			{
				super.onReceive(dataHelper);
				int errId = dataHelper.getResponseCode();
				String errMsg = dataHelper.getResponseMsg();
				if (errId != 0)
				{
					showTip(errMsg);
					return;
				}

				int nErrId = dataHelper.getResultCode();
				String nErrMsg = dataHelper.getResultMsg();
				if (nErrId != 0)
				{
					showTip(nErrMsg);
					return;
				}

				int nCount = dataHelper.getRowCount();
				if (nCount > 0)
				{
					String enableAmt = dataHelper.get(0, "enable_amt", "--");
					mBalanceItem.setValue("val", enableAmt);
				}
			}

			// Chaining here makes the owed-quantity request start only after this one ends. It
			// reads the code field's current text rather than stockCode.
			@Override
			public void onRequestFinish()
			{
				super.onRequestFinish();

				String code = mEdtCode.getText().toString();
				requestNeedPayCount(code);

			}
		});
	}


	// 偿还提交
	private void requestGoodsPay(final SecAccountInfo account, final String secCode, final String amount)
	{
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Sends the confirmed account, code and amount with entrust type 71 and repay mode 0.
		// Unlike the quantity requests, it implements IPackageProxy directly: it shows progress
		// between start and finish and shows a tip on failure.
		tradeManager.sendData((byte) 9, (short) 3505, new IPackageProxy()
		{
			@Override
			public void onSend(TradeDataHelper dataHelper)
			{
				// Without an account, the quote's market code and an empty account string are
				// sent.
				String marketCode = mMarketCode;
				String strAccount = "";
				if(account != null){
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				dataHelper.set("market_code", marketCode);
				dataHelper.set("entrust_type", "71");
				dataHelper.set("sec_account", strAccount);
				dataHelper.set("sec_code", secCode);
				dataHelper.set("entrust_amt", amount);
				dataHelper.set("serial_no", "");
				dataHelper.set("s_repay_mode", "0");
			}

			@Override
			public void onRequestStart()
			{
				// 显示进度
				showProgress();
			}

			@Override
			public void onRequestFinish()
			{
				// 关闭进度
				dismissProgress();
			}

			@Override
			public void onRequestFail(String errMsg)
			{
				showTip(errMsg);
			}

			@Override
			public void onReceive(TradeDataHelper dataHelper)
			{
				// Uses the same two-stage code check as the quantity requests. On success, the
				// result message is shown in an alert, and dismissing the alert clears the whole
				// form through resetData.
				int errId = dataHelper.getResponseCode();
				String errMsg = dataHelper.getResponseMsg();
				if (errId != 0)
				{
					showTip(errMsg);
					return;
				}

				int nErrId = dataHelper.getResultCode();
				String nErrMsg = dataHelper.getResultMsg();
				if (nErrId != 0)
				{
					showTip(nErrMsg);
					return;
				}

				int nCount = dataHelper.getRowCount();
				String msg = dataHelper.getResultMsg();
				showAlert(msg, new DialogInterface.OnDismissListener()
				{
					@Override
					public void onDismiss(DialogInterface dialog)
					{
						resetData();
					}
				});
				if (nCount > 0)
				{
					String entrustNo = dataHelper.get(0, "entrust_no", "");
				}
			}
		});
	}




	/**
	 * 行情更新事件
	 *
	 */
	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePackage, boolean bFirst)
	{
		String goodsName = quotePackage.getGoodsName();
		String goodsCode = quotePackage.getGoodsCode();
		// The market code and price are cached here for the later quantity and order requests.
		mMarketCode = quotePackage.getMarketCode();
		mCurrPrice = quotePackage.getCurrPrice();

		mTvName.setText(goodsName);

		// Picks the first account whose market code equals the quote's, and falls back to index 0
		// when none matches or the list is empty. For example, accounts with market codes 1 and 2
		// and a quote in market 2 give index 1.
		int accountIndex = 0;
		if(mAccountInfos.size() > 0){
			for(int i = 0; i < mAccountInfos.size(); i++){
				SecAccountInfo accountInfo = mAccountInfos.get(i);
				if(accountInfo.getMarketCode().equals(mMarketCode)){
					accountIndex = i;
					break;
				}
			}
		}
		mAccountItem.setValue("val",accountIndex);

		// If the amount field already has focus, its focus listener will not fire again, so
		// the available and owed quantities are requested here for the new code.
		if(mEdtAmount.hasFocus()){
			String stockCode = mEdtCode.getText().toString();
			if(stockCode.length() == 6){
				requestMaxCount(stockCode);
			}
		}

		// The keyboard then moves to the amount field so the quantity can be typed right after the
		// code.
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page; other items are ignored.
		if (itemId == 0)
		{
			finish();
		}
	}
}
