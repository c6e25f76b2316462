/*
 * Shows an OTC product redemption form. receiveData copies the product name, code, price, minimum,
 * unit and available amount from the incoming Bundle, initData puts them on screen and sets up an
 * in-app keyboard for the amount field, and initPage wires the amount field and the submit button.
 * Submitting checks the typed amount and opens a confirmation dialog; only that dialog's OK button
 * calls requestRedeem, which sends trade request 4101 through TradeManager and reports the reply.
 * Both the dialog and the request take the customer account from the first OTC securities account
 * of user 1.
 */
package cn.ixrira.page.trade.otc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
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
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * OTC赎回页
 * 
 */
public class OTCRedeemPage extends TradeImpl {

	/**
	 * Bundle keys read by receiveData; a key the caller leaves out keeps the matching field's
	 * empty-string default.
	 */
	public static final String EXTRA_KEY_PRODUCTNAME = "key_productname";
	public static final String EXTRA_KEY_PRODUCTNO = "key_productno";
	public static final String EXTRA_KEY_PRODUCTPRICE = "key_productprice";
	public static final String EXTRA_KEY_REDEEM_MIN = "key_redeem_min";
	public static final String EXTRA_KEY_REDEEM_UNIT = "key_redeem_unit";
	public static final String EXTRA_KEY_ENABLE_AMT = "key_enable_amt";

	/**
	 * 产品名称
	 */
	private String mProductName = "";
	/**
	 * 产品代码
	 */
	private String mProductNo = "";

	/**
	 * Not shown on screen; it is passed unchanged as entrust_price in the redeem request.
	 */
	private String mProductPrice = "";

	/**
	 * 赎回最小量
	 */
	private String mRedeemMin = "";
	/**
	 * 赎回单位
	 */
	private String mRedeemUnit = "";
	/**
	 * 可用数量
	 */
	private String mEnableAmt = "";

	private TextView mTvTitle = null;
	private TextView mTvRedeemUnit = null;
	private TextView mTvRedeemMin = null;
	private TextView mTvEnableAmt = null;
	private EditText mEdtAmount = null;
	private TextView mTvSubmit = null;

	/**
	 * Created in initData, but the touch listener set in initPage dereferences it, so initData
	 * must have run before the amount field is first touched.
	 */
	private KeyboardHelper mKeyboardHelper = null;

	@Override
	protected void initPage() {

		mTvTitle = (TextView) findViewById(R.id.otcredeem_tv_title);
		mTvRedeemUnit = (TextView) findViewById(R.id.otcredeem_tv_unit);
		mTvRedeemMin = (TextView) findViewById(R.id.otcredeem_tv_min);
		mTvEnableAmt = (TextView) findViewById(R.id.otcredeem_tv_enableamt);

		mTvSubmit = (TextView) findViewById(R.id.otcredeem_tv_ok);
		mEdtAmount = (EditText) findViewById(R.id.otcredeem_edt_amount);

		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and the helper's keyboard opens instead, always on the numeric layout.
				mKeyboardHelper.showKeyboard(mEdtAmount,
						R.xml.keyboard_stock_numbers);

				return true;
			}
		});

		mTvSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The raw text, not the parsed double, is what the dialog shows and the request
				// sends, so "100.50" goes out exactly as typed.
				final String redeemVal = mEdtAmount.getText().toString();

				// Checks run in order: empty text, then text Double.parseDouble rejects (caught
				// below), then a value equal to zero such as "0" or "0.00"; only input passing all
				// three reaches the dialog.
				if (redeemVal.length() == 0) {
					showTip("赎回数量不能为空!");
				} else {
					try {
						double val = Double.parseDouble(redeemVal);
						if (val == 0) {
							showTip("赎回数量不能为0!");
						} else {

							String account = "";
							// With no OTC account in the list, the account row of the dialog shows
							// an empty string.
							AbstractUserInfo userInfo = UserInfo.getInstance()
									.getUser(1);
							List<SecAccountInfo> lstSecAccountInfo = userInfo
									.getSecAccountsForOTC();
							if (lstSecAccountInfo.size() > 0) { // 展示第一个账号即可.
								account = lstSecAccountInfo.get(0).getAccount();
							}

							// 二次确认框.
							ConfirmListDialog dlg = new ConfirmListDialog(
									OTCRedeemPage.this);
							ArrayList<NameValuePair> lstPairs = new ArrayList<NameValuePair>();
							lstPairs.add(new NameValuePair("客户账号:", account));
							lstPairs.add(new NameValuePair("产品代码:", mProductNo));
							lstPairs.add(new NameValuePair("产品名称:", mProductName));
							lstPairs.add(new NameValuePair("委托数量:", redeemVal));

							dlg.setPairs(lstPairs);
							dlg.setTitle("赎回委托确认");
							dlg.setMessage("注意：代销产品委托即时成交，且不可撤单！\n您是否确认以上OTC认购委托？");
							// Nothing is sent until OK is pressed, so closing the dialog any other
							// way sends no request.
							dlg.setOnOkListener("确定",
									new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											requestRedeem(redeemVal,
													mProductNo, mProductPrice);
										}
									});

							dlg.show();
						}
					} catch (Exception e) {
						// The catch wraps the whole branch, so any exception thrown while building
						// or showing the dialog also ends in this input-error tip.
						showTip("赎回数量输入不正确，请确认后重新输入！");
					}
				}
			}
		});
	}

	@Override
	protected void initData() {

		// For example, name "A" and code "001" give the title "A-001".
		mTvTitle.setText(mProductName + "-" + mProductNo);
		mTvRedeemUnit.setText(mRedeemUnit);
		mTvRedeemMin.setText(mRedeemMin);
		mTvEnableAmt.setText(mEnableAmt);

		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());

		mKeyboardHelper.setPreviewEnabled(false);

		// onShift and onDone do nothing; onChange flips the keyboard between the stock-numbers and
		// stock-letters layouts on whichever EditText the helper currently targets.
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

		// Opens the numeric keyboard on the amount field as soon as the data is shown.
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		// Each field is overwritten only when its key is present in the bundle.
		if (bundle.containsKey(EXTRA_KEY_PRODUCTNAME)) {
			mProductName = bundle.getString(EXTRA_KEY_PRODUCTNAME);
		}
		if (bundle.containsKey(EXTRA_KEY_PRODUCTNO)) {
			mProductNo = bundle.getString(EXTRA_KEY_PRODUCTNO);
		}
		if (bundle.containsKey(EXTRA_KEY_PRODUCTPRICE)) {
			mProductPrice = bundle.getString(EXTRA_KEY_PRODUCTPRICE);
		}
		if (bundle.containsKey(EXTRA_KEY_REDEEM_MIN)) {
			mRedeemMin = bundle.getString(EXTRA_KEY_REDEEM_MIN);
		}
		if (bundle.containsKey(EXTRA_KEY_REDEEM_UNIT)) {
			mRedeemUnit = bundle.getString(EXTRA_KEY_REDEEM_UNIT);
		}
		if (bundle.containsKey(EXTRA_KEY_ENABLE_AMT)) {
			mEnableAmt = bundle.getString(EXTRA_KEY_ENABLE_AMT);
		}
	}

	/**
	 * 发送赎回请求
	 */
	private void requestRedeem(final String amount, final String productCode,
			final String price) {
		final TradeManager tradeManager = TradeManager.getInstance(getContext());
		// onSend fills the request, onRequestStart and onRequestFinish bracket the progress
		// indicator, and a request that fails outright reports its message through onRequestFail.
		tradeManager.sendData((short) 4101, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("entrust_type", FLAG_ENTRUST[3]);
				helper.set("entrust_price", price);
				helper.set("entrust_amt", amount);
				helper.set("product_no", productCode);

				AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
				// The account is looked up again at send time rather than taken from the dialog;
				// it is an empty string when user 1 has no OTC account.
				List<SecAccountInfo> lstSecAccountInfo = userInfo.getSecAccountsForOTC();
				if (lstSecAccountInfo.size() > 0) { // 取第一个账号即可.
					helper.set("sec_account",
						lstSecAccountInfo.get(0).getAccount());
				} else {
					helper.set("sec_account", "");
				}

				// These fields are always sent empty for a redemption.
				helper.set("market_code", "");
				helper.set("contract_number", "");
				helper.set("attn_name", "");
				helper.set("contact", "");
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Two checks in order: a nonzero response code shows the response message, then a
				// nonzero result code shows the result message; only when both are zero does the
				// request count as successful.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {

						String msg = helper.getResultMsg();
						// The success alert shows the result message, and requestData is called
						// only after the user dismisses it.
						showAlert(msg, new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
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
			public void onRequestFail(String errorMsg) {
				showTip(errorMsg);
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int groupId, BarMenuItem menuBarItem) {
		int itemId = menuBarItem.getItemId();
		// Item id 0 closes the page; any other item is ignored.
		if (itemId == 0) {
			finish();
		}
	}
}
