/*
 * Runs a graded-fund split or merge order form, with the mode picked by mFuncId. Typing a
 * six-character fund code fetches a quote, which fills the name, the price and the market, then
 * selects a matching shareholder account. Giving the amount field focus, or pressing balance
 * retry, asks the server for the available quantity. Submit checks the code and the amount, shows
 * a confirmation dialog, and sends the order; a server reply with extend data can lead to a second
 * prompt and a resend. initPage must run before initData, because initData renders the form items
 * that initPage looks up.
 */
package cn.ixrira.page.trade.gradedfund;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.PackageProxyImpl;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.helper.BalanceHelper;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuCustomItem;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class GFEntrustPage extends TradeImpl {

	
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mAmountItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBtnsItem = null;
	private FormItem mPriceItem = null;
	
	/**
	 * Loaded in initData; the account item's "val" is an index into this list.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	private EditText mEdtCode = null;
	private EditText mEdtAmount = null;
	private TextView mTvName = null;
	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Set from the latest quote and cleared whenever the code is not six characters long; it is
	 * the fallback market when no account applies.
	 */
	private String mMarketCode = "";
	private BalanceHelper mBalanceHelper = null;
	/**
	 * Amount label chosen in initData from mFuncId; it also names the amount field in validation
	 * and in the confirm dialog, and stays empty for other function ids.
	 */
	private String mKeyWords = "";
	/**
	 * Last text of the code field, refreshed on every edit; the balance retry and quote refresh
	 * handlers read it.
	 */
	private String mFundCode = "";
	
	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.gfentrust_form);
		mPriceItem = mFormView.getItem(R.id.gfentrust_item_price);

		
		mAccountItem = mFormView.getItem(R.id.gfentrust_item_account);
		mAmountItem = mFormView.getItem(R.id.gfentrust_item_amount);
		mEdtAmount = (EditText) mAmountItem.getView("val");
		// Returning true consumes the touch, so the view's own touch handling does not run and
		// only the custom keyboard appears.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		// Gaining focus fetches the available quantity for whatever code is typed; requestMaxCount
		// ignores codes that are not six characters long.
		mEdtAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasfocus) {
				if (hasfocus) {
					String stockCode = mEdtCode.getText().toString();
					requestMaxCount(stockCode);
				}
			}
		});
		mCodeItem = mFormView.getItem(R.id.gfentrust_item_code);
		TextView mTvPosition = (TextView)mCodeItem.getView("val_position");
		mTvPosition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				showPosition(view, mEdtCode, (short) 3203, (byte) 1);
			}
		});
		mTvName = (TextView) mCodeItem.getView("val_name");
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable cs) {
				// Each edit either fetches a quote at exactly six characters or clears the derived
				// fields, so the name, price and balance never belong to a stale code. Typing the
				// fifth digit resets them; the sixth triggers the quote.
				mFundCode = mEdtCode.getText().toString();
				
				if (mFundCode.length() == 6) {
					requestQuote(mFundCode, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});
		
		mBalanceItem = mFormView.getItem(R.id.gfentrust_item_balance);
		// The balance helper wraps the flipper, and its retry button reissues the quantity request
		// for mFundCode.
		mBalanceHelper = new BalanceHelper(mBalanceItem.findViewById(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				requestMaxCount(mFundCode);
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.gfentrust_item_btns);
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
				String name = mTvName.getText().toString();
				
				// The code is checked first and the amount only after it passes; the order is sent
				// only from the dialog's OK button.
				String tip = CheckInputUtils.checkCode("基金代码", code, 6);
				if (tip != null) {
					showTip(tip);
				} else {
					final String amount = (String) mAmountItem.getValue("val");
					tip = CheckInputUtils.checkMoney(mKeyWords, amount);
					if (tip != null) {
						showTip(tip);
					} else {
						final SecAccountInfo fAccount;
						// With no accounts, fAccount is null, the dialog shows an empty account,
						// and requestEntrust falls back to mMarketCode.
						if (mAccountInfos.size() > 0) {
							int secAccountIndex = (Integer)mAccountItem.getValue("val");
							fAccount = mAccountInfos.get(secAccountIndex);
						} else {
							fAccount = null;
						}
						String strAccount = "";
						if (fAccount != null) {
							strAccount = fAccount.getAccount();
						}
						
						ConfirmListDialog dlg = new ConfirmListDialog(GFEntrustPage.this);
						dlg.setTitle("系统提示");
						dlg.addPair(new NameValuePair("基金名称", name));
						dlg.addPair(new NameValuePair("基金代码", code));
						dlg.addPair(new NameValuePair("股东账号", strAccount));
						dlg.addPair(new NameValuePair(mKeyWords, amount));
						dlg.setMessage("是否确定提交以上委托?");
						dlg.setOnOkListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Uses the captured final values, so the request carries exactly
								// what the dialog displayed.
								requestEntrust((short) 3011, code, amount, fAccount);
							}
						});
						dlg.show();
					} 
				}
			}
		});
	}
	
	@Override
	protected void initData() {
		// The keyboard helper is created here; the touch listeners set in initPage dereference it,
		// so they rely on initData having run.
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
				// The switch key toggles the current field between the numeric and letter layouts.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		
		mPriceItem.render("{lbl:当前价格}");
		mBalanceItem.render("{lbl:可用数量}");
		mCodeItem.render("{lbl:基金代码}");
		mAccountItem.render("{lbl:股东账号}");
		mBtnsItem.render("{btn_submit:确定}");
		
		// Function id 21117 gives the split-quantity label and 21118 the merge-quantity label; any
		// other id leaves the label empty.
		if ("21117".equals(mFuncId)) {
			mKeyWords = "拆分数量";
		} else if ("21118".equals(mFuncId)) {
			mKeyWords = "合并数量";
		}
		mAmountItem.render("{lbl:"+mKeyWords+"}");
		
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForStock();
		// Gives the account list to the account item; the selection is set later, by
		// onUpdateQuote.
		mAccountItem.setValue("val", mAccountInfos);
		
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData() {
		// Clearing the code also fires the watcher, which resets the derived fields because the
		// length 0 is not 6; the explicit call repeats this.
		mEdtCode.setText("");
		resetDataExceptCode();
		mAmountItem.setValue("val", "");
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	private void resetDataExceptCode() {
		mTvName.setText("");
		mPriceItem.setValue("val", "");
		mBalanceItem.setValue("val", "");
		mMarketCode = "";
	}
	
	@Override
	protected void onUpdateQuote(TradeQuotePackage tqp, boolean success) {
		// The success flag is not consulted, so the fields are filled from whatever package
		// arrives.
		mMarketCode = tqp.getMarketCode();
		mTvName.setText(tqp.getGoodsName());
		mPriceItem.setValue("val", tqp.getCurrPrice());

		// 若账户列表中有对应市场代码的账户，则自动选中这个账户
		int accountIndex = 0;
		// The first account whose market matches wins, and index 0 is used when none matches. For
		// accounts [SH, SZ] and a quote market of SZ, index 1 is selected.
		for (int i=0 ; i < mAccountInfos.size(); i++) {
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if (accountInfo.getMarketCode().equals(mMarketCode)) {
				accountIndex = i;
				break;
			}
		}
		mAccountItem.setValue("val", accountIndex);
		// Moves the keyboard to the amount field, the next input after a quote.
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
	}
	
	@Override
	protected void requestData() {
	}
	
	private void requestEntrust(short pkgId, final String code, final String amount, final SecAccountInfo account) {
		// A first attempt always carries empty extend data.
		requestEntrust("", pkgId, code, amount, account);
	}
	
	private void requestEntrust(final String extendData, final short pkgId, 
			final String code, final String amount, final SecAccountInfo secAccount) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData(pkgId, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper helper) {
				// The selected account's market overrides the one from the quote.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (secAccount != null) {
					strAccount = secAccount.getAccount();
					marketCode = secAccount.getMarketCode();
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", strAccount);
				helper.set("fund_code", code);
				helper.set("entrust_amt", amount);
				helper.set("extend_data", extendData);
				
				String entrustType = "";
				// Entrust type is "80" for 21117 and "81" for 21118, the same mapping
				// requestMaxCount uses.
				if ("21117".equals(mFuncId)) {
					entrustType = "80";
				} else if ("21118".equals(mFuncId)) {
					entrustType = "81";
				}
				helper.set("entrust_type", entrustType);
			}
			
			@Override
			public void onReceive(final TradeDataHelper helper) {
				// 提供者
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				// The status is read in two levels: the response code first, then the result code.
				if (responseCode != 0) {
					// 若存在扩展数据则弹出二次提示
					if (helper.hasExtendData()) {
						// Confirming the interactive dialog resends the same order with the
						// reply's usable extend data; the new reply may prompt again.
						showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
							
							@Override
							public void onClick(View arg0) {
								requestEntrust(helper.getExtendUsable(), pkgId, code, amount, secAccount);
							}
						});
					} else {
						showTip(responseMsg);
					}
				} else {
					// 结果
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
						// 数据
						helper.getRowCount();
						String msg = helper.getResultMsg();
						// On success, dismissing the alert clears the form for the next order.
						showAlert(msg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface arg0) {
								resetData();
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
	
	

	
	private void requestMaxCount(final String stockCode) {
		// Codes that are null or not six characters long send nothing, and the balance keeps its
		// current value.
		if (stockCode != null && stockCode.length() == 6) {
			TradeManager tradeManager = TradeManager.getInstance(getContext());
			// The proxy is built around the balance helper, and onReceive calls super first so the
			// helper sees the reply before the row is read.
			tradeManager.sendData((short) 3017, new PackageProxyImpl(mBalanceHelper) {
				
				@Override
				public void onSend(TradeDataHelper helper) {
					String entrustType = "";
					if ("21117".equals(mFuncId)) {
						entrustType = "80";
					} else if ("21118".equals(mFuncId)) {
						entrustType = "81";
					}
					helper.set("fund_code", stockCode);
					helper.set("entrust_type", entrustType);
					
					String account = "";
					String marketCode = mMarketCode;
					if (mAccountInfos.size() > 0) {
						int accountIndex = (Integer)mAccountItem.getValue("val");
						// A negative index leaves the account empty and the market taken from the
						// quote.
						if (accountIndex >= 0) {
							account = mAccountInfos.get(accountIndex).getAccount();
							marketCode = mAccountInfos.get(accountIndex).getMarketCode();
						}
					}
					helper.set("market_code", marketCode);
					helper.set("sec_account", account);
				}
				
				@Override
				public void onReceive(TradeDataHelper helper) {
					super.onReceive(helper);
					// 提供者
					int responseCode = helper.getResponseCode();
					String responseMsg = helper.getResponseMsg();
					if (responseCode != 0) {
						showTip(responseMsg);
					} else {
						// 结果
						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							showTip(resultMsg);
						} else {
							// 数据
							int rowCount = helper.getRowCount();
							if (rowCount > 0) {
								// Takes enable_amt from the first row, showing "--" when the
								// column is absent; zero rows leave the balance unchanged.
								String enableAmt = helper.get(0, "enable_amt", "--");
								mBalanceItem.setValue("val", enableAmt);
							}
						}
					}
				}
			});
		}
	}
	

	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Item 1 is cast to a text title and item 2 to a custom refresh view; the casts assume the
		// menu holds those types.
		BarMenuTextItem titleItem = (BarMenuTextItem) menu.getItemById(1);
		if ("21117".equals(mFuncId)) {
			titleItem.getItemView().setText("基金拆分");
		} else if ("21118".equals(mFuncId)) {
			titleItem.getItemView().setText("基金合并");
		}
		
		BarMenuCustomItem refreshItem = (BarMenuCustomItem) menu.getItemById(2);
		refreshItem.setItemPosition("right");
		mRefreshView = (ViewSwitcher) refreshItem.getCustomView();
		mRefreshView.getChildAt(0).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Refresh asks again for the quote with false as the flag, and only for a full
				// six-character code.
				if (mFundCode != null && mFundCode.length() == 6) {
					requestQuote(mFundCode, "", false);
				}
			}
		});
	}

	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		// Item 0 closes the page.
		case 0: {
			finish();
		}
		default:
			break;
		}
	}
}
