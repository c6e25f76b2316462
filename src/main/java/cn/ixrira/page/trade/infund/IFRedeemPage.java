/*
 * Lets the user redeem exchange-traded fund shares by entering a fund code, an account and a share
 * amount. Typing a six-character code calls requestQuote, and onUpdateQuote then fills in the fund
 * name, picks the account whose market matches the quote and calls requestMaxCount to show the
 * redeemable shares. Submit checks the inputs, shows a confirmation list, and only on OK sends the
 * order through requestRedeem. The handlers share mMarketCode, mAccountInfos and the account
 * selector's index. initData renders the form items that initPage looks up, so initPage must run
 * first.
 */
package cn.ixrira.page.trade.infund;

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
 * 场内基金赎回页面.
 */
public class IFRedeemPage extends TradeImpl {
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mNameItem = null;
	private FormItem mShareItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBtnsItem = null;

	/**
	 * Account list loaded in initData; the account item's "val" is read back as an Integer index
	 * into this list, so the list and the selector must stay in the same order.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	private TextView mTvShare = null;
	private Button mBtnClear = null; // 清空按钮
	private Button mBtnSubmit = null; // 赎回按钮
	private EditText mEdtCode = null;
	private EditText mEdtAmount = null;
	/**
	 * Created in initData; the touch listeners and the keyboard callbacks below only work after
	 * that.
	 */
	private KeyboardHelper mKeyboardHelper = null;
	private BalanceHelper mBalanceHelper = null;
	/**
	 * Market code of the last quote, or empty after a reset; used as the market when no account is
	 * picked.
	 */
	private String mMarketCode = "";

	public IFRedeemPage() {

	}

	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.ifredeem_form);
		mAccountItem = mFormView.getItem("ifredeem_accountitem");
		mAmountItem = mFormView.getItem("ifredeem_amountitem");
		mEdtAmount = (EditText)mAmountItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom number keyboard is shown in its place.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mNameItem = mFormView.getItem("ifredeem_nameitem");
		mCodeItem = mFormView.getItem("ifredeem_codeitem");
		mEdtCode = (EditText)mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Only a code of exactly six characters asks for a quote; any other length, such as five
		// digits after a deletion, clears the name, the share and the market but keeps the typed
		// code.
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				String stockCode = mEdtCode.getText().toString();
				if (stockCode.length() == 6) {
					requestQuote(stockCode, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});

		// The share item is found by resource id, not by key; its view flipper is handed to
		// BalanceHelper, whose retry asks for the redeemable amount again only while the code has
		// six characters.
		mShareItem = mFormView.getItem(R.id.ifredeem_item_share);
		mBalanceHelper = new BalanceHelper(mShareItem.getView(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String stockCode = mEdtCode.getText().toString();
				if (stockCode.length() == 6) {
					requestMaxCount(stockCode);
				}
			}
		});
		mTvShare = (TextView)mShareItem.getView("val");

		mBtnsItem = mFormView.getItem("ifredeem_btnsitem");
		mBtnClear = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetData();
			}
		});

		mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
		// Checks run in order: empty code, code length not six, empty amount, then an amount of
		// zero or one that will not parse. The first failure shows a tip and stops. For example,
		// "0.00" parses to 0 and gives the zero tip, and "1.2.3" throws and gives the bad-input
		// tip.
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String code = (String)mCodeItem.getValue("val");
				final String name = (String)mNameItem.getValue("val");
				if (code.length() == 0) {
					showTip("请输入基金代码!");
				} else {
					if (code.length() != 6) {
						showTip("基金代码输入不正确!");
						return;
					}

					final String amount = (String)mAmountItem.getValue("val");
					if (amount.length() == 0) {
						showTip("请输入赎回份额!");
					} else {
						try {
							// 判断 赎回份额 是否 0
							if (Double.parseDouble(amount) == 0) {
								showTip("赎回份额不能为0!");
								return;
							}
						} catch (Exception e) {
							showTip("赎回份额输入不正确!");
							return;
						}
						
						// 取得用户选择的账号
						SecAccountInfo account = null;
						int secAccountIndex;
						// With an empty list the account stays null, the confirmation shows a
						// blank account, and requestRedeem falls back to mMarketCode with an empty
						// account number.
						if (mAccountInfos.size() > 0) {
							secAccountIndex = (Integer)mAccountItem.getValue("val");
							account = mAccountInfos.get(secAccountIndex);
						}
						final SecAccountInfo fAccount = account;
						String strAccount = "";
						if (fAccount != null) {
							strAccount = fAccount.getAccount();
						}

						// 确认提交赎回委托 对话框
						ConfirmListDialog dlg = new ConfirmListDialog(IFRedeemPage.this);
						dlg.setTitle("系统提示");
						dlg.addPair(new NameValuePair("基金名称", name));
						dlg.addPair(new NameValuePair("基金代码", code));
						dlg.addPair(new NameValuePair("股东账号", strAccount));
						dlg.addPair(new NameValuePair("赎回份额", amount));
						dlg.setMessage("是否确定提交以上委托?");
						// The order is sent only on OK, using the code, amount and account
						// captured at submit time, so edits made while the dialog is open do not
						// change it.
						dlg.setOnOkListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								requestRedeem(code, amount, fAccount);
							}
						});
						dlg.show();
					}
				}
			}
		});

	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());

		// 关闭按键预览
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);

		// 键盘动作
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			// Switches the current EditText between the number and letter layouts: numbers go to
			// letters, and any other layout goes back to numbers.
			@Override
			public void onChange() {
				// 切换 键盘
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
						R.xml.keyboard_stock_letters);
					
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(),
						R.xml.keyboard_stock_numbers);
				}
			}

			@Override
			public void onDone() {
			}

			@Override
			public void onShift() {
			}
		});

		mAmountItem.render("{lbl:赎回份额}");
		mShareItem.render("{lbl:可赎份额}");
		mNameItem.render("{lbl:基金名称}");
		mCodeItem.render("{lbl:基金代码}");
		mAccountItem.render("{lbl:股东账号}");
		mBtnsItem.render("{btn_submit:赎回}");

		// The selector is given the whole account list here, but its "val" is later read as an
		// index into that list.
		UserInfo userInfo = UserInfo.getInstance();
		AbstractUserInfo tradeUserInfo = userInfo.getUser(1);
		mAccountInfos = tradeUserInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);

		// The code field gets the keyboard first, because the rest of the form depends on the
		// quote.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void resetData() {
		mEdtCode.setText("");
		mAmountItem.setValue("val", "");
		resetDataExceptCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	/**
	 * Leaves the code and amount fields alone, so a code edit does not wipe what the user typed.
	 */
	private void resetDataExceptCode() {
		mNameItem.setValue("val", "");
		mShareItem.setValue("val", "");
		mMarketCode = "";
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePackage, boolean isFirst) {
		mNameItem.setValue("val", quotePackage.getGoodsName());
		String stockCode = quotePackage.getGoodsCode();
		mMarketCode = quotePackage.getMarketCode();
		int pos = 0;
		for (int index = 0; index < mAccountInfos.size(); index++) {
			SecAccountInfo accountInfo = mAccountInfos.get(index);
			if (accountInfo.getMarketCode().equals(mMarketCode)) {
				pos = index;
				break;
			}
		}
		mAccountItem.setValue("val", pos);

		requestMaxCount(stockCode);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
	}


	/**
	 * Sends request 3015 through a PackageProxyImpl wrapping the balance helper. onSend reads the
	 * selected account when the request is sent and prefers that account's market over
	 * mMarketCode. A negative index keeps an empty account and the quote's market.
	 */
	private void requestMaxCount(final String stockCode) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short)3015, new PackageProxyImpl(mBalanceHelper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("sec_code", stockCode);
				helper.set("entrust_price", "");
				helper.set("entrust_type", "43");
				String secAccount = "";
				String marketCode = mMarketCode;
				if (mAccountInfos.size() > 0) {
					int accountPos = (Integer)mAccountItem.getValue("val");
					if (accountPos >= 0) {
						secAccount = mAccountInfos.get(accountPos).getAccount();
						marketCode = mAccountInfos.get(accountPos).getMarketCode();
					}
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", secAccount);
				helper.set("market_order_type", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// The base handling runs first. Then a non-zero response code, and next a non-zero
				// result code, each show their message as a tip. Only on full success is the first
				// row's enable_amt shown ("--" if absent), and the keyboard moves to the amount
				// field.
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = helper.getRowCount();
						if (rowCount > 0) {
							// 取得 可赎份额
							String enableAmt = helper.get(0, "enable_amt", "--");
							mTvShare.setText(enableAmt);
							mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
						}
					}
				}
			}
		});
	}

	/**
	 * Sends request 3035 for the account chosen at confirmation, falling back to mMarketCode and
	 * an empty account when it is null. A progress indicator spans the time between request start
	 * and finish.
	 */
	private void requestRedeem(final String code, final String amount,
		final SecAccountInfo account) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short)3035, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				String secAccount = "";
				String marketCode = mMarketCode;
				if (account != null) {
					secAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", secAccount);
				helper.set("sec_code", code);
				helper.set("entrust_amt", amount);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						helper.getRowCount();
						String msg = helper.getResultMsg();
						// The form resets only when the success alert is dismissed, so the
						// server's message stays visible until the user closes it.
						showAlert(msg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialogInterface) {
								resetData();
							}
						});
					}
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
				// A failed request shows its message as a tip and leaves the form unchanged, so
				// the user can submit again.
				showTip(msg);
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		// Only menu item 0 is handled, and it closes the page; other ids are ignored.
		int itemId = menuitem.getItemId();
		switch (itemId) {
		case 0:// 返回
			finish();
			break;
		}
	}
}
