/*
 * Lets the user redeem shares of an open-end fund. Typing a six-character fund code sends a 3401
 * lookup, which fills in the fund's name, net value, status and redeemable share. The lookup also
 * caches the TA code and TA account. Submitting checks the code and share, shows a confirmation
 * list, and on OK sends a 3305 redeem request that uses the cached TA fields. A custom keyboard
 * helper, built in initData, handles typing in both edit fields. A fund code passed through
 * receiveData reaches the code field only if it is stored before initData runs.
 */
package cn.ixrira.page.trade.openfund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

/**
 * 基金赎回页面<br>
 */
public class OFRedeemPage extends TradeImpl {
	/**
	 * Bundle key read by receiveData; its string value becomes the initial text of the fund code
	 * field.
	 */
	public final static String EXTRA_KEY_FUND_CODE = "key_fund_code";
	
	private FormView mFormView = null;
	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private EditText mEdtCode = null;
	private FormItem mValueItem = null;
	private FormItem mRedeemTypeItem = null;
	private FormItem mStatusItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mShareItem = null;
	private EditText mEdtShare = null;
	private FormItem mBtnsItem = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;

	/**
	 * Filled only by a successful 3401 lookup that returns rows, and reset to empty at the start
	 * of every lookup.
	 */
	private String mTaCode = "";
	private String mTaAccount = "";
	
	/**
	 * Built in initData, but the touch listeners attached in initPage dereference it, so it must
	 * exist before any touch on the edit fields.
	 */
	private KeyboardHelper mKeyboardHelper = null;
	
	/**
	 * Parallel arrays indexed by the redeem-type selection: index 0 sends "0" and shows 巨额取消,
	 * index 1 sends "1" and shows 巨额顺延; their order must match the options rendered in initData.
	 */
	protected String[] LARGEREDEEM_VALUES = { "0", "1" };
	protected String[] LARGEREDEEM_NAMES = { "巨额取消", "巨额顺延" };
	
	/**
	 * Stays an empty string when no bundle or key is received.
	 */
	private String mFundCode ="";
	
	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.ofredeem_form);
		
		mCodeItem = mFormView.getItem(R.id.ofredeem_item_code);
		mNameItem = mFormView.getItem(R.id.ofredeem_item_name);
		mEdtCode = (EditText) mCodeItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the helper's numeric layout is shown.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Fires on any change whose result is exactly six characters, including setText from
			// initData; typing "00001" sends nothing and the sixth digit sends 3401, while
			// resetData's empty text sends nothing.
			public void afterTextChanged(Editable s) {
				String code = mEdtCode.getText().toString();
				if (code.length() == 6) {
					requestShareInfo(code);
				}
			}
		});
		
		mValueItem = mFormView.getItem(R.id.ofredeem_item_value);
		mRedeemTypeItem = mFormView.getItem(R.id.ofredeem_item_redeemtype);
		mStatusItem = mFormView.getItem(R.id.ofredeem_item_status);
		mBalanceItem = mFormView.getItem(R.id.ofredeem_item_balance);
		mShareItem = mFormView.getItem(R.id.ofredeem_item_share);
		mEdtShare = (EditText) mShareItem.getView("val");
		mEdtShare.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtShare, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.ofredeem_item_btns);
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				resetData();
			}
		});
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String code = mEdtCode.getText().toString();
				final String name = (String) mNameItem.getValue("val");
				
				// The checks run in order, so an empty code is reported before a wrong length, and
				// the share is only read once the code passes.
				if (code.length() == 0) {
					showTip("请输入基金代码!");
					return;
				}
				if (code.length() != 6) {
					showTip("基金代码输入不正确，请确认后重新输入!");
					return;
				}
				
				final String share = mEdtShare.getText().toString();
				if (share.length() == 0) {
					showTip("请输入赎回份额!");
					return;
				}
				// Text that parseDouble rejects, such as "1.2.3", shows a format tip, and any
				// value that parses to zero, such as "0.00", is refused.
				try {
					double number = Double.parseDouble(share);
					if (number == 0) {
						showTip("赎回份额不能为0!");
						return;
					}
				}
				catch (Exception e) {
					showTip("赎回份额输入不正确!");
					return;
				}
				
				// The form returns the selected option's index as an Integer, and this index picks
				// both the value sent and the label shown in the dialog.
				int selRedeemType = (Integer) mRedeemTypeItem.getValue("val");
				final String largeRedeemType = LARGEREDEEM_VALUES[selRedeemType];
				
				ConfirmListDialog dlg = new ConfirmListDialog(OFRedeemPage.this);
				dlg.setTitle("委托确认");
				dlg.setMessage("是否确认提交以上赎回委托?");
				dlg.addPair(new NameValuePair("基金名称", name));
				dlg.addPair(new NameValuePair("基金代码", code));
				dlg.addPair(new NameValuePair("赎回份额", share));
				dlg.addPair(new NameValuePair("巨额赎回", LARGEREDEEM_NAMES[selRedeemType]));
				// The redeem is sent only from the dialog's OK callback, using the code, share and
				// type captured when the dialog was built.
				dlg.setOnOkListener(new View.OnClickListener() {
					public void onClick(View v) {
						requestRedeem(code, share, largeRedeemType);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		// Turns off the pop-up preview for keys; the keyboard view itself comes from the base
		// page.
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false); // 按键不要显示预览框
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			public void onShift() {
			}

			public void onDone() {
			}

			// Switches the currently attached edit field between the numeric and letter layouts,
			// so each press of the change key flips back and forth.
			public void onChange() {
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}
				else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		mCodeItem.render("{lbl:基金代码}");
		mNameItem.render("{lbl:基金名称}");
		mValueItem.render("{lbl:基金净值}");
		mStatusItem.render("{lbl:基金状态}");
		// The option order here sets the indices used to look up LARGEREDEEM_VALUES and
		// LARGEREDEEM_NAMES.
		mRedeemTypeItem.render("{lbl:巨额赎回,val:[巨额取消,巨额顺延]}");
		mShareItem.render("{lbl:赎回份额}");
		mBtnsItem.render("{btn_submit:赎回}");
		mBalanceItem.render("{lbl:可赎份额}");
		
		// The keyboard is attached before setText, so a six-character code from the bundle starts
		// the share lookup at once, and the keyboard can then move to the share field.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		mEdtCode.setText(mFundCode);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// requestData has an empty body, so resuming does nothing beyond the base class behaviour.
		requestData();
	}

	@Override
	public void requestData() {
	}
	
	@Override
	protected void resetData() {
		// Clearing the code leaves zero characters, so the TextWatcher sends no lookup; the
		// redeem-type selection and the cached TA fields are left as they are.
		mEdtCode.setText("");
		mEdtShare.setText("");
		mNameItem.setValue("val", "");
		mCodeItem.setValue("val", "");
		mStatusItem.setValue("val", "");
		mBalanceItem.setValue("val", "");
		mValueItem.setValue("val", "");
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// If the bundle is null or lacks the key, mFundCode keeps its previous value.
		if (bundle!=null) {
			if (bundle.containsKey(EXTRA_KEY_FUND_CODE)) {
				mFundCode = bundle.getString(EXTRA_KEY_FUND_CODE);
			}
		}
	}
	
	/**
	 * 发送基金赎回请求
	 */
	private void requestRedeem(final String code, final String amount, final String redeemType) {
		// Sends request 3305 with the TA code and account cached from the last share lookup; if
		// that lookup failed or returned no rows they are empty strings.
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3305, new IPackageProxy() {
			public void onSend(TradeDataHelper helper) {
				helper.set("ta_code", mTaCode);
				helper.set("ta_account", mTaAccount);
				helper.set("fund_code", code);
				helper.set("entrust_amt", amount);
				helper.set("large_redeem", redeemType);
			}

			public void onRequestStart() {
				showProgress();
			}

			public void onRequestFinish() {
				dismissProgress();
			}

			public void onRequestFail(String message) {
				showTip(message);
			}

			public void onReceive(TradeDataHelper data) {
				int responseCode = data.getResponseCode();
				String responseMsg = data.getResponseMsg();
				// Success needs two checks: the transport responseCode must be 0 and then the
				// business resultCode must be 0; either failure shows its own message.
				if (responseCode != 0) {
					showTip(responseMsg);
				}
				else {
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					}
					else {
						// Dismissing the success alert clears the form, so the next order starts
						// from an empty code field.
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
						int rows = data.getRowCount();
						if (rows > 0) {
							String entrust_no = data.get(0, "entrust_no", "");
							data.getResultMsg();
						}
					}
				}
			}
		});
	}
	
	/**
	 * 发送基金份额请求
	 */
	private void requestShareInfo(final String code) {
		// Cleared before sending, so if this lookup fails, a later redeem sends empty TA fields
		// rather than those of the previous fund.
		mTaCode = "";
		mTaAccount = "";
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3401, new IPackageProxy() {
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_code", code);
			}

			public void onRequestStart() {
				showProgress();
			}

			public void onRequestFinish() {
				dismissProgress();
			}

			public void onRequestFail(String message) {
				showTip(message);
			}

			public void onReceive(TradeDataHelper data) {
				int responseCode = data.getResponseCode();
				String responseMsg = data.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				}
				else {
					int resultCode = data.getResultCode();
					String resultMsg = data.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					}
					else {
						int rows = data.getRowCount();
						// Only the first row is read; with no rows the form keeps its earlier
						// values and the cached TA fields stay empty.
						if (rows > 0) {
							String nav = data.get(0, "fund_nav", "");
							String status = data.get(0, "fund_status_name", "");
							String fundname = data.get(0, "fund_name", "");
							
							String share = data.get(0, "enable_amt", "");
							mTaCode = data.get(0, "ta_code", "");
							mTaAccount = data.get(0, "ta_account", "");
							
							mValueItem.setValue("val", nav);
							mStatusItem.setValue("val", status);
							mNameItem.setValue("val", fundname);
							mBalanceItem.setValue("val", share);
							
							// Once the fund data is shown, the custom keyboard moves to the share
							// field for the next input step.
							mKeyboardHelper.showKeyboard(mEdtShare, R.xml.keyboard_stock_numbers);
						}
					}
				}
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Only item id 0 is handled and it closes the page; any other menu id is ignored.
		if (itemId == 0) {
			// 返回菜单
			finish();
		}
	}
}
