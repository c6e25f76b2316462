/*
 * Gathers the transferable balances of sub-accounts into the main fund account for one currency.
 * On every resume requestBankList fetches the account rows and splits them. The row flagged "1"
 * fills the main-account fields and the form, and the other rows become maps in mLstBanks, whose
 * balances in the main currency are summed into mMoney. Submit filters mLstBanks to that currency
 * and asks for confirmation, then requestInnerTransfer sends one row per sub-account. A successful
 * reply shows an alert whose dismissal reloads the data.
 */
package cn.ixrira.page.trade.transfer;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一键归集页面。
 */
public class AllTransferPage extends TradeMultiImpl  {

	// 成员变量
	private FormView mFormView = null;
	/**
	 * Form rows found in initPage; their labels and buttons are rendered in initData, and the
	 * values are filled in after each bank-list response.
	 */
	private FormItem mMainAccountItem = null;
	private FormItem mCurrencyItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mBtnsItem = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;

	// 子账户信息
	private final String ITEM_BANKNAME = "item_bankname";
	private final String ITEM_BANKCODE = "item_bankcode";
	private final String ITEM_BANKACCOUNT = "item_bankaccount";
	private final String ITEM_FUNDACCOUNT = "item_fundaccount";
	private final String ITEM_CHECK_BANKPWD = "item_check_bankpwd";
	private final String ITEM_CHECK_FUNDPWD = "item_check_fundpwd";
	private final String ITEM_CURRENCY = "item_currency";
	private final String ITEM_INNER_TRANSABLE = "item_inner_transable";
	/**
	 * One map per non-main account row, keyed by the ITEM_ constants; the check flags are stored
	 * as Boolean and the transferable balance as the raw string.
	 */
	private List<Map<String, Object>> mLstBanks = new ArrayList<Map<String, Object>>();

	// 收集账户信息
	private String mCurrency = "";
	/**
	 * Main-account values are overwritten by each row flagged "1", so if several rows carry the
	 * flag the last one wins; mMoney holds the summed balance.
	 */
	private String mCurrencyName = "";
	private String mMainAccount = "";
	private String mBankName = "";
	private double mMoney = 0;

	@Override
	protected void initPage() {
		// 初始化输入框
		mFormView = (FormView) findViewById(R.id.alltransfer_form);
		mMainAccountItem = mFormView.getItem(R.id.alltransfer_item_mainaccount);
		mCurrencyItem = mFormView.getItem(R.id.alltransfer_item_currency);
		mBalanceItem = mFormView.getItem(R.id.alltransfer_item_balance);
		mBtnsItem = mFormView.getItem(R.id.alltransfer_item_btns);

		// 初始化按钮
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the function with code "21027" through FunctionFactory, passing this page
				// as the caller.
				FunctionFactory.getInstance().openFunction(getContext(), AllTransferPage.this, "21027");
			}
		});
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops here when no response has yet supplied a row flagged as the main account.
				if (mMainAccount == null || mMainAccount.length() == 0) {
					showTip("没有可用于归集的资金账号!");
					return;
				}

				// Only sub-accounts in the main account's currency are sent; the list is final so
				// the dialog's OK listener submits exactly this list.
				final List<Map<String, Object>> lstOutAccounts = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < mLstBanks.size(); i++) {
					Map<String, Object> mapItem = mLstBanks.get(i);
					String currency = (String) mapItem.get(ITEM_CURRENCY);
					if (mCurrency.equals(currency)) {
						lstOutAccounts.add(mapItem);
					}
				}
				if (lstOutAccounts.size() == 0) {
					showTip("没有可用于归集的子账户!");
					return;
				}

				ConfirmListDialog dlg = new ConfirmListDialog(AllTransferPage.this);
				dlg.setTitle("委托提示");
				dlg.setMessage("是否确定提交以上资金归集委托?");
				dlg.addPair(new NameValuePair("归集账号", mMainAccount + "(" + mBankName + ")"));
				dlg.addPair(new NameValuePair("归集币种", mCurrencyName));
				// Shows the total computed at the last load, which uses the same currency filter
				// as lstOutAccounts.
				dlg.addPair(new NameValuePair("可转金额", String.valueOf(mMoney)));
				dlg.setOnOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						requestInnerTransfer(mCurrency, mMainAccount, lstOutAccounts);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// Each render string sets the row's label, and the button row sets the captions for
		// btn_clear and btn_submit.
		mMainAccountItem.render("{lbl:归集账号}");
		mCurrencyItem.render("{lbl:归集币种}");
		mBalanceItem.render("{lbl:可转金额}");
		mBtnsItem.render("{btn_clear:明细,btn_submit:确定}");
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();

		requestData();
	}

	@Override
	public void requestData() {
		requestBankList();
	}

	/**
	 * 请求银行列表。
	 */
	private void requestBankList() {
		TradeManager proxy = TradeManager.getInstance(getContext());
		// Sends no fields in onSend and handles the whole reply itself, managing the progress
		// dialog and failure tip directly.
		proxy.sendData(getBizType(), (short) 3229, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper requester) {
			}

			@Override
			public void onReceive(TradeDataHelper respondant) {
				// 判断回应码、结果码是否有问题
				int nResCode = respondant.getResponseCode();
				String strResMsg = respondant.getResponseMsg();
				if (nResCode != 0) {
					showTip(strResMsg);
					return;
				}

				// 判断结果码的值
				int nRetCode = respondant.getResultCode();
				String strRetMsg = respondant.getResultMsg();
				if (nRetCode != 0) {
					showTip(strRetMsg);
					return;
				}

				// 保存获取的数据
				int rows = respondant.getRowCount();
				// Clearing before the loop keeps repeated loads from duplicating sub-accounts.
				mLstBanks.clear();
				for (int i = 0; i < rows; i++) {
					// Display names default to "--" and codes or accounts to "", so a missing
					// currency never matches a real main currency.
					String bankName = respondant.get(i, "bank_name", "--");
					String currencyName = respondant.get(i, "currency_name", "--");
					String currency = respondant.get(i, "currency", "");
					String fundAccount = respondant.get(i, "fund_account", "");
					String mainFlag = respondant.get(i, "main_fund_acc_flag", "");

					if ("1".equals(mainFlag)) {
						// 主账号
						mCurrency = currency;
						mMainAccount = fundAccount;
						mBankName = bankName;
						mCurrencyName = currencyName;
						// The currency is rendered as a value array, while the main account is set
						// as "account(bank)".
						mCurrencyItem.render("{val:[\"" + currencyName + "\"]}");
						mMainAccountItem.setValue("val", fundAccount + "(" +bankName + ")");
					} else {
						// 子账户信息
						Map<String, Object> mapItem = new HashMap<String, Object>();
						mapItem.put(ITEM_BANKNAME, bankName);
						mapItem.put(ITEM_BANKCODE, respondant.get(i, "bank_code", ""));
						mapItem.put(ITEM_BANKACCOUNT, respondant.get(i, "bank_account", ""));
						mapItem.put(ITEM_FUNDACCOUNT, fundAccount);
						mapItem.put(ITEM_CURRENCY, currency);

						String chkBankPwd = respondant.get(i, "chk_bkpwd_out", "");
						// Both check flags become true only when the field is exactly "1".
						mapItem.put(ITEM_CHECK_BANKPWD, "1".equals(chkBankPwd));
						String chkFundPwd = respondant.get(i, "chk_fundpwd_out", "");
						mapItem.put(ITEM_CHECK_FUNDPWD, "1".equals(chkFundPwd));

						String transableBalance = respondant.get(i, "inner_transable", "");
						mapItem.put(ITEM_INNER_TRANSABLE, transableBalance);
						mapItem.put("main_fund_acc_flag", mainFlag);
						mLstBanks.add(mapItem);
					}
				}

				// 计算可以转账的金额
				mMoney = 0;
				for (int i = 0; i < mLstBanks.size(); i++) {
					Map<String, Object> mapItem = mLstBanks.get(i);
					String currency = (String) mapItem.get(ITEM_CURRENCY);
					if (mCurrency.equals(currency)) {
						String transableBalance = (String) mapItem.get(ITEM_INNER_TRANSABLE);
						mMoney += transableBalance.length() == 0 ? 0 : Double.parseDouble(transableBalance);
					}
				}
				mBalanceItem.setValue("val", String.valueOf(mMoney));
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
			public void onRequestFail(String strFailMsg) {
				showTip(strFailMsg);
			}

		});
	}

	/**
	 * 请求子账户互转。
	 */
	private void requestInnerTransfer(final String currency, final String inAccount, final List<Map<String, Object>> lstOutAccounts) {
		TradeManager proxy = TradeManager.getInstance(getContext());
		proxy.sendData(getBizType(), (short) 3025, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper requester) {
				// Row i of the request carries sub-account i, moving its whole transferable
				// balance string into inAccount in the chosen currency.
				for (int i = 0; i < lstOutAccounts.size(); i++) {
					Map<String, Object> mapItem = lstOutAccounts.get(i);
					String strFundAccountOut = (String) mapItem.get(ITEM_FUNDACCOUNT);
					String strMoney = (String) mapItem.get(ITEM_INNER_TRANSABLE);

					// 拼包处理
					requester.set(i, "fund_account_in", inAccount);
					requester.set(i, "fund_account_out", strFundAccountOut);
					requester.set(i, "fund_pwd", "");
					requester.set(i, "currency", currency);
					requester.set(i, "transfer_balance", strMoney);
				}
			}

			@Override
			public void onReceive(TradeDataHelper respondant) {
				// 判断回应码、结果码是否有问题
				int nResCode = respondant.getResponseCode();
				String strResMsg = respondant.getResponseMsg();
				// A response-code error shows its message and stops without reloading.
				if (nResCode != 0) {
					showTip(strResMsg);
					return;
				}

				// 判断结果码的值
				int nRetCode = respondant.getResultCode();
				String strRetMsg = respondant.getResultMsg();
				if (nRetCode != 0) {
					showTip(strRetMsg);
				} else {
					// On success the alert's dismissal calls requestData, so balances and the main
					// account are fetched again after the transfer.
					showAlert(strRetMsg, new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							requestData();
						}
					});

					// 获得数据信息
					int rows = respondant.getRowCount();
					if (rows > 0) {
						String retCode = respondant.get(0, "ret_code", "");
						String retMsg = respondant.get(0, "ret_msg", "");
						String serialNo = respondant.get(0, "serial_no", "");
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
			public void onRequestFail(String strFailMsg) {
				showTip(strFailMsg);
			}

		});
	}

    @Override
    public void onPageBarMenuItemSelected(int menuId, BarMenuItem menuitem) {
		// Only item 0 is handled, and it closes the page.
		int nItemID = menuitem.getItemId();
		if (0 == nItemID) {
			finish();
		}
    }

}
