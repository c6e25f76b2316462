/*
 * Shows a supplementary pledge form for one pledge agreement and submits the extra share amount.
 * receiveData takes the agreement as a map under "key_map". initData then fills the agreement
 * number, security name and pledged shares from it and opens a custom numeric keyboard on the
 * amount field. Submit validates the amount with CheckInputUtils.checkAmount, then lists the
 * agreement and amount in a confirmation dialog, and only its OK button calls requestSupply, which
 * sends trade request 4303. Both submitting and sending read mMap, so the page depends on
 * receiveData having received "key_map" beforehand.
 */
package cn.ixrira.page.trade.pledge;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixrira.data.SerializableMap;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.ArrayList;
import java.util.Map;

public class PledgeSupplyPage extends TradeImpl {
	private FormView mFormView = null;
	/**
	 * Agreement row passed in by the caller; its agree_no, sec_name, ple_amt, market_code,
	 * sec_code and serial_no fields are read as Strings.
	 */
	private Map<String, Object> mMap = null;

	private FormItem mAgreeNoItem = null;
	private FormItem mSecNameItem = null;
	private FormItem mPledgeAmtItem = null;
	private FormItem mNeedAmtItem = null;
	private FormItem mNeedMoneyItem = null;
	private FormItem mSupplyAmtItem = null;
	private FormItem mBtnsItem = null;

	private Button mBtnSubmit = null;
	private EditText mEdtAmt = null;
	private KeyboardHelper mKeyboardHelper = null;

	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.pledgesupply_form);
		mAgreeNoItem = mFormView.getItem(R.id.pledgesupply_item_agreeno);
		mSecNameItem = mFormView.getItem(R.id.pledgesupply_item_secname);
		mPledgeAmtItem = mFormView.getItem(R.id.pledgesupply_item_pledgeamt);
		mNeedAmtItem = mFormView.getItem(R.id.pledgesupply_item_needamt);
		mNeedMoneyItem = mFormView.getItem(R.id.pledgesupply_item_needmoney);
		mSupplyAmtItem = mFormView.getItem(R.id.pledgesupply_item_supplyamt);
		// The "val" child of the supply-amount item is where the user enters the number of extra
		// shares.
		mEdtAmt = (EditText) mSupplyAmtItem.getView("val");
		mEdtAmt.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View arg0, MotionEvent arg1) {
				// mKeyboardHelper is created in initData, so this listener relies on initData
				// having run before the first touch.
				mKeyboardHelper.showKeyboard(mEdtAmt, R.xml.keyboard_stock_numbers);
				// Returning true consumes the touch, so the EditText's own touch handling does not
				// run and input goes through the custom keyboard.
				return true;
			}
		});

		mBtnsItem = mFormView.getItem(R.id.pledgesupply_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {

				// amt is final so the OK listener sends exactly the text that was validated and
				// shown in the dialog.
				final String amt = mEdtAmt.getText().toString();
				// A non-null return is an error message; the input is rejected and nothing is
				// sent.
				String ret = CheckInputUtils.checkAmount("补充股份", amt);
				if (ret != null) {
					showTip(ret);
					return;
				}

				ConfirmListDialog dlg = new ConfirmListDialog(PledgeSupplyPage.this);
				ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new NameValuePair("协议编号", (String) mMap.get("agree_no")));
				pairs.add(new NameValuePair("质押证券", (String) mMap.get("sec_name")));
				pairs.add(new NameValuePair("质押股份", (String) mMap.get("ple_amt")));
				pairs.add(new NameValuePair("补充股份", amt));
				dlg.setPairs(pairs);
				dlg.setTitle("补充质押确认");
				dlg.setMessage("是否确定提交以上补充质押委托?");
				dlg.setOnOkListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						requestSupply(amt);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		mAgreeNoItem.render("{lbl:协议编号}");
		mSecNameItem.render("{lbl:质押证券}");
		mPledgeAmtItem.render("{lbl:质押股份}");
		mNeedAmtItem.render("{lbl:需补股份}");
		mNeedMoneyItem.render("{lbl:需补金额}");
		mSupplyAmtItem.render("{lbl:补充股份}");

		mBtnSubmit.setText("补充质押");

		// Without a map, the three agreement rows show only their labels; the needed-shares and
		// needed-money rows get labels but no values.
		if (mMap != null) {
			mAgreeNoItem.setValue("val", (String) mMap.get("agree_no"));
			mSecNameItem.setValue("val", (String) mMap.get("sec_name"));
			mPledgeAmtItem.setValue("val", (String) mMap.get("ple_amt"));
		}

		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {

			public void onDone() {
			}

			public void onChange() {
				// Each change-key press toggles the keyboard between the number and letter layouts
				// on the field being edited.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}

			public void onShift() {
			}
		});

		// Opens the number keyboard on the amount field as soon as the page data is set up.
		mKeyboardHelper.showKeyboard(mEdtAmt, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		super.receiveData(bundle);
		if (bundle != null && bundle.containsKey("key_map")) {
			// The cast assumes the extra is a SerializableMap; the page keeps the unwrapped map,
			// not the wrapper.
			SerializableMap sMap = (SerializableMap) bundle.getSerializable("key_map");
			mMap = sMap.getMap();
		}
	}

	private void requestSupply(final String entrustAmt) {
		TradeManager datacenter = TradeManager.getInstance(getContext());
		datacenter.sendData((short) 4303, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("market_code", (String) mMap.get("market_code"));
				helper.set("sec_account", "");
				helper.set("sec_code", (String) mMap.get("sec_code"));
				helper.set("agree_no", (String) mMap.get("agree_no"));
				helper.set("serial_no", (String) mMap.get("serial_no"));
				// entrustAmt is the text that passed checkAmount, sent unchanged.
				helper.set("entrust_amt", entrustAmt);
			}

			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}

			@Override
			public void onRequestStart() {
				// onRequestStart and onRequestFinish bracket the request with a progress
				// indicator.
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// The response code is checked before the result code; a non-zero value at either
				// level shows its message as a tip.
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// On success the server's result message is shown as an alert whose
						// dismissal does nothing further, so the form stays on screen.
						showAlert(resultMsg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface arg0) {
							}
						});
					}
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Menu item 0 closes the page.
		if (itemId == 0) {
			finish();
		}
	}
}
