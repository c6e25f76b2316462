/*
 * Lets the user set how a fund pays its dividends. Typing a six-character fund code sends a
 * share-info request that fills in the fund name and the TA code and account. Submit shows the
 * code, name and chosen method in a confirm dialog, then sends a bonus-setting request with those
 * values. The TA fields are state shared by the two requests: the text watcher clears them, the
 * lookup fills them and the submit request reads them. A successful submit shows the server's
 * message and resets the form once that alert is dismissed.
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

public class OFBonusSetPage extends TradeImpl{

	/**
	 * Bundle key read by receiveData; initData puts its value into the code field.
	 */
	public final static String EXTRA_KEY_FUND_CODE="key_fund_code";

	private FormView mFormView = null;
	private FormItem mCodeItem = null;
	private FormItem mNameItem = null;
	private EditText mEdtCode = null;
	private FormItem mBonusTypeItem = null;
	private FormItem mBtnsItem = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	/**
	 * Kept parallel to BONUSTYPE_NAMES and to the option list rendered into the bonus-type item.
	 * The selected index picks both the code sent as div_method and the label shown for
	 * confirmation, so index 1 gives "1" and "红利转投". Reordering one of the three without the
	 * others sends a method that differs from the one shown.
	 */
	private String[] BONUSTYPE = new String[] { "2", "1" };
	private String[] BONUSTYPE_NAMES = new String[] { "现金分红", "红利转投" };

	/**
	 * These two fields are set only by a share-info lookup that succeeds with at least one row,
	 * and cleared whenever the code text changes. Submit sends whatever values they hold at that moment.
	 */
	private String mTaCode = "";
	private String mTaAccount = "";
	/**
	 * Preset code from receiveData; it stays empty when the bundle lacks the key.
	 */
	private String mFundCode="";

	private KeyboardHelper mKeyboardHelper = null;

	@Override
	protected void initPage() {

		mFormView = (FormView) findViewById(R.id.ofbonusset_form);
		mCodeItem = mFormView.getItem(R.id.ofbonusset_item_code);
		mNameItem = mFormView.getItem(R.id.ofbonusset_item_name);
		mEdtCode = (EditText) mCodeItem.getView("val");

		// Touching the code field opens the helper's numeric stock keyboard. Returning true
		// consumes the touch, so the default touch handling does not run.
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

				// Each edit drops the name and TA values that belonged to the previous code, so
				// they can't pair with a new one. A lookup starts only at exactly six characters:
				// typing the sixth digit triggers it, and deleting one clears the fields again.
				String code = mEdtCode.getText().toString();
				mNameItem.setValue("val", "");
				mTaCode = "";
				mTaAccount = "";
				if (code.length() == 6) {
					requestShareInfo(code);
				}
			}
		});

		mBonusTypeItem = mFormView.getItem(R.id.ofbonusset_item_bonustype);

		mBtnsItem = mFormView.getItem(R.id.ofbonusset_item_btns);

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

				final String code = mEdtCode.getText().toString();
				String name = (String) mNameItem.getValue("val");

				if (code.length() == 0) {
					showTip("请输入基金代码!");
				} else if (code.length() != 6) {
					showTip("基金代码输入不正确，请重新输入!");
				} else {

					// The item's value is the selected position in the rendered option list,
					// unboxed from Integer.
					int bonusIndex = (Integer) mBonusTypeItem.getValue("val");

					final String bonusType = BONUSTYPE[bonusIndex];
					String bonusTypeName = BONUSTYPE_NAMES[bonusIndex];

					ConfirmListDialog dlg = new ConfirmListDialog(
							OFBonusSetPage.this);
					dlg.setTitle("委托提示");
					dlg.setMessage("是否确定提交以上分红设置委托?");
					dlg.addPair(new NameValuePair("基金代码", code));
					dlg.addPair(new NameValuePair("基金名称", name));
					dlg.addPair(new NameValuePair("分红方式", bonusTypeName));
					// The request is sent only when the user confirms; code and bonusType are
					// final so the listener captures them.
					dlg.setOnOkListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							requestBonusSet(code, bonusType);
						}
					});
					dlg.show();
				}
			}
		});
	}

	@Override
	protected void initData() {

		// The keyboard helper is created here, so the touch listener and resetData depend on
		// initData having run first.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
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
						// Toggles the same edit text between the numeric and letter stock
						// keyboards.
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

		// Gives each item its label, gives the bonus-type item its option list (whose order must
		// match BONUSTYPE) and sets both button captions.
		mCodeItem.render("{lbl:基金代码}");
		mNameItem.render("{lbl:基金名称}");
		mBonusTypeItem.render("{lbl:分红方式,val:[现金分红,红利转投]}");
		mBtnsItem.render("{btn_clear:清空,btn_submit:提交}");

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		
		// This runs last, after the keyboard helper and the items are ready. Setting the text
		// fires the text watcher, so a six-character preset code starts a share-info lookup at
		// once.
		mEdtCode.setText(mFundCode);
	}

	@Override
	protected void resetData() {

		// Clearing the text also fires the watcher, which clears the same name and TA fields that
		// are reset below.
		mEdtCode.setText("");
		mNameItem.setValue("val", "");

		mTaCode = "";
		mTaAccount = "";

		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle) {

		if (bundle != null && bundle.containsKey(EXTRA_KEY_FUND_CODE)) {
			mFundCode = bundle.getString(EXTRA_KEY_FUND_CODE);
		}
	}

	/**
	 * Sends request 3311 with the fund code, the TA values from the last lookup, an empty
	 * charge_type and the dividend method. A progress indicator shows between start and finish. A
	 * transport failure, a nonzero response code or a nonzero result code each show a tip with the
	 * matching message.
	 */
	private void requestBonusSet(final String code, final String bonusType) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3311,
				new IPackageProxy() {

					@Override
					public void onSend(TradeDataHelper helper) {

						helper.set("fund_code", code);
						helper.set("ta_code", mTaCode);
						helper.set("ta_account", mTaAccount);
						helper.set("charge_type", "");
						helper.set("div_method", bonusType);
					}

					@Override
					public void onRequestFail(String error) {
						showTip(error);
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

								String msg = helper.getResultMsg();
								// Dismissing the alert resets the whole form for the next entry.
								showAlert(msg,new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface arg0) {
										resetData();
									}
								});

								int rowCount = helper.getRowCount();
								if (rowCount > 0) {
									String entrustNo = helper.get(0,
											"entrust_no", "");
								}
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
				});
	}

	/**
	 * Sends request 3401 for the given code. On success the first row supplies the fund name, TA
	 * code and TA account, each defaulting to an empty string if the column is absent. If there
	 * are no rows or an error code comes back, the fields keep the empty values the watcher set.
	 */
	private void requestShareInfo(final String code) {

		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 3401,
				new IPackageProxy() {

					@Override
					public void onSend(TradeDataHelper helper) {

						helper.set("fund_code", code);
					}

					@Override
					public void onRequestFail(String error) {
						showTip(error);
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
								if (rowCount > 0) {

									String fundName = helper.get(0, "fund_name",
											"");
									mNameItem.setValue("val", fundName);

									mTaCode = helper.get(0, "ta_code", "");
									mTaAccount = helper
											.get(0, "ta_account", "");
								}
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
				});
	}

	@Override
	public void onPageBarMenuItemSelected(int id, BarMenuItem menuitem) {

		// Menu item 0 closes the page.
		int itemId = menuitem.getItemId();

		if (itemId == 0) {
			finish();
		}
	}
}
