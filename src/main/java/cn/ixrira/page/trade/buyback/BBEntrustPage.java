/*
 * Runs the order form for a quoted buyback subscription, which is filled in through two chained
 * queries and sent after a confirmation. Typing a six-character code sends request 3851. Its first
 * result row fills the rates, the daily limit and the days, picks the account whose market code
 * matches, and then starts request 3815 for the available funds. Submit checks the code and the
 * amount, lists the order in a confirmation dialog, and on OK sends request 3801. mMarketCode and
 * mGoodsCode are shared by these callbacks. initData uses the views that initPage looks up, so
 * initPage has to run first.
 */
package cn.ixrira.page.trade.buyback;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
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

public class BBEntrustPage extends TradeImpl {

	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mNameCodeItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mMoneyItem = null;
	private FormItem mBtnsItem = null;

	private FormItem mRateItem = null;
	private FormItem mAheadRateItem = null;
	private FormItem mMaxMoneyItem = null;
	private FormItem mDaysItem = null;
	private FormItem mAutoExItem = null;

	/**
	 * Loaded in initData and handed to the account selector. The selector's "val" is read back as
	 * an Integer index into this list.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	private BalanceHelper mBalanceHelper = null;

	private EditText mEdtCode = null;
	private EditText mEdtMoney = null;
	private TextView mTvName = null;

	/**
	 * Set only when the opening bundle carries "key_goodsname". It is shown only when the page
	 * opens with a preset code.
	 */
	private String mGoodsName = "";
	/**
	 * Set from the 3851 response and cleared by resetDataExceptCode. The entrust request uses it
	 * only when no account is selected.
	 */
	private String mMarketCode = "";

	private KeyboardHelper mKeyboardHelper = null;

	private CheckBox mCbAutoEx = null;
	private Button mBtnSubmit = null;

	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.bbentrust_form);
		mAccountItem = mFormView.getItem(R.id.bbentrust_item_account);
		mNameCodeItem = mFormView.getItem(R.id.bbentrust_item_namecode);
		mEdtCode = (EditText) mNameCodeItem.getView("val_code");
		// Returning true consumes the touch, so the field's default touch handling does not run
		// and only the in-page numeric keyboard opens.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mEdtCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = mEdtCode.getText().toString();
				// Only exactly six characters trigger the query. Any other length, such as five
				// after a deletion, clears every derived field, so stale rates never sit next to a
				// different code.
				if (text.length() == 6) {
					requestBuybackInfo(text);
				} else {
					resetDataExceptCode();
				}
			}
		});

		mTvName = (TextView) mNameCodeItem.getView("val_name");
		mBalanceItem = mFormView.getItem(R.id.bbentrust_item_balance);
		mBalanceHelper = new BalanceHelper(mBalanceItem.getView(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String code = mEdtCode.getText().toString();
				// The retry only repeats the balance query, using the mMarketCode kept from the
				// last info response. The account stays empty when the list has none.
				if(code.length() == 6){
					String account = "";
					if(mAccountInfos.size() > 0){
						int secAccountIndex = (Integer)mAccountItem.getValue("val");
						SecAccountInfo accountInfo = mAccountInfos.get(secAccountIndex);
						account = accountInfo.getAccount();
					}
					
					requestAvailableMoney(code, mMarketCode, account);
				}
			}
		});

		mMoneyItem = mFormView.getItem(R.id.bbentrust_item_money);

		mEdtMoney = (EditText) mMoneyItem.getView("val");
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mRateItem = mFormView.getItem(R.id.bbentrust_item_rate);
		mAheadRateItem = mFormView.getItem(R.id.bbentrust_item_aheadrate);
		mMaxMoneyItem = mFormView.getItem(R.id.bbentrust_item_maxmoney);
		mDaysItem = mFormView.getItem(R.id.bbentrust_item_days);
		mAutoExItem = mFormView.getItem(R.id.bbentrust_item_autoex);
		mCbAutoEx = (CheckBox) mAutoExItem.getView("val");

		mBtnsItem = mFormView.getItem(R.id.bbentrust_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				final String code = mEdtCode.getText().toString();
				String name = mTvName.getText().toString();

				// Each check returns null when the input is valid. The first failure shows its tip
				// and stops the submit.
				String checkCode = CheckInputUtils.checkCode("证券代码", code, 6);
				if (checkCode != null) {
					showTip(checkCode);
				} else {
					final String money = mEdtMoney.getText().toString();
					String checkMoney = CheckInputUtils.checkMoney("申购金额",
							money);
					if (checkMoney != null) {
						showTip(checkMoney);
					} else {
						// 取当前选中的股东账号
						SecAccountInfo account = null;
						// With no accounts, account stays null and the dialog shows an empty
						// account number.
						if (mAccountInfos.size() > 0) {
							int secAccountIndex = (Integer) mAccountItem
									.getValue("val");
							account = mAccountInfos.get(secAccountIndex);
						}
						final boolean isAutoEx = mCbAutoEx.isChecked();
						
						// The code, money, account and auto-roll flag are captured here. Edits
						// made while the dialog is open do not change what OK sends.
						final SecAccountInfo secAccount = account;
						String strAccount = "";
						if(secAccount != null){
							strAccount = secAccount.getAccount();
						}

						ConfirmListDialog dlg = new ConfirmListDialog(BBEntrustPage.this);
						dlg.setTitle("委托提示");
						dlg.addPair(new NameValuePair("股东账号", strAccount));
						dlg.addPair(new NameValuePair("证券名称", name));
						dlg.addPair(new NameValuePair("证券代码", code));
						dlg.addPair(new NameValuePair("申购金额", money));
						dlg.addPair(new NameValuePair("到期合约利率", (String)mRateItem.getValue("val")));
						dlg.addPair(new NameValuePair("提前终止利率", (String)mAheadRateItem.getValue("val")));
						dlg.addPair(new NameValuePair("自动展期", isAutoEx ? "是" : "否"));
						dlg.setMessage("是否确定提交以上委托?");
						dlg.setOnOkListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The auto-roll checkbox is sent as "1" when checked and "0" when
								// not.
								requestBuybackEntrust(code, secAccount, money, isAutoEx ? "1" : "0");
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
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper
				.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

					@Override
					public void onShift() {
					}

					@Override
					public void onDone() {
					}

					@Override
					public void onChange() {
						// The change key toggles the field that currently holds the keyboard
						// between the numeric and letter layouts.
						if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(),
									R.xml.keyboard_stock_letters);
						} else {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(),
									R.xml.keyboard_stock_numbers);
						}
					}
				});

		mAccountItem.render("{lbl:股东账号}");
		mNameCodeItem.render("{lbl:证券代码}");
		mBalanceItem.render("{lbl:可申购资金}");
		mMoneyItem.render("{lbl:申购金额}");
		mRateItem.render("{lbl:到期利率}");
		mAheadRateItem.render("{lbl:提前购回利率}");
		mMaxMoneyItem.render("{lbl:当日可用额度}");
		mDaysItem.render("{lbl:购回天数}");
		mAutoExItem.render("{lbl:自动展期}");

		mBtnSubmit.setText("买入");

		//加载用户信息数据
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);

		// 显示键盘
		if (mGoodsCode.length() == 0) {
			mKeyboardHelper.showKeyboard(mEdtCode,
					R.xml.keyboard_stock_numbers);
		} else {
			mEdtCode.setText(mGoodsCode);
			mTvName.setText(mGoodsName);
			mKeyboardHelper.showKeyboard(mEdtMoney,
					R.xml.keyboard_stock_numbers);
		}
	}

	/**
	 * Clears everything derived from the last code query, including the typed amount and the
	 * balance. The code field and the account selection are left as they are.
	 */
	private void resetDataExceptCode(){
		mMarketCode = "";
		mTvName.setText("");
		mRateItem.setValue("val", "");
		mAheadRateItem.setValue("val", "");
		mMaxMoneyItem.setValue("val", "");
		mDaysItem.setValue("val", "");
		
		mEdtMoney.setText("");
		mBalanceItem.setValue("val", "");
	}
	
	/**
	 * 报价回购交易 委托
	 */
	private void requestBuybackEntrust(final String secCode,
			final SecAccountInfo account, final String money,
			final String exFlag) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3801, new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper tdh) {
				int responseCode = tdh.getResponseCode();
				String responseMsg = tdh.getResponseMsg();
				// Errors are checked in two levels: a nonzero transport response code shows its
				// message first, then a nonzero business result code shows the result message. On
				// success the alert's dismiss does nothing, so the form keeps its values.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String resultMsg = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						showAlert(resultMsg,
								new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
									}
								});
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper tdh) {
				// The selected account's market code replaces mMarketCode. mMarketCode is sent
				// only when account is null.
				String marketCode = mMarketCode;
				String strAccount = "";
				if(account != null){
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				tdh.set("sec_code", secCode);
				tdh.set("sec_account", strAccount);
				tdh.set("market_code", marketCode);
				tdh.set("entrust_balance", money);
				tdh.set("ex_period_flag", exFlag);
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}
		});

	}

	/**
	 * 证券可用回购资金查询
	 */
	private void requestAvailableMoney(final String secCode,
			final String marketCode, final String secAccount) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3815, new PackageProxyImpl(mBalanceHelper) {

			@Override
			public void onReceive(TradeDataHelper tdh) {
				// The base proxy built with mBalanceHelper runs its own onReceive handling before
				// this code reads the result.
				super.onReceive(tdh);
				
				int responseCode = tdh.getResponseCode();
				String responseMsg = tdh.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String resultMsg = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = tdh.getRowCount();
						// Only the first row is read. An empty result leaves the balance
						// unchanged, which may be the blank set by resetDataExceptCode.
						if (rowCount > 0) {
							String balance = tdh.get(0,
									"enable_repur_balance", "");
							mBalanceItem.setValue("val", balance);
						}
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper tdh) {
				tdh.set("sec_code", secCode);
				tdh.set("sec_account", secAccount);
				tdh.set("market_code", marketCode);
			}
		});
	}

	/**
	 * 报价回购业务可申购证券查询
	 */
	private void requestBuybackInfo(final String secCode) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3851, new IPackageProxy() {
			@Override
			public void onReceive(TradeDataHelper tdh) {
				int responseCode = tdh.getResponseCode();
				String responseMsg = tdh.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = tdh.getResultCode();
					String resultMsg = tdh.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						int rowCount = tdh.getRowCount();
						if (rowCount > 0) {
							String account = "";

							mMarketCode = tdh.get(0, "market_code", "");
							// mGoodsCode is replaced by the code the server returns.
							mGoodsCode = tdh.get(0, "sec_code", "");

							// 根据市场代码找到匹配的股东账号
							int accountIndex = 0;
							for (int i = 0; i < mAccountInfos.size(); i++) {
								SecAccountInfo accountInfo = mAccountInfos
										.get(i);
								if (accountInfo.getMarketCode().equals(
										mMarketCode)) {
									accountIndex = i;
									account = accountInfo.getAccount();
									break;
								}
							}

							mAccountItem.setValue("val", accountIndex);

							// Fields missing from the row display as "--".
							String rate = tdh.get(0, "annual_rate", "--");
							String aheadRate = tdh.get(0,
									"ahead_annual_rate", "--");
							String maxMoney = tdh.get(0, "enable_balance",
									"--");
							String days = tdh.get(0, "buy_back_days", "--");

							mRateItem.setValue("val", rate);
							mAheadRateItem.setValue("val", aheadRate);
							mMaxMoneyItem.setValue("val", maxMoney);
							mDaysItem.setValue("val", days);

							// 重新唤醒键盘
							mKeyboardHelper.showKeyboard(mEdtMoney,
									R.xml.keyboard_stock_numbers);

							// The balance query is chained after a successful info reply with at
							// least one row. It uses the typed code rather than the returned
							// sec_code.
							requestAvailableMoney(secCode, mMarketCode, account);
						}
					}
				}
			}

			@Override
			public void onSend(TradeDataHelper tdh) {
				tdh.set("sec_code", secCode);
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}
		});
	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);
		// The name is overwritten only when the key is present, otherwise the empty default stays.
		if (bundle != null) {
			if (bundle.containsKey("key_goodsname")) {
				mGoodsName = bundle.getString("key_goodsname");
			}
		}
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page, and other items are ignored.
		if (itemId == 0) {
			finish();
		}
	}

}
