/*
 * Fund account opening form for one fund company whose code and name come from receiveData. A
 * spinner picks between the two OPENTYPE_NAMES options, and the account field is shown only for
 * index 1. Submit checks that field when it is visible, lists the choices in a confirm dialog, and
 * only after OK sends trade request 3313 with ta_code and ta_account. initData must create
 * mKeyboardHelper before any listener calls it, and a success alert resets the form when it is
 * dismissed.
 */
package cn.ixrira.page.trade.openfund;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

/**
 * 基金开户
 */
public class OFOpenPage extends TradeImpl {

	private FormView mFormView = null;
	private FormItem mCompanyItem = null;
	private FormItem mOpenTypeItem = null;
	private FormItem mAccountItem = null;
	private EditText mEdtAccount = null;
	private FormItem mBtnItem = null;
	private Button mBtnSubmit = null;
	private Spinner mSpOpenType = null;

	private String mTaName = "";
	private String mTaCode = "";
	/**
	 * Indexed by the spinner position, so its order must match the options rendered in initData.
	 */
	private String[] OPENTYPE_NAMES = { "新开账户", "增加账户" };
	
	private KeyboardHelper mKeyboardHelper = null;

	public static final String EXTRA_KEY_TA_CODE = "key_ta_code";
	public static final String EXTRA_KEY_TA_NAME = "key_ta_name";

	@Override
	protected void initPage() {

		mFormView = (FormView) findViewById(R.id.ofopen_form);

		// 基金公司
		mCompanyItem = mFormView.getItem(R.id.ofopen_item_company);

		// 开户类型
		mOpenTypeItem = mFormView.getItem(R.id.ofopen_item_opentype);
		mSpOpenType = (Spinner) mOpenTypeItem.getView("val");
		mSpOpenType
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						int pos = position;
						// Position 0 hides the account field and any other position shows it.
						// Selecting position 1 shows the field and opens the numeric keyboard;
						// position 0 hides the keyboard.
						mAccountItem.setVisibility(pos == 0 ? View.GONE
								: View.VISIBLE);
						
						if(mAccountItem.getVisibility() == View.VISIBLE){
							mKeyboardHelper.showKeyboard(mEdtAccount, R.xml.keyboard_stock_numbers);
						}else {
							mKeyboardHelper.hideKeyboard();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// 基金账号
		mAccountItem = mFormView.getItem(R.id.ofopen_item_account);
		mEdtAccount = (EditText) mAccountItem.getView("val");
		mEdtAccount.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and the custom keyboard is shown instead.
				mKeyboardHelper.showKeyboard(mEdtAccount,
						R.xml.keyboard_stock_numbers);
				return true;
			}
		});

		// 按钮
		mBtnItem = mFormView.getItem(R.id.ofopen_item_btn);
		mBtnSubmit = (Button) mBtnItem.getView("btn");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// While the field is hidden, an empty account is sent.
				String taAccount = "";
				if (mAccountItem.getVisibility() == View.VISIBLE) {
					// 增加账户，需要进行必要性检查
					taAccount = mEdtAccount.getText().toString();
					if (taAccount.length() == 0) {
						showTip("请输入基金账号!");
						return;
					}
				}

				// The spinner's selected index, which also indexes OPENTYPE_NAMES.
				final int pos = (Integer) (mOpenTypeItem.getValue("val"));
				final String taAccount2 = taAccount;

				// 二次确认
				ConfirmListDialog dlg = new ConfirmListDialog(OFOpenPage.this);
				dlg.setTitle("委托提示");
				dlg.setMessage("是否确定提交以上开户请求?");
				dlg.addPair("基金公司", mTaName);
				dlg.addPair("开户类型", OPENTYPE_NAMES[pos]);
				// Only index 1 shows the account row in the dialog.
				if (pos == 1) {
					dlg.addPair("基金账号", taAccount2);
				}
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestFundOpen(mTaCode, taAccount2);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// 数字键盘
		mKeyboardHelper = new KeyboardHelper(getContext(),
				getKeyboardView());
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
						// The change key switches the same EditText between the number and letter
						// layouts.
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

		// mTaName is built into the render string as it stands at this moment.
		mCompanyItem.render("{lbl:基金公司,val:\"" + mTaName + "\"}");
		// Option order matches OPENTYPE_NAMES.
		mOpenTypeItem.render("{lbl:开户类型,val:[新开账户,增加账户]}");
		mAccountItem.render("{lbl:基金账号}");
		mBtnItem.render("{btn:开户}");
	}
	
	@Override
	protected void resetData() {
		// Clears the account, then shows the numeric keyboard again if the field is still visible.
		mAccountItem.setValue("val", "");
		
		if(mAccountItem.getVisibility() == View.VISIBLE){
			mKeyboardHelper.showKeyboard(mEdtAccount, R.xml.keyboard_stock_numbers);
		}
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if (bundle != null) {
			// A missing key keeps the empty default.
			if (bundle.containsKey(EXTRA_KEY_TA_CODE)) {
				mTaCode = bundle.getString(EXTRA_KEY_TA_CODE);
			}

			if (bundle.containsKey(EXTRA_KEY_TA_NAME)) {
				mTaName = bundle.getString(EXTRA_KEY_TA_NAME);
			}
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		requestData();
	}

	@Override
	public void requestData() {
	}

	private void requestFundOpen(final String taCode, final String taAccount) {
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 3313, new IPackageProxy() {

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("ta_code", taCode);
				helper.set("ta_account", taAccount);
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onRequestFail(String errmsg) {
				showTip(errmsg);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// Same two-level check as other requests. A non-zero code shows its message; on
				// success the result message appears in an alert, and the form resets when the
				// alert is dismissed.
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
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface arg0) {
								resetData();
							}
						});
					}
				}
			}
		});
	}

	private void requestUserInfo() {
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.sendData((short) 3215, new IPackageProxy() {

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onSend(TradeDataHelper helper) {

			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onRequestFail(String errmsg) {
				showTip(errmsg);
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
					}
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Only item 0, which closes the page, is handled.
		if (itemId == 0) {
			finish();
		}
	}

}
