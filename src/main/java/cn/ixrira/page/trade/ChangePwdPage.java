/*
 * Lets the user change one of three kinds of password for the logged-in trading account, using
 * old, new and confirm fields typed on an in-page keyboard. receiveData picks the kind from the
 * extras. initData turns that kind into the title, builds the KeyboardHelper and shows the masked
 * account. initPage wires the fields and the submit button. Submit checks the fields locally, asks
 * for confirmation, then requestChangePwd sends the request through TradeManager, and a success
 * clears the form through resetData.
 */
package cn.ixrira.page.trade;

import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;

import com.gallenia.libs.helper.KeyboardHelper;

/**
 * 密码修改
 */
public class ChangePwdPage extends TradePageImpl {

	// 密码类型(密码类型有：T：交易密码；C：资金密码；A：通讯密码)
	public static final String EXTRA_KEY_PWDTYPE = "key_pwdtype";

	private EditText mEdtOldPwd = null; // 原始密码
	private EditText mEdtNewPwd = null; // 新密码
	private EditText mEdtConfirmPwd = null; // 确认密码
	private Button mBtnSubmit = null;
	/**
	 * Stays empty unless the extras carry EXTRA_KEY_PWDTYPE. An empty or unrecognised value keeps
	 * the default title and is still sent as pwd_type.
	 */
	private String mPwdType = ""; // 密码类型
	private String mTitle = "修改密码"; // 标题
	private TextView mTvTitle = null; // 标题
	private TextView mTvAccount = null; // 交易账号

	public static final String TYPE_TRADE_PWD = "T"; // 交易密码
	public static final String TYPE_MONEY_PWD = "C"; // 资金密码
	public static final String TYPE_AUTH_PWD = "A"; // 通讯密码

	private KeyboardHelper mKeyboardHelper = null;

	/**
	 * Two keyboard layout ids from the base class. Every field opens on mXmlS2Q, and onChange
	 * swaps between the two.
	 */
	private int mXmlS2Q = 0;
	private int mXmlQ2S = 0;

	@Override
	protected void initPage() {
		setContentView(getResourceId("layout", "layout_changepwd"));

		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();

		mEdtOldPwd = (EditText) findViewById(getResourceId("id",
				"changepwd_edt_oldpwd"));
		// Returning true consumes the touch, so the EditText's own touch handling never runs and
		// input comes only from the KeyboardHelper view. mKeyboardHelper is only created in
		// initData, and these listeners need it to exist by then.
		mEdtOldPwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtOldPwd, mXmlS2Q);
				return true;
			}
		});
		mEdtNewPwd = (EditText) findViewById(getResourceId("id",
				"changepwd_edt_newpwd"));
		mEdtNewPwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtNewPwd, mXmlS2Q);
				return true;
			}
		});
		mEdtConfirmPwd = (EditText) findViewById(getResourceId("id",
				"changepwd_edt_confirmpwd"));
		mEdtConfirmPwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtConfirmPwd, mXmlS2Q);
				return true;
			}
		});
		mBtnSubmit = (Button) findViewById(getResourceId("id",
				"changepwd_btn_submit"));
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 验证旧密码
				final String oldPwd = mEdtOldPwd.getText().toString();
				// The checks run in a fixed order and stop at the first failure. For example, old
				// "abc" and new "abc" show the same-password tip before the confirm field is read.
				if (oldPwd.length() == 0) {
					showTip("请输入旧的密码!");
					return;
				}

				// 验证新密码
				final String newPwd = mEdtNewPwd.getText().toString();
				if (newPwd.length() == 0) {
					showTip("请输入新的密码!");
					return;
				}

				// 新密码不可以和旧的密码一样
				if (oldPwd.equals(newPwd)) {
					showTip("新的密码与旧的密码相同，请重新输入!");
					return;
				}

				// 验证确认密码
				String conformPwd = mEdtConfirmPwd.getText().toString();
				if (conformPwd.length() == 0) {
					showTip("请输入确认密码!");
					return;
				}

				// 验证新密码与确认密码是否相同
				if (!conformPwd.equals(newPwd)) {
					showTip("确认密码与新的密码不相同，请重新输入!");
					return;
				}

				// 发送委托
				showConfirm("委托提示", "是否确定" + mTitle + "?",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// oldPwd and newPwd were captured when the button was clicked, so
								// edits made while the dialog is open are not sent.
								requestChangePwd(oldPwd, newPwd);
							}
						});
			}
		});
		mTvAccount = (TextView) findViewById(getResourceId("id",
				"changepwd_tv_account"));
		mTvTitle = (TextView) findViewById(getResourceId("id",
				"changepwd_tv_title"));

		ImageView mIvBack = (ImageView)findViewById(getResourceId("id", "changepwd_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void initData() {
		if (TYPE_TRADE_PWD.equals(this.mPwdType)) {
			mTitle = "修改交易密码";
		} else if (TYPE_MONEY_PWD.equals(this.mPwdType)) {
			mTitle = "修改资金密码";
		} else if (TYPE_AUTH_PWD.equals(this.mPwdType)) {
			mTitle = "修改通讯密码";
		}
		if (mTvTitle != null) {
			mTvTitle.setText(mTitle);
		}

		mKeyboardHelper = new KeyboardHelper(getContext(),
				(KeyboardView) findViewById(getResourceId("id",
						"changepwd_keyboardview")));
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false); // 设置放大提示不可用
		mKeyboardHelper
				.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {

					@Override
					public boolean onKeyDown(EditText editText, int primaryCode) {
						// Delete wipes the whole password field rather than one character and
						// reports the key as handled. Any other key or field returns false.
						boolean result = false;
						if (primaryCode == Keyboard.KEYCODE_DELETE &&
								(editText == mEdtNewPwd
								|| editText == mEdtOldPwd || editText == mEdtConfirmPwd)) {
							editText.setText("");
							result = true;
						}
						return result;
					}
				});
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
						// Swaps layouts for whichever field is currently attached to the helper.
						if (mKeyboardHelper.getKeyboardXml() == mXmlS2Q) {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(), mXmlQ2S);
						} else {
							mKeyboardHelper.showKeyboard(
									mKeyboardHelper.getEditText(), mXmlS2Q);
						}
					}
				});

		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(mLoginType);
		LoginAccountInfo accountInfo = userInfo.getCurrLoginAccount();
		String account = accountInfo.getAccount();
		StringBuffer newAccount = new StringBuffer();

		// Keeps the first and last two characters and replaces the rest with stars, so "12345678"
		// (length 8) becomes "12" + 4 stars + "78". An account of four characters or fewer leaves
		// newAccount empty, and the label shows nothing.
		int len = account.length();
		if (len > 4) {
			newAccount.append(account.substring(0, 2));
			for (int i = 0; i < len - 4; i++) {
				newAccount.append("*");
			}
			newAccount.append(account.substring(len - 2));
		}
		if (mTvAccount != null) {
			mTvAccount.setText(newAccount);
		}

		mKeyboardHelper.showKeyboard(mEdtOldPwd, mXmlS2Q);
	}

	@Override
	protected void resetData() {
		mEdtOldPwd.setText("");
		mEdtNewPwd.setText("");
		mEdtConfirmPwd.setText("");
		// Clears all three fields and puts the keyboard back on the old-password field, as when
		// the page first loads.
		mKeyboardHelper.showKeyboard(mEdtOldPwd, mXmlS2Q);
	}

	@Override
	protected void receiveData(Bundle extras) {
		if (extras != null) {
			// The base class sees the extras only when they are non-null. mPwdType is set here so
			// that initData can read it to choose the title.
			super.receiveData(extras);
			if (extras.containsKey(EXTRA_KEY_PWDTYPE)) {
				this.mPwdType = extras.getString(EXTRA_KEY_PWDTYPE);
			}
		}
	}

	/**
	 * 执行修改密码
	 * 
	 * @param oldPwd
	 * @param newPwd
	 */
	private void requestChangePwd(final String oldPwd, final String newPwd) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The callbacks below fill the request fields, drive the progress indicator and handle the
		// reply.
		tradeManager.sendData(getBizType(), (short) 3003,
				new IPackageProxy() {

					@Override
					public void onSend(TradeDataHelper recvDataHelper) {
						AbstractUserInfo userInfo = UserInfo.getInstance()
								.getUser(mLoginType);
						// fund_account comes from the main fund account, not from the masked login
						// account shown on screen.
						recvDataHelper.set("pwd_type", mPwdType);
						recvDataHelper.set("org_pwd", oldPwd);
						recvDataHelper.set("new_pwd", newPwd);
						recvDataHelper.set("fund_account",
								userInfo.getMainFundAccount());
					}

					@Override
					public void onRequestStart() {
						showProgress();
					}

					@Override
					public void onReceive(TradeDataHelper sendDataHelper) {
						int errorCode = sendDataHelper.getResponseCode();
						String errMsg = sendDataHelper.getResponseMsg();

						// The status has two levels. A non-zero response code shows the response
						// message; otherwise a non-zero result code shows the result message. Only
						// when both are zero is the result message shown as an alert.
						if (errorCode != 0) {
							showTip(errMsg);
						} else {
							errorCode = sendDataHelper.getResultCode();
							String msg = sendDataHelper.getResultMsg();
							if (errorCode != 0) {
								showTip(msg);
							} else {
								showAlert(msg, new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										// The form is cleared only after the success alert is
										// dismissed, so the entered passwords stay in place after
										// any failure.
										resetData();
									}
								});
							}
						}
					}

					@Override
					public void onRequestFinish() {
						dismissProgress();
					}

					@Override
					public void onRequestFail(String errMsg) {
						showTip(errMsg);
					}
				});
	}

}
