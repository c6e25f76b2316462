/*
 * Lets the user pick one of their linked bank entries, type whichever bank or fund password that
 * entry requires on an in-app keyboard, and send a balance query. On each resume, requestBankList
 * fills mLstBanks and mLstAccounts row by row and refreshes the spinner. Choosing a spinner row
 * shows or hides the two password areas from that row's flags. The query button checks the visible
 * fields and calls requestQueryBalance, which reads the selected row again at send time. The
 * listeners set in initPage use mKeyboardHelper, which initData creates, so initData must run
 * before any touch or selection reaches them.
 */
package cn.ixrira.page.trade;

import android.content.DialogInterface;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;

import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BankBalancePage extends TradePageImpl {

	private ImageView mIvBack = null;
	private EditText mEdtBankPwd = null;
	private EditText mEdtFundPwd = null;
	private Spinner mSpBank = null;
	private Button mBtnQuery = null;
	private ArrayAdapter<String> mBankAdapter = null;
	
	/**
	 * Parallel lists: index i in both describes the same server row, and the spinner position is
	 * used directly as an index into mLstBanks.
	 */
	private List<Map<String,Object>> mLstBanks = new ArrayList<Map<String,Object>>();
	private List<String> mLstAccounts = new ArrayList<String>();
	
	/**
	 * Map keys for one bank row; the two check keys hold Boolean values, and the others hold the
	 * raw strings returned by the server.
	 */
	private final String ITEM_BANKNAME = "item_bankname";
	private final String ITEM_BANKCODE = "item_bankcode";
	private final String ITEM_BANKACCOUNT = "item_bankaccount";
	private final String ITEM_FUNDACCOUNT = "item_fundaccount";
	private final String ITEM_CHECK_BANKPWD = "item_check_bankpwd";
	private final String ITEM_CHECK_FUNDPWD = "item_check_fundpwd";
	private final String ITEM_CURRENCY = "item_currency";
	
	private LinearLayout mLlFundPwdArea = null;
	private LinearLayout mLlBankPwdArea = null;
	
	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * Keyboard layout ids: mXmlS2Q comes from getSymbolsKeyboard and is shown first, mXmlQ2S comes
	 * from getQwertyKeyboard, and onChange switches between them.
	 */
	private int mXmlS2Q = 0;
	private int mXmlQ2S = 0;
	
	@Override
	protected void initPage() {
		setContentView(getResourceId("layout", "layout_bankbalance"));
		
		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();
		
		mLlFundPwdArea = (LinearLayout)findViewById(getResourceId("id", "bankbalance_ll_fundpwdarea"));
		mLlBankPwdArea = (LinearLayout)findViewById(getResourceId("id", "bankbalance_ll_bankpwdarea"));
		mBtnQuery = (Button)findViewById(getResourceId("id", "bankbalance_btn_query"));
		mBtnQuery.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no rows there is no valid spinner position, so the check stops the query
				// before mLstBanks.get is reached in onSend.
				if(mLstBanks.size() == 0) {
					showTip("没有可用银行!");
				} else {
					String bankPwd = "";
					// Only visible fields are checked; a hidden field sends an empty string, so a
					// row that needs neither password skips both checks.
					if(mLlBankPwdArea.getVisibility() == View.VISIBLE) {
						bankPwd = mEdtBankPwd.getText().toString();
						if(bankPwd.length() == 0) {
							showTip("请输入银行密码!");
							return;
						}
					}
					
					String fundPwd = "";
					if(mLlFundPwdArea.getVisibility() == View.VISIBLE) {
						fundPwd = mEdtFundPwd.getText().toString();
						if(fundPwd.length() == 0) {
							showTip("请输入资金密码!");
							return;
						}
					}
					
					requestQueryBalance(bankPwd,fundPwd);
				}
			}
		});
		
		mIvBack = (ImageView)findViewById(getResourceId("id", "bankbalance_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mEdtBankPwd = (EditText)findViewById(getResourceId("id", "bankbalance_edt_bankpwd"));
		// Returning true consumes the touch, so the EditText's default touch handling does not
		// run, and the helper's keyboard opens on this field instead.
		mEdtBankPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
				return true;
			}
		});
		
		mEdtFundPwd = (EditText)findViewById(getResourceId("id", "bankbalance_edt_fundpwd"));
		mEdtFundPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
				return true;
			}
		});
		
		mSpBank = (Spinner)findViewById(getResourceId("id", "bankbalance_sp_bank"));
		// The adapter is backed by mLstAccounts itself, so requestBankList can refill that list in
		// place and then call notifyDataSetChanged.
		mBankAdapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_spinner_item,mLstAccounts);
		mBankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpBank.setAdapter(mBankAdapter);
		mSpBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// When both passwords are required, the keyboard opens on the bank password field
				// first, the same order resetData uses.
				Map<String,Object> map = mLstBanks.get(position);
				
				boolean checkBankPwd = (Boolean)map.get(ITEM_CHECK_BANKPWD);
				boolean checkFundPwd = (Boolean)map.get(ITEM_CHECK_FUNDPWD);
				
				mLlFundPwdArea.setVisibility(checkFundPwd ? View.VISIBLE : View.GONE);
				mLlBankPwdArea.setVisibility(checkBankPwd ? View.VISIBLE : View.GONE);
				
				if(checkBankPwd) {
					mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
				} else if(checkFundPwd) {
					mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
				} 
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
	}

	@Override
	protected void initData() {
		mKeyboardHelper = new KeyboardHelper(getContext(),(KeyboardView)findViewById(getResourceId("id", "bankbalance_keyboardview")));
		// Key preview popups are turned off for this keyboard view.
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {
			
			@Override
			public boolean onKeyDown(EditText v, int keyCode) {
				boolean isCommit = false;
				// Delete clears the whole password field, not just one character, and returns true
				// for the two password fields only; every other key returns false.
				if(keyCode == Keyboard.KEYCODE_DELETE) {
					if(v == mEdtBankPwd || v == mEdtFundPwd) {
						isCommit = true;
						v.setText("");
					}
				}
				
				return isCommit;
			}
		});
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			
			@Override
			public void onShift() {
				
			}
			
			@Override
			public void onDone() {
				
			}

			@Override
			public void onChange() {
				// Toggles the layout on the field being edited, for example from the symbols
				// layout to the qwerty one and back again.
				if(mKeyboardHelper.getKeyboardXml() == mXmlS2Q) { 	
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlQ2S);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlS2Q);
				}
			}
		});
	}
	
	@Override
	protected void resetData() {
		// Both fields are cleared even when hidden, so a password cannot carry over to a row that
		// hides that field.
		mEdtBankPwd.setText("");
		mEdtFundPwd.setText("");

		if(mLlBankPwdArea.getVisibility() == View.VISIBLE) {
			mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
		} else if(mLlFundPwdArea.getVisibility() == View.VISIBLE) {
			mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
		}
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		
		// The list is fetched again on every resume, so rows and password flags reflect the
		// server's latest answer.
		requestBankList();
	}
	
	private void requestQueryBalance(final String bankPwd,final String fundPwd){
		// Request code 3225 is sent under the page's business type; onRequestStart and
		// onRequestFinish show and hide the progress indicator around the call.
		TradeManager.getInstance(getContext()).sendData(getBizType(), (short) 3225,new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {
				helper.set("fund_pwd", fundPwd);
				helper.set("bank_pwd", bankPwd);
				
				// The row is read when the request is built, not when the button was clicked, so
				// it matches the spinner at send time.
				int pos = mSpBank.getSelectedItemPosition();
				Map<String,Object> map = mLstBanks.get(pos);
				helper.set("bank_account",String.valueOf(map.get(ITEM_BANKACCOUNT)));
				helper.set("bank_code", String.valueOf(map.get(ITEM_BANKCODE)));
				helper.set("fund_account", String.valueOf(map.get(ITEM_FUNDACCOUNT)));
				helper.set("currency", String.valueOf(map.get(ITEM_CURRENCY)));
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// A nonzero response code is treated as a communication error; otherwise a nonzero
				// result code is a server error. Each branch shows an alert whose dismissal calls
				// resetData, so the password fields are cleared after every reply.
				int responseCode = helper.getResponseCode();
				if(responseCode != 0) {	// 通信错误
					showAlert(helper.getResponseMsg(), new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							resetData();
						}
					});
				} else {
					int retCode = helper.getResultCode();
					if(retCode != 0) {		// 返回错误
						showAlert(helper.getResultMsg(), new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
					} else {
						String retMsg = helper.getResultMsg();
						showAlert(retMsg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});

						int rowCount = helper.getRowCount();
						if(rowCount > 0) {
							helper.get(0, "bank_balance", "0");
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

			@Override
			public void onRequestFail(String error) {
				showTip(error);
			}
		});
	}
	
	private void requestBankList(){
		// Request code 3229 sends no fields and expects one row per bank entry.
		TradeManager.getInstance(getContext()).sendData(getBizType(), (short) 3229, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper helper) {

			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				if(responseCode != 0) {	// 通信错误
					showTip(helper.getResponseMsg());
				} else {
					int retCode = helper.getResultCode();
					if(retCode != 0) {		// 返回错误
						showTip(helper.getResultMsg());
					} else {
						int rowCount = helper.getRowCount();
						// Both lists are cleared only after a successful reply; on any failure the
						// earlier entries stay in the spinner.
						mLstBanks.clear();
						mLstAccounts.clear();
						
						Map<String,Object> map;
						String bankName;
						String fundAccount;
						for(int i = 0;i < rowCount;i++){
							map = new HashMap<String,Object>();
							// A missing bank name shows as "--"; other missing fields become empty
							// strings.
							bankName = helper.get(i, "bank_name", "--");
							helper.get(i, "currency_name", "--");
							fundAccount = helper.get(i, "fund_account", "");
							map.put(ITEM_BANKNAME, bankName);
							map.put(ITEM_BANKCODE, helper.get(i, "bank_code", ""));
							map.put(ITEM_BANKACCOUNT, helper.get(i, "bank_account", ""));
							map.put(ITEM_FUNDACCOUNT, fundAccount);
							map.put(ITEM_CURRENCY, helper.get(i, "currency", ""));
							String strPwd = helper.get(i, "chk_bkpwd_qry", "");
							// Only the exact string "1" marks a password as required; any other
							// value, including a missing field, hides that area.
							map.put(ITEM_CHECK_BANKPWD, "1".equals(strPwd));
							strPwd = helper.get(i, "chk_fundpwd_qry", "");
							map.put(ITEM_CHECK_FUNDPWD, "1".equals(strPwd));
							
							mLstBanks.add(map);
							// The spinner label joins the name and fund account, e.g. bank_name
							// "Alpha" and fund_account "1001" give "Alpha(1001)".
							mLstAccounts.add(bankName + "(" + fundAccount + ")");
						}
						
						mBankAdapter.notifyDataSetChanged();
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
			public void onRequestFail(String error) {
				showTip(error);
			}
		});
	}
}
