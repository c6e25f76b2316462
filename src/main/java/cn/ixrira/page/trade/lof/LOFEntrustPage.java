/*
 * Runs a form page for entering LOF fund subscription (认购) or purchase (申购) orders; which of the
 * two depends on mFuncId. Typing a six-digit fund code requests a quote. onUpdateQuote then fills
 * in the fund name, stores the market code in mMarketCode and selects a matching shareholder
 * account. Submitting checks the code and amount, shows a confirmation dialog, and only after
 * confirmation sends the order package. The available balance is fetched on every resume and shown
 * in its own row. initData uses form items that initPage looks up, so initPage must run first.
 */
package cn.ixrira.page.trade.lof;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class LOFEntrustPage extends TradeImpl {
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mMoneyItem = null;
	private FormItem mNameItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBtnsItem = null;
	/**
	 * Shareholder accounts of user 1 for stock trading; the account item's selected value is an
	 * index into this list.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	private TextView mTvBalance = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	private EditText mEdtCode = null;
	private EditText mEdtMoney = null;
	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Market of the most recently quoted fund; cleared whenever the code is not six characters
	 * long, and sent as the order's market only when no account is chosen.
	 */
	private String mMarketCode = "";
	private BalanceHelper mBalanceHelper = null;
	
	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.lofentrust_form);
		
		// 股东账号
		mAccountItem = mFormView.getItem("lofentrust_accountitem");
		
		// 购买金额
		mMoneyItem = mFormView.getItem("lofentrust_moneyitem");
		mEdtMoney = (EditText)mMoneyItem.getView("val");
		// Returning true consumes the touch, so the field does not handle it itself and the custom
		// numeric keyboard is shown instead; mKeyboardHelper is only assigned in initData, before
		// any touch can arrive.
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		// 基金名称
		mNameItem = mFormView.getItem("lofentrust_nameitem");
		
		// 基金代码
		mCodeItem = mFormView.getItem("lofentrust_codeitem");
		mEdtCode = (EditText)mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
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
				// 是否符合6位
				String code = mEdtCode.getText().toString();
				// Typing the sixth character triggers a quote request. Any other length, including
				// deleting back to five, clears the name and market so stale quote data is not
				// submitted.
				if (code.length() == 6) {
					requestQuote(code, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});
		
		// 可用资金
		mBalanceItem = mFormView.getItem(R.id.lofentrust_item_balance);
		// The retry action on the balance row re-sends the same balance request with currency "0"
		// that requestData uses.
		mBalanceHelper = new BalanceHelper(mBalanceItem.findViewById(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestBalance("0");
			}
		});
		
		mTvBalance = (TextView)mBalanceItem.getView("val");
		
		// 清空、提交按钮
		mBtnsItem = mFormView.getItem("lofentrust_btnsitem");
		
		// 清空
		mBtnClear = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetData();
			}
		});
		
		// 认购/申购
		mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String code = (String)mCodeItem.getValue("val");
				final String name = (String)mNameItem.getValue("val");
				String tip = CheckInputUtils.checkCode("基金代码", code, 6);
				if (tip != null) {
					showTip(tip);
				} else {
					final String money = (String)mMoneyItem.getValue("val");
					tip = CheckInputUtils.checkMoney("购买金额", money);
					if (tip != null) {
						showTip(tip);
					} else {
						final SecAccountInfo account;
						// With an empty account list the order goes out without an account, and
						// the dialog shows a blank account. Otherwise the selected index picks the
						// entry.
						if (mAccountInfos.size() > 0) {
							int index = (Integer)mAccountItem.getValue("val");
							account = mAccountInfos.get(index);
						} else {
							account = null;
						}
						
						String strAccount = "";
						if (account != null) {
							strAccount = account.getAccount();
						}
						final ConfirmListDialog dlg = new ConfirmListDialog(LOFEntrustPage.this);
						dlg.setTitle("系统提示");
						dlg.addPair(new NameValuePair("基金名称", name));
						dlg.addPair(new NameValuePair("基金代码", code));
						dlg.addPair(new NameValuePair("股东账号", strAccount));
						dlg.addPair(new NameValuePair("购买金额", money));
						dlg.setMessage("是否确定提交以上委托?");
						dlg.setOnOkListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The function id chooses the order package: "21154" sends 3051
								// and "21155" sends 3053; any other id makes confirmation send
								// nothing.
								if ("21154".equals(mFuncId)) {
									// 认购
									requestEntrust((short)3051, code, money, account);
								} else if ("21155".equals(mFuncId)) {
									// 申购
									requestEntrust((short)3053, code, money, account);
								}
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
		// The helper drives a custom keyboard in the page's keyboard view, and every field in this
		// page shows it with the numbers layout first.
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
				// The change key toggles between the numbers and letters layouts on whichever
				// field currently owns the keyboard.
				if(mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		// 购买金额
		mMoneyItem.render("{lbl:购买金额}");
		// 可用资金
		mBalanceItem.render("{lbl:可用资金}");
		// 基金名称
		mNameItem.render("{lbl:基金名称}");
		// 基金代码
		mCodeItem.render("{lbl:基金代码}");
		// 股东账号
		mAccountItem.render("{lbl:股东账号}");
		
		// The submit button gets a label only for the two known function ids.
		if ("21154".equals(mFuncId)) {
			// 认购
			mBtnsItem.render("{btn_submit:认购}");
		} else if ("21155".equals(mFuncId)) {
			// 申购
			mBtnsItem.render("{btn_submit:申购}");
		}
		
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);
		
		// Starts the page with the keyboard attached to the fund code field.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData() {
		// Clearing the text also fires the TextWatcher, which sees length 0 and resets the name
		// and market. The explicit call below repeats that so the reset does not depend on the
		// watcher.
		mEdtCode.setText("");
		resetDataExceptCode();
		
		mMoneyItem.setValue("val", "");
		
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	private void resetDataExceptCode() {
		mNameItem.setValue("val", "");
		mMarketCode = "";
	}
	
	@Override
	protected void onUpdateQuote(TradeQuotePackage pkg, boolean isFirst) {
		// Selects the first account whose market code equals the quoted market, falling back to
		// index 0. For example, with accounts in markets [X, Y] and a quote for market Y, index
		// becomes 1.
		mMarketCode = pkg.getMarketCode();
		mNameItem.setValue("val", pkg.getGoodsName());
		
		int index = 0;
		for (int i = 0; i < mAccountInfos.size(); i++) {
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if (accountInfo.getMarketCode().equals(mMarketCode)) {
				index = i;
				break;
			}
		}
		mAccountItem.setValue("val", index);
		
		// Once the fund is identified, the keyboard moves to the amount field for the next entry.
		mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void onPageResume() {
		super.onPageResume();
		// Balance is refreshed on every resume, not only the first, so it reflects orders placed
		// meanwhile.
		requestData();
	}
	
	@Override
	protected void requestData() {
		requestBalance("0");
	}
	
	/**
	 * 发送委托
	 */
	private void requestEntrust(short pkgId, final String code, final String money, final SecAccountInfo account) {
		// A first attempt carries empty extend data; only a server-requested retry fills it in.
		requestEntrust("", pkgId, code, money, account);
	}
	
	/**
	 * 发送委托
	 */
	private void requestEntrust(final String extendData, final short pkgId, final String code, final String money, final SecAccountInfo account) {
		TradeManager.getInstance(getContext()).sendData(pkgId,
			new IPackageProxy() {
				@Override
				public void onSend(TradeDataHelper helper) {
					// When an account is chosen, its own market code replaces the quoted one, so
					// mMarketCode matters only when the account list is empty.
					String marketCode = mMarketCode;
					String strAccount = "";
					if (account != null) {
						strAccount = account.getAccount();
						marketCode = account.getMarketCode();
					}
					helper.set("market_code", marketCode);
					helper.set("sec_account", strAccount);
					helper.set("sec_code", code);
					helper.set("entrust_balance", money);
					helper.set("extend_data", extendData);
				}
				@Override
				public void onReceive(final TradeDataHelper helper) {
					int responseCode = helper.getResponseCode();
					String responseMsg = helper.getResponseMsg();
					// A nonzero response code with extend data opens an interactive dialog. Its
					// confirm button re-sends the same order with helper.getExtendUsable() as
					// extend data, and that resend can again return extend data and prompt again.
					if (responseCode != 0) {
						if (helper.hasExtendData()) {
							showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									requestEntrust(helper.getExtendUsable(), pkgId, code, money, account);
								}
							});
						} else {
							showTip(responseMsg);
						}
					} else {
						// A zero response code still needs a zero result code for success. On
						// success the result message is shown as an alert, and closing it clears
						// the whole form for the next order.
						int resultCode = helper.getResultCode();
						String resultMsg = helper.getResultMsg();
						if (resultCode != 0) {
							showTip(resultMsg);
						} else {
							helper.getRowCount();
							String msg = helper.getResultMsg();
							showAlert(msg, new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) {
									resetData();
								}
							});
						}
					}
				}
				@Override
				public void onRequestStart() {
					// A progress indicator is shown for the duration of the request and removed
					// when it finishes.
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
	
	/**
	 * 发送获取余额
	 */
	private void requestBalance(final String currency) {
		// Balance query package 3201; the received data is first passed to PackageProxyImpl
		// together with mBalanceHelper before this page reads it.
		TradeManager.getInstance(getContext()).sendData((short)3201,
			new PackageProxyImpl(mBalanceHelper) {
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
						// 成功回包
						int resultCode = helper.getResultCode();
						if (resultCode != 0) {
							showTip(helper.getResultMsg());
						} else {
							// 正确响应
							int rowCount = helper.getRowCount();
							// Only the first row's enable_balance is shown, defaulting to "--";
							// with no rows the text is also "--".
							if (rowCount > 0) {
								mTvBalance.setText(helper.get(0, "enable_balance", "--"));
							} else {
								mTvBalance.setText("--");
							}
						}
					}
				}
		});
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu) {
		// Menu item 1 is the title text, set to match the order type chosen by mFuncId.
		BarMenuTextItem titleItem = (BarMenuTextItem)menu.getItemById(1);
		if ("21154".equals(mFuncId)) {
			// 认购
			titleItem.getItemView().setText("上证LOF认购");
		} else if ("21155".equals(mFuncId)) {
			// 申购
			titleItem.getItemView().setText("上证LOF申购");
		}
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		// Item 0 closes the page; other items are ignored.
		if (itemId == 0) {
			finish();
		}
	}
}
