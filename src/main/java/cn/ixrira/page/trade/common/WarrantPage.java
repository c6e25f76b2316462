/*
 * Drives a form for entering a warrant exercise order: account, code, price, available quantity,
 * amount, and clear and submit buttons. Typing a six-character code calls the inherited
 * requestQuote, and the quote comes back through onUpdateQuote. That method stores the price
 * format, the price and amount steps and the market code, fills the price and picks the matching
 * account. Focusing the amount field or tapping retry sends request 3015, and its reply fills the
 * available-quantity row. Submit validates the inputs and opens a confirmation dialog; initData
 * depends on the form items that initPage looks up.
 */
package cn.ixrira.page.trade.common;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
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

import java.text.DecimalFormat;
import java.util.List;

public class WarrantPage extends TradeImpl {

	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mCodeItem = null;
	private FormItem mPriceItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mAmountItem = null;
	private FormItem mBtnsItem = null;
	
	private TextView mTvName = null;
	private EditText mEdtCode = null;
	private EditText mEdtPrice = null;
	private EditText mEdtAmount = null;

	private List<SecAccountInfo> mAccountInfos = null;
	private KeyboardHelper mKeyboardHelper = null;

	private Button mBtnClear = null;
	private Button mBtnSubmit = null;

	/**
	 * Market code from the latest quote; requestMaxCount falls back to it when no account index is
	 * selected.
	 */
	private String mMarketCode = "";
	/**
	 * Default step for the price buttons; onUpdateQuote replaces it, the amount step and the
	 * format below with the quote's values.
	 */
	private double mPriceStep = 0.01f;
	private long mAmountStep = 100;
	private DecimalFormat mPriceFormat = new DecimalFormat("0.00");

	private BalanceHelper mBalanceHelper = null;

	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.warrant_form);
		mAccountItem = mFormView.getItem(R.id.warrant_item_account);
		
		mCodeItem = mFormView.getItem(R.id.warrant_item_code);
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		mTvName = (TextView) mCodeItem.getView("val_name");

		// Returning true consumes the touch so the helper's custom keyboard is shown for this
		// field.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mEdtCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Only an exact length of six requests a quote; any other length clears price,
				// amount and balance so values from an earlier code don't linger. For example
				// "58000" clears them, and "580001" requests a quote.
				mGoodsCode = mEdtCode.getText().toString();
				if (mGoodsCode.length() == 6) {
					requestQuote(mGoodsCode, "", true);					
				} else {
					resetDataExceptCode();
				}
			}
		});

		mPriceItem = mFormView.getItem(R.id.warrant_item_price);
		
		ImageView ivSub = (ImageView) mPriceItem.getView(R.id.inputprice_iv_sub);
		ivSub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String price = mEdtPrice.getText().toString();
				// An empty or unparsable price leaves the field unchanged, since parse errors are
				// swallowed.
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice -= mPriceStep;
						// The decrement is kept only if at least one step remains, so the price
						// never drops to zero. With step 0.01, 0.02 becomes 0.01, but 0.01 stays
						// as it is.
						if (dblPrice >= mPriceStep) {
							String newPrice = mPriceFormat.format(dblPrice);
							mEdtPrice.setText(newPrice);
							mEdtPrice.setSelection(newPrice.length());
						}
					} catch (Exception ex) {
					}
				}
			}
		});
		
		ImageView ivPlus = (ImageView) mPriceItem.getView(R.id.inputprice_iv_plus);
		ivPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String price = mEdtPrice.getText().toString();
				if (price.length() > 0) {
					try {
						double dblPrice = Double.parseDouble(price);
						dblPrice += mPriceStep;
						// No upper bound here; the result is written with the quote's price format
						// and the cursor moves to the end.
						String newPrice = mPriceFormat.format(dblPrice);
						mEdtPrice.setText(newPrice);
						mEdtPrice.setSelection(newPrice.length());
					} catch (Exception ex) {
					}
				}
			}
		});
		
		// Assigned after the +/- listeners that read it, which works because they only read it
		// when clicked.
		mEdtPrice = (EditText)mPriceItem.getView("val");
		mEdtPrice.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtPrice, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mBalanceItem = mFormView.getItem(R.id.warrant_item_balance);
		// This helper is also handed to the PackageProxyImpl in requestMaxCount.
		mBalanceHelper = new BalanceHelper(mBalanceItem.findViewById(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Same guards as the focus listener: a six-character code and a non-empty price
				// that parses above zero. An unparsable price stays 0 and stops the request.
				String stockCode = mEdtCode.getText().toString();
				String price = mEdtPrice.getText().toString();
				if (stockCode.length() != 6 || price.length() <= 0) {
					return;
				}
				
				double dblPrice = 0;
				try {
					dblPrice = Double.parseDouble(price);
				} catch (Exception e) {
				}
				
				if (dblPrice <= 0) {
					return;
				}
				
				requestMaxCount(stockCode, price);
			}
		});

		mAmountItem = mFormView.getItem(R.id.warrant_item_amount);
		
		ImageView ivAmountSub = (ImageView) mAmountItem.getView(R.id.inputamount_iv_sub);
		ivAmountSub.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						lAmount -= mAmountStep;
						// Keeps the amount positive. With step 100, 200 becomes 100, while 100
						// stays because 0 is rejected.
						if (lAmount > 0) {
							String newAmount = String.valueOf(lAmount);
							mEdtAmount.setText(newAmount);
							mEdtAmount.setSelection(newAmount.length());
						}
					} catch (Exception ex) {
					}
				}
			}
		});
		
		ImageView ivAmountPlus = (ImageView) mAmountItem.getView(R.id.inputamount_iv_plus);
		ivAmountPlus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String amount = mEdtAmount.getText().toString();
				if (amount.length() > 0) {
					try {
						long lAmount = Long.parseLong(amount);
						lAmount += mAmountStep;
						String newAmount = String.valueOf(lAmount);
						mEdtAmount.setText(newAmount);
						mEdtAmount.setSelection(newAmount.length());
					} catch (Exception ex) {
					}
				} else {
					// An empty amount starts at one step, for example 100.
					String newAmount = String.valueOf(mAmountStep);
					mEdtAmount.setText(newAmount);
					mEdtAmount.setSelection(newAmount.length());
				}
			}
		});
		
		mEdtAmount = (EditText) mAmountItem.getView("val");
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		// Gaining focus on the amount field refreshes the maximum quantity for the current code
		// and price.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (isFocused) {
					String stockCode = mEdtCode.getText().toString();
					String price = mEdtPrice.getText().toString();
					if (stockCode.length() != 6 || price.length() <= 0) {
						return;
					}
					
					double dblPrice = 0;
					try {
						dblPrice = Double.parseDouble(price);
					} catch (Exception e) {
					}
					
					if (dblPrice <= 0) {
						return;
					}
					
					requestMaxCount(stockCode, price);
				}
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.warrant_item_btns);
		
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetData();
			}
		});

		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 代码
				String code = mEdtCode.getText().toString();
				String name = mTvName.getText().toString();
				// Each check returns null when valid and otherwise a message. Checks run in order
				// code, price, amount, and the first failure is shown and stops submission.
				String checkCode = CheckInputUtils.checkCode("证券代码", code, 6);
				if (checkCode != null) {
					showTip(checkCode);
					return;
				}
				
				// 价格
				String price = mEdtPrice.getText().toString();
				String checkPrice = CheckInputUtils.checkPrice("委托价格", price);
				if (checkPrice != null) {
					showTip(checkPrice);
					return;
				}
				
				// 数量
				String amount = mEdtAmount.getText().toString();
				String checkAmount = CheckInputUtils.checkAmount("委托数量", amount);
				if (checkAmount != null) {
					showTip(checkAmount);
					return;
				}
				
				// 股东账号
				String account = "";
				// The account item's "val" holds the selected index into mAccountInfos; with no
				// accounts the dialog shows an empty account.
				if (mAccountInfos.size() > 0) {
					int secAccountIndex = (int)mAccountItem.getValue("val");
					SecAccountInfo accountInfo = mAccountInfos.get(secAccountIndex);
					account = accountInfo.getAccount();
				}

				// Each pair is a label/value row in the dialog.
				ConfirmListDialog dlg = new ConfirmListDialog(WarrantPage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("行权价格", price));
				dlg.addPair(new NameValuePair("行权数量", amount));
				dlg.addPair(new NameValuePair("股东账号", account));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					public void onClick(View v) {
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {

		// Created here, yet the touch listeners set up in initPage call it, so they rely on
		// initData having run.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onChange() {
				// Toggles the current field between the number and letter keyboard layouts.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers)
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				else
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
			}
		});

		// Renders the labels and button captions into the form items found in initPage.
		mAccountItem.render("{lbl:股东账号}");
		mCodeItem.render("{lbl:行权代码}");
		mPriceItem.render("{lbl:行权价格}");
		mBalanceItem.render("{lbl:可用数量}");
		mAmountItem.render("{lbl:行权数量}");
		mBtnsItem.render("{btn_clear:清空,btn_submit:提交}");

		// Accounts come from user slot 1; their list index is what the account item stores, and
		// submit and requestMaxCount read it back.
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForStock();
		
		mAccountItem.setValue("val", mAccountInfos);
		
		// The code field gets the keyboard first, since a code must be entered before anything
		// else works.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void resetData() {
		// Clearing the code fires the TextWatcher, which already calls resetDataExceptCode because
		// length 0 is not 6; the explicit call repeats it.
		mEdtCode.setText("");
		resetDataExceptCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	protected void resetDataExceptCode() {
		// Empties the available-quantity row so it doesn't show a figure for an earlier code or
		// price.
		mBalanceItem.setValue("val", "");
		mEdtPrice.setText("");
		mEdtAmount.setText("");	
	}

	private void requestMaxCount(final String stockCode, final String price) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Request 3015 is sent with entrust_type "1". onSend fills the fields, and onReceive
		// handles the reply after the proxy's own handling.
		tradeManager.sendData((short) 3015, new PackageProxyImpl(mBalanceHelper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("sec_code", stockCode);
				helper.set("entrust_price", price);
				helper.set("entrust_type", "1");

				// Defaults are an empty account and the quote's market code. A non-negative
				// selected index replaces both with that account's values.
				String account = "";
				String marketCode = mMarketCode;

				if (mAccountInfos.size() > 0) {
					int accountIndex = (int)mAccountItem.getValue("val");
					if (accountIndex >= 0) {
						account = mAccountInfos.get(accountIndex).getAccount();
						marketCode = mAccountInfos.get(accountIndex).getMarketCode();
					}
				}

				helper.set("market_code", marketCode);
				helper.set("sec_account", account);
				helper.set("market_order_type", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// The parent handler runs first. A non-zero response code and then a non-zero
				// result code each show their message and stop. Only when both are zero and at
				// least one row came back is row 0's enable_amt shown, with "--" when it is
				// missing.
				super.onReceive(helper);

				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();

				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}

				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();

				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				
				int rowCount = helper.getRowCount();
				if (rowCount > 0) {
					String enableAmt = helper.get(0, "enable_amt", "--");
					mBalanceItem.setValue("val", enableAmt);
				}
			}
		});
	}

	@Override
	protected void onUpdateQuote(final TradeQuotePackage quotePkg, boolean request) {
		String goodsName = quotePkg.getGoodsName();
		quotePkg.getGoodsCode();
		
		// These replace the defaults used by the price and amount +/- buttons and by
		// requestMaxCount.
		mPriceFormat = quotePkg.getPriceFormat();
		mPriceStep = quotePkg.getPriceStep();
		mAmountStep = quotePkg.getAmountStep();
		mMarketCode = quotePkg.getMarketCode();

		mPriceItem.setValue("val", quotePkg.getCurrPrice());
		
		// Selects the first account whose market code equals the quote's; if none match, index 0
		// is kept.
		int accountIndex = 0;
		for (int i = 0; i < mAccountInfos.size(); i++) {
			SecAccountInfo ai = mAccountInfos.get(i);
			if (ai.getMarketCode().equals(mMarketCode)) {
				accountIndex = i;
				break;
			}
		}
		mAccountItem.setValue("val", accountIndex);
		
		// The keyboard moves to the amount field, the next input once a quote has filled the
		// price.
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
		mTvName.setText(goodsName);
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Item id 0 closes the page; any other item is ignored.
		int itemId = menuitem.getItemId();
		switch (itemId) {
		case 0:
			finish();
			break;
		}
	}
}
