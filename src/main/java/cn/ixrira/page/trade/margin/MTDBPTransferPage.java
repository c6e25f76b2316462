/*
 * A margin-trading form for moving a security between a common account and a credit account (the
 * direction spinner's labels read common-to-credit and credit-to-common). initPage binds the form
 * views and listeners, and initData renders the labels, loads both account lists and opens the
 * custom keyboard; the touch listeners rely on mKeyboardHelper, which only initData creates.
 * Typing a six-character code calls requestQuote, whose reply arrives in onUpdateQuote; that fills
 * the name, stores mMarketCode and selects accounts of that market. Submit validates the input and
 * shows a confirm dialog, and only its OK button calls requestDBPTransfer, which sends mMarketCode
 * with the captured values.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class MTDBPTransferPage extends TradeImpl {
	private FormView mFormView = null;
	private FormItem mTransferTypeItem = null, mCreditAccountItem = null,
			mCommonAccountItem = null;
	private FormItem mSeatNoItem = null, mCodeItem = null, mAmountItem = null,
			mBtnsItem = null;
	private KeyboardHelper mKeyboardHelper = null;

	private EditText mEdtSeatNo = null, mEdtCode = null,
			mEdtAmount = null;
	private TextView mTvName = null;

	private Button mBtnClear, mBtnSubmit;

	/**
	 * Market of the last quoted security: set in onUpdateQuote, cleared by resetWithoutCode
	 * whenever the code is not six characters, and sent as market_code on submit.
	 */
	private String mMarketCode = "";
	/**
	 * Filled in initData; spinner positions and the items' "val" indexes are positions in these
	 * lists.
	 */
	private List<SecAccountInfo> mLstCreditAccounts = null, mLstCommonAccounts = null;

	private Spinner mSpCommonAccount = null;

	@Override
	protected void initPage() {

		mFormView = (FormView) findViewById(R.id.mtdbptransfer_form);
		mTransferTypeItem = mFormView
				.getItem(R.id.mtdbptransfer_item_transfertype);
		mCreditAccountItem = mFormView
				.getItem(R.id.mtdbptransfer_item_creditaccount);
		mCommonAccountItem = mFormView
				.getItem(R.id.mtdbptransfer_item_commonaccount);
		mSpCommonAccount = (Spinner) mCommonAccountItem.getView("val");
		// Choosing a common account copies its seat number into the seat field, replacing any
		// typed value; position indexes mLstCommonAccounts, the same list bound to this spinner in
		// initData.
		mSpCommonAccount.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				SecAccountInfo secAccount = mLstCommonAccounts.get(position);
				mEdtSeatNo.setText(secAccount.getSeatNo());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mSeatNoItem = mFormView.getItem(R.id.mtdbptransfer_item_seatno);
		mEdtSeatNo = (EditText)mSeatNoItem.getView("val");
		// Returning true means the EditText never gets the touch itself, so the system input
		// method stays hidden and only the custom number keyboard is attached.
		mEdtSeatNo.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtSeatNo, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mCodeItem = mFormView.getItem(R.id.mtdbptransfer_item_code);
		mTvName = (TextView) mCodeItem.getView("val_name");
		mEdtCode = (EditText) mCodeItem.getView("val_code");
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
			public void afterTextChanged(Editable edt) {
				String code = mEdtCode.getText().toString();
				if (code.length() == 6) {
					requestQuote(code, true);
				}
				else {
					resetWithoutCode();
				}
			}
		});
		mAmountItem = mFormView.getItem(R.id.mtdbptransfer_item_amount);
		mEdtAmount = (EditText) mAmountItem.getView("val");
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mBtnsItem = mFormView.getItem(R.id.mtdbptransfer_item_btns);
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
				// Spinner index 1 maps to entrust type "66"; index 0, and any other value, maps to
				// "65".
				int transferIndex = (Integer) mTransferTypeItem.getValue("val");
				final String entrustType = transferIndex == 1 ? "66" : "65";
				final String creditAccount, commonAccount;
				int index = (Integer) mCreditAccountItem.getValue("val");
				// A negative index, meaning no selection, sends an empty account string instead of
				// indexing the list.
				creditAccount = index >= 0 ? mLstCreditAccounts.get(index).getAccount() : "";
				index = (Integer) mCommonAccountItem.getValue("val");
				commonAccount = index >= 0 ? mLstCommonAccounts.get(index).getAccount() : "";
				final String code = mEdtCode.getText().toString(),
						name = (String) mCodeItem.getValue("val_name");
				// Checks run in the order code, amount, seat number; the first failure shows a tip
				// and returns before any dialog or request. The CheckInputUtils methods return
				// null when the input passes.
				String errWarning = CheckInputUtils.checkCode("证券代码", code, 6);
				if (errWarning != null) {
					showTip(errWarning);
					return;
				}

				final String amount = mEdtAmount.getText().toString();
				errWarning = CheckInputUtils.checkAmount("划转数量", amount);
				if (errWarning != null) {
					showTip(errWarning);
					return;
				}
				final String seatNo = mEdtSeatNo.getText().toString();
				// The seat number is only checked for being non-empty.
				if (seatNo.length() == 0) {
					showTip("请输入席位号!");
					return;
				}
				// All values are captured in final locals, so the OK listener sends exactly what
				// the dialog listed, even if the fields change while it is open.
				ConfirmListDialog dlg = new ConfirmListDialog(MTDBPTransferPage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("划转方向", transferIndex == 0 ? "普通转信用" : "信用转普通"));
				dlg.addPair(new NameValuePair("划转数量", amount));
				dlg.addPair(new NameValuePair("普通股东账号", commonAccount));
				dlg.addPair(new NameValuePair("信用股东账号", creditAccount));
				dlg.addPair(new NameValuePair("席位号", seatNo));
				dlg.setMessage("是否确定提交以上担保品划转委托?");
				dlg.setOnOkListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						requestDBPTransfer(entrustType, creditAccount, commonAccount, code, amount, seatNo);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// 键盘
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		// 设置键盘预览为关
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		// onChange toggles the field currently attached to the keyboard between the stock number
		// and stock letter layouts; any layout other than numbers switches back to numbers.
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

			@Override
			public void onShift() {

			}

			@Override
			public void onDone() {

			}

			@Override
			public void onChange() {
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

		mTransferTypeItem.render("{lbl:划转方向,val:[普通转信用,信用转普通]}");
		mCreditAccountItem.render("{lbl:信用账号}");
		mCommonAccountItem.render("{lbl:普通账号}");
		mSeatNoItem.render("{lbl:　席位号}");
		mCodeItem.render("{lbl:证券代码}");
		mAmountItem.render("{lbl:划转数量}");
		mBtnsItem.render("{btn_clear:清空,btn_submit:划转}");
		
		// Both account lists come from the user returned by getUser(2) and are handed to the items
		// as their values, so the spinner positions match list positions.
		AbstractUserInfo user = UserInfo.getInstance().getUser(2);
		mLstCreditAccounts = user.getSecAccountsForCredit();
		mCreditAccountItem.setValue("val", mLstCreditAccounts);
		mLstCommonAccounts = user.getSecAccountsForStock();
		mCommonAccountItem.setValue("val", mLstCommonAccounts);
		
		// A preset mGoodsCode is written into the code field, which fires the watcher set in
		// initPage and requests a quote when it has six characters; the keyboard then goes
		// straight to the amount field.
		if (mGoodsCode.length() > 0) {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
		}
		else {
			mKeyboardHelper.showKeyboard(mEdtCode,
					R.xml.keyboard_stock_numbers);
		}
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean hasChanged) {
		String name = quotePkg.getGoodsName();
		quotePkg.getGoodsCode();
		mTvName.setText(name);
		mMarketCode = quotePkg.getMarketCode();
		// 按市场代码选中对应的股东账号
		int selIndex = 0;
		for (int i = 0; i < mLstCommonAccounts.size(); ++i) {
			SecAccountInfo item = mLstCommonAccounts.get(i);
			if (item.getMarketCode().equals(mMarketCode)) {
				selIndex = i;
				break;
			}
		}
		mCommonAccountItem.setValue("val", selIndex);
		selIndex = 0;
		for (int i = 0; i < mLstCreditAccounts.size(); ++i) {
			SecAccountInfo item = mLstCreditAccounts.get(i);
			if (item.getMarketCode().equals(mMarketCode)) {
				selIndex = i;
				break;
			}
		}
		mCreditAccountItem.setValue("val", selIndex);
		// Once a quote is shown, input moves on to the amount field.
		mKeyboardHelper.showKeyboard(mEdtAmount,
				R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData(){
		mCodeItem.setValue("val_code", "");
		mCodeItem.setValue("val_name", "");
		mAmountItem.setValue("val", "");
		mKeyboardHelper.showKeyboard(mEdtCode,
				R.xml.keyboard_stock_numbers);
	}
	
	private void requestDBPTransfer(final String entrustType, final String creditAccount,
			final String commonAccount, final String code, final String amount, final String seatNo) {
		TradeManager tradeMgr = TradeManager.getInstance(getContext());
		// The IPackageProxy fills fields in onSend, shows progress from onRequestStart until
		// onRequestFinish, and reports a failed request as a tip.
		tradeMgr.sendData((byte) 9, (short) 3507,
				new IPackageProxy() {

					@Override
					public void onSend(TradeDataHelper pkg) {
						pkg.set("market_code", mMarketCode);
						// sec_account carries the credit account, while the common account and
						// seat go under sec_acc_common and seat_common.
						pkg.set("sec_account", creditAccount);
						pkg.set("sec_code", code);
						pkg.set("entrust_type", entrustType);
						pkg.set("entrust_amt", amount);
						pkg.set("seat_common", seatNo);
						pkg.set("sec_acc_common", commonAccount);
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

					@Override
					public void onReceive(TradeDataHelper pkg) {
						// The reply is checked twice, first the response code and then the result
						// code; either being non-zero shows its message and stops.
						int responseCode = pkg.getResponseCode();
						String responseMsg = pkg.getResponseMsg();
						if (responseCode != 0) {
							showTip(responseMsg);
							return;
						}
						responseCode = pkg.getResultCode();
						responseMsg = pkg.getResultMsg();
						if (responseCode != 0) {
							showTip(responseMsg);
							return;
						}
						int count = pkg.getRowCount();
						responseMsg = pkg.getResultMsg();
						// On success the result message is shown, and dismissing the alert resets
						// the form for the next transfer.
						showAlert(responseMsg, new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
						if (count > 0) {
							pkg.get(0, "entrust_no", "");
						}
					}

				});
	}
	
	private void resetWithoutCode() {
		mTvName.setText("");
		mMarketCode = "";
	}

	@Override
	public void onPageBarMenuItemSelected(int barsn, BarMenuItem menuitem) {
		// Only menu item id 0 is handled, closing the page; other ids are ignored.
		int btnSN = menuitem.getItemId();
		switch (btnSN) {
			case 0:
				finish();
				break;
		}
	}

}
