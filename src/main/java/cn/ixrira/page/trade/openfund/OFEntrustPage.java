/*
 * Order form for an open-end fund, used either for a subscription (认购) or a purchase (申购)
 * depending on mFuncId. "21006" and "21007" choose the wording and request 3301 or 3303. Entering
 * a six-character code sends request 3407, which fills in the name, net value, charge type and
 * status and keeps the ta_code the order needs; any other length clears those fields. Request 3201
 * fills in the available balance. Submit checks the code and amount, shows a confirmation list,
 * then sends the order. A failed reply that carries extend data opens an interactive dialog, and
 * confirming it resends the order with the extend payload. initData renders the form items that
 * initPage looks up, so initPage must run first.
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
import android.widget.TextView;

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
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

/**
 * 我的交易 -- 开放式基金 -- 认购/申购委托
 * 
 * <pre>
 * 此类主要操作基金的委托功能,支持认购，申购
 * </pre>
 */
public class OFEntrustPage extends TradeImpl {

	private FormView mFormView = null;

	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private EditText mEdtCode = null;

	private FormItem mValueItem = null;
	private FormItem mChargeTypeItem = null;
	private FormItem mStatusItem = null;

	private FormItem mBalanceItem = null;
	private TextView mTvBalance = null;
	private FormItem mMoneyItem = null;
	private EditText mEdtMoney = null;

	private FormItem mBtnsItem = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;

	/**
	 * "认购" or "申购", chosen in receiveData from mFuncId. The labels rendered in initData, the
	 * confirmation texts and the bar title all read it, so an unmatched function id leaves them
	 * without the action word.
	 */
	private String mKeywords = "";

	private KeyboardHelper mKeyboardHelper = null;
	private BalanceHelper mBalanceHelper = null;

	/**
	 * Taken from the 3407 reply and sent as ta_code with the order. It is cleared whenever the
	 * code field is edited to any length other than 6.
	 */
	private String mTaCode = "";
	/**
	 * Filled only from the bundle key key_fund_code and copied into the code field in initData.
	 * Codes typed by the user never set it, and resetDataWithoutCode clears it.
	 */
	private String mFundCode = "";

	@Override
	protected void initPage() {

		mFormView = (FormView) findViewById(R.id.ofentrust_form);

		mCodeItem = mFormView.getItem(R.id.ofentrust_item_code);
		mNameItem = mFormView.getItem(R.id.ofentrust_item_name);
		mEdtCode = (EditText) mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run. The page's number keyboard is shown instead.
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// ignored
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// ignored
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String code = mEdtCode.getText().toString();
				// Example: typing "00001" keeps the fields cleared, the sixth digit sends 3407,
				// and deleting one digit clears the fields again, including the amount.
				if (code.length() == 6) {
					requestFundInfo(code);
				} else {
					resetDataWithoutCode();
				}
			}
		});
		mValueItem = mFormView.getItem(R.id.ofentrust_item_value);
		mChargeTypeItem = mFormView.getItem(R.id.ofentrust_item_chargetype);
		mStatusItem = mFormView.getItem(R.id.ofentrust_item_status);
		mBalanceItem = mFormView.getItem(R.id.ofentrust_item_balance);
		mTvBalance = (TextView) mBalanceItem.getView("val");
		mBalanceHelper = new BalanceHelper(mBalanceItem.findViewById(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Retry asks again for currency "0", the same as requestData.
				requestBalance("0");
			}
		});
		mMoneyItem = mFormView.getItem(R.id.ofentrust_item_money);
		mEdtMoney = (EditText) mMoneyItem.getView("val");
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		mBtnsItem = mFormView.getItem(R.id.ofentrust_item_btns);
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				resetData();
			}
		});
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				final String code = mEdtCode.getText().toString();
				final String name = (String) mNameItem.getValue("val");
				// Each check returns an error text or null. The first error is shown and nothing
				// is sent.
				String error = CheckInputUtils.checkCode("基金代码", code, 6);
				if (error != null) {
					showTip(error);
					return;
				}
				final String money = mEdtMoney.getText().toString();
				error = CheckInputUtils.checkMoney(mKeywords + "金额", money);
				if (error != null) {
					showTip(error);
					return;
				}

				ConfirmListDialog dlg = new ConfirmListDialog(OFEntrustPage.this);
				dlg.setTitle("委托确认");
				dlg.setMessage("是否确认提交以上" + mKeywords + "委托?");
				dlg.addPair(new NameValuePair("基金名称", name));
				dlg.addPair(new NameValuePair("基金代码", code));
				dlg.addPair(new NameValuePair(mKeywords + "金额", money));
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// If mFuncId matches neither id, pressing OK closes nothing and sends
						// nothing.
						if ("21006".equals(mFuncId)) {
							requestEntrust((short) 3301, code, money);
						} else if ("21007".equals(mFuncId)) {
							requestEntrust((short) 3303, code, money);
						}
					}
				});
				dlg.show();
			}
		});

	}

	@Override
	protected void initData() {
		// Binds the custom keyboard to the page's keyboard view. The touch listeners set in
		// initPage use this helper, so they depend on this having run.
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
				// The change key switches the focused field between the number and letter layouts.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		mCodeItem.render("{lbl:基金代码}");
		mNameItem.render("{lbl:基金名称}");
		mValueItem.render("{lbl:基金净值}");
		mChargeTypeItem.render("{lbl:收费方式}");
		mStatusItem.render("{lbl:基金状态}");
		mMoneyItem.render("{lbl:" + mKeywords + "金额}");
		mBtnsItem.render("{btn_submit:" + mKeywords + "}");
		mBalanceItem.render("{lbl:可用资金}");
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		// Setting the text fires the watcher, so a preset six-character code sends 3407 at once.
		mEdtCode.setText(mFundCode);
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		// With a preset six-character code the balance is requested when the fund info request
		// finishes, so it is skipped here to avoid a second 3201.
		if (mFundCode.length() != 6) {
			requestData();
		}
	}

	@Override
	public void requestData() {
		requestBalance("0");
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// mFuncId is compared only after the base class has handled the bundle.
		super.receiveData(bundle);
		if (bundle != null) {
			if (bundle.containsKey("key_fund_code")) {
				mFundCode = bundle.getString("key_fund_code");
			}
			if ("21006".equals(mFuncId)) {
				mKeywords = "认购";
			} else if ("21007".equals(mFuncId)) {
				mKeywords = "申购";
			}
		}

	}

	@Override
	protected void resetData() {
		// Clearing the text already fires the watcher's reset. The keyboard is then moved back to
		// the code field.
		mEdtCode.setText("");
		resetDataWithoutCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	private void resetDataWithoutCode() {
		mNameItem.setValue("val", "");
		mStatusItem.setValue("val", "");
		mValueItem.setValue("val", "");
		mChargeTypeItem.setValue("val", "");
		mEdtMoney.setText("");
		mFundCode = "";
		mTaCode = "";
	}

	private void requestBalance(final String currency) {
		// 3201
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The balance helper shows loading and retry for this request only.
		tradeManager.sendData((short) 3201, new PackageProxyImpl(mBalanceHelper) {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("currency", currency);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				if (responseCode != 0) {
					showTip(helper.getResponseMsg());
				} else {
					int resultCode = helper.getResultCode();
					if (resultCode != 0) {
						showTip(helper.getResultMsg());
					} else {
						int rowCount = helper.getRowCount();
						if (rowCount > 0) {
							// Shows the first row's enable_balance, or "--" when that value or
							// every row is missing.
							mTvBalance.setText(helper.get(0, "enable_balance", "--"));
						} else {
							mTvBalance.setText("--");
						}
					}

				}
			}

		});
	}

	private void requestEntrust(final short funcId, final String code, final String money) {
		// The first attempt goes out with empty extend data.
		requestEntrust("", funcId, code, money);
	}

	private void requestEntrust(final String extendData, final short funcId, final String code, final String money) {
		// 3301/3303
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// Uses its own proxy so the whole page shows a progress indicator while the order is
		// pending.
		tradeManager.sendData(funcId, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("ta_code", mTaCode);
				helper.set("ta_account", "");
				helper.set("fund_code", code);
				helper.set("entrust_amt", "");
				helper.set("entrust_balance", money);
				// The remaining order fields are sent blank, except subscribe_method, which is
				// always "1".
				helper.set("subscribe_method", "1");
				helper.set("charge_type", "");
				helper.set("is_chk_risk", "");
				helper.set("extend_data", extendData);
			}

			@Override
			public void onReceive(final TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					// A failed reply with extend data leads to a dialog whose confirmation resends
					// the same function id, code and amount with getExtendUsable() as extend_data,
					// so this exchange can repeat.
					if (helper.hasExtendData()) {
						showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								requestEntrust(helper.getExtendUsable(), funcId, code, money);
							}
						});
					} else {
						showTip(responseMsg);
					}

				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// Only when the user dismisses the success alert is the form cleared and
						// the balance reloaded.
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface arg0) {
								resetData();
								requestData();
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
				showTip(msg);
			}
		});

	}

	private void requestFundInfo(final String code) {
		// 3407
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3407, new IPackageProxy() {

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_code", code);
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
				// mFundCode is 6 long only for a code preset from the bundle, so typed codes do
				// not trigger a balance refresh here.
				if (mFundCode.length() == 6) {
					requestBalance("0");
				}
			}

			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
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
						int rowCount = helper.getRowCount();
						// With zero rows the displayed fields and mTaCode keep whatever they held
						// before.
						if (rowCount > 0) {
							String fundValue = helper.get(0, "fund_nav", "");
							String fundStatus = helper.get(0, "fund_status_name", "");
							String chargeName = helper.get(0, "charge_name", "");
							String fundName = helper.get(0, "fund_name", "");
							mTaCode = helper.get(0, "ta_code", "");

							mValueItem.setValue("val", fundValue);
							mStatusItem.setValue("val", fundStatus);
							mNameItem.setValue("val", fundName);
							mChargeTypeItem.setValue("val", chargeName);
							// After the fund is found, the keyboard moves to the amount field for
							// the next input.
							mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);

						}
					}
				}
			}
		});
	}

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Item 1 is expected to be a text item; its title shows the action word.
		BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
		titleItem.getItemView().setText("基金" + mKeywords);
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Bar item 0 closes the page.
		if (itemId == 0) {
			this.finish();
		}
	}
}
