/*
 * Drives a margin cash repayment form. On each page resume a query fills the amount-due and
 * available-balance rows from its first result row. The submit button validates the typed amount,
 * shows a confirmation list, and sends a repayment request carrying that amount. A successful
 * repayment shows the server's message, and dismissing it clears the form and reruns the query.
 * The money field uses an in-app keyboard helper created in initData, so the touch listener and
 * resetData need initData to have run first.
 */
package cn.ixrira.page.trade.margin;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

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
import com.gallenia.libs.helper.AbstractNetworkHelper;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

/**
 * 信用交易-现金还款
 * 
 */
public class MTCashPayPage extends TradeImpl {
	private FormView mFormView = null;
	private FormItem mNeedPayItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mMoneyItem = null;
	private FormItem mBtnsItem = null;
	
	private KeyboardHelper mKeyboardHelper = null;
	private EditText mEdtMoney = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	
	/**
	 * Shows the balance row's loading and retry states; it is handed to the balance query's proxy
	 * so that request drives those states.
	 */
	private BalanceHelper mBalanceHelper = null;

	@Override
	protected void initPage() {
		mFormView = (FormView) findViewById(R.id.mtcashpay_form);
		
		mNeedPayItem = mFormView.getItem(R.id.mtcashpay_item_needpay);
		
		mBalanceItem = mFormView.getItem(R.id.mtcashpay_item_balance);
		mBalanceHelper = new BalanceHelper(mBalanceItem.getView(R.id.balance_viewflipper));
		// Retry reruns the whole balance query, which refills both the due and available figures.
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestData();
			}
		});
		
		mMoneyItem = mFormView.getItem(R.id.mtcashpay_item_money);
		mEdtMoney = (EditText) mMoneyItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling is skipped and
		// the numeric in-app keyboard is shown in its place.
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.mtcashpay_item_btns);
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
				// money is final because the confirm listener captures it, so the amount sent is
				// the text as it was at submit time, not any later edit.
				final String money = mEdtMoney.getText().toString();
				// checkMoney yields null when the amount passes and otherwise a message naming the
				// field; any message stops submission before the dialog opens.
				String checkMoney = CheckInputUtils.checkMoney("还款金额", money);
				if (checkMoney != null) {
					showTip(checkMoney);
					return;
				}
				
				ConfirmListDialog dlg = new ConfirmListDialog(MTCashPayPage.this);
				dlg.setTitle("委托提示");
				// Shows the amount due as the last query filled it, which is empty right after
				// resetData.
				dlg.addPair(new NameValuePair("需还款额", (String) mNeedPayItem.getValue("val")));
				dlg.addPair(new NameValuePair("还款金额", money));
				
				dlg.setMessage("是否确定提交以上现金还款委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestCashPay(money);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// The keyboard helper must exist before resetData or the money field's touch listener use
		// it.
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
				// onChange toggles the attached EditText between the numeric and letter layouts;
				// any layout other than numeric switches back to numeric.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		// Each render spec pairs a view key with its caption, e.g. btn_clear gets 清空 and
		// btn_submit gets 还款.
		mNeedPayItem.render("{lbl:需还款额}");
		mBalanceItem.render("{lbl:可用金额}");
		mMoneyItem.render("{lbl:还款金额}");
		mBtnsItem.render("{btn_clear:清空,btn_submit:还款}");
		
		mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData() {
		// Clears the due and balance figures as well as the input, so no stale numbers show until
		// the next query refills them.
		mNeedPayItem.setValue("val", "");
		mBalanceItem.setValue("val", "");
		mMoneyItem.setValue("val", "");
		mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void requestData() {
		// Only the balance query is sent here; the repayment request is sent only from the confirm
		// dialog.
		requestCashDebt(mBalanceHelper);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Querying on every resume keeps the due and available figures current after returning
		// from another page.
		requestData();
	}
	
	private void requestCashDebt(AbstractNetworkHelper helper) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// The query carries only an empty fund_account field; results are read from the first row.
		tradeManager.sendData((byte) 9, (short) 3635, new PackageProxyImpl(helper) {
			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_account", "");
			}
			@Override
			public void onRequestFail(String msg) {
				// Calling super first keeps the base proxy's failure handling, and then the
				// message is shown as a tip.
				super.onRequestFail(msg);
				showTip(msg);
			}
			@Override
			public void onReceive(TradeDataHelper helper) {
				super.onReceive(helper);
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// Errors are checked in order: a nonzero response code, then a nonzero result
				// code. Either one shows its message and leaves the fields unchanged.
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				
				int rowCount = helper.getRowCount();
				// Only row 0 is read, and a missing column shows "--". With zero rows both fields
				// keep what they held.
				if (rowCount > 0) {
					String balance = helper.get(0, "enable_balance", "--");
					mBalanceItem.setValue("val", balance);
					String needPay = helper.get(0, "due_balance", "--");
					mNeedPayItem.setValue("val", needPay);
				}
			}
		});
	}
	private void requestCashPay(final String money) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		// A bare IPackageProxy is used, so progress goes through the page's own dialog rather than
		// a network helper.
		tradeManager.sendData((byte) 9, (short) 3503, new IPackageProxy() {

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

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
					return;
				}
				int resultCode = helper.getResultCode();
				String resultMsg = helper.getResultMsg();
				if (resultCode != 0) {
					showTip(resultMsg);
					return;
				}
				
				int rowCount = helper.getRowCount();
				String msg = helper.getResultMsg();
				// Dismissing the success alert clears the form and re-queries, so the due and
				// available figures are reloaded.
				showAlert(msg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetData();
						requestData();
					}
				});
				if (rowCount > 0) {
					helper.get(0, "entrust_no", "");
				}
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// The first credit securities account of the user returned for 2 supplies market
				// code and account; with no such account both are sent empty.
				AbstractUserInfo userInfo = UserInfo.getInstance().getUser(2);
				List<SecAccountInfo> accountInfos = userInfo.getSecAccountsForCredit();
				if (accountInfos.size() > 0) {
					SecAccountInfo accountInfo = accountInfos.get(0);
					helper.set("market_code", accountInfo.getMarketCode());
					helper.set("sec_account", accountInfo.getAccount());
				} else {
					helper.set("market_code", "");
					helper.set("sec_account", "");
				}
				// The remaining fields are fixed: currency "0", an empty serial_no and repay mode
				// "0", plus the amount captured at submit.
				helper.set("currency", "0");
				helper.set("serial_no", "");
				helper.set("entrust_balance", money);
				helper.set("c_repay_mode", "0");
			}

		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		final int itemId = menuitem.getItemId();
		// Menu item 0 closes the page; other items are ignored.
		if (itemId == 0) {
			finish();
		}
	}

}
