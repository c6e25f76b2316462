/*
 * Shows a transfer-out form: fetches the user's bank links, lets the user pick one, and collects
 * any bank or fund password that link requires plus an amount, all typed on an in-page keyboard.
 * The bank list request fills two parallel lists whose shared index is the spinner position.
 * Picking a bank sets which password rows are visible and the balance text. Submitting checks the
 * visible fields and asks for confirmation before sending the transfer request; on success the
 * form is cleared and the bank list is fetched again.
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
import android.widget.TextView;

import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;

import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 转出页面
 * @ClassName: TransferOutPage
 */
public class TransferOutPage extends TradePageImpl
{
	private ImageView 	mIvBack 		= null;
	
	private ArrayAdapter<String> mBankAdapter = null;
	/**
	 * Row maps from the bank list response, one per bank link; index i here matches index i in
	 * mLstAccounts and the spinner position.
	 */
	private List<Map<String, Object>> mLstBanks = new ArrayList<Map<String, Object>>();
	/**
	 * Display labels for the spinner; the adapter wraps this list, so it must be changed in place,
	 * never replaced.
	 */
	private List<String> mLstAccounts = new ArrayList<String>();

	// 数据列表Item关键字
	private final String ITEM_BANKNAME 			= "item_bankname";
	private final String ITEM_BANKCODE 			= "item_bankcode";
	private final String ITEM_BANKACCOUNT 		= "item_bankaccount";
	private final String ITEM_FUNDACCOUNT		= "item_fundaccount";
	private final String ITEM_CHECK_BANKPWD 	= "item_check_bankpwd";
	private final String ITEM_CHECK_FUNDPWD		= "item_check_fundpwd";
	private final String ITEM_CURRENCY			= "item_currency";
	private final String ITEM_3RD_TRANSABLE	    = "item_3rd_transable";
		
	private LinearLayout 	mLlFundPwdArea = null;
	private LinearLayout 	mLlBankPwdArea = null;
	private EditText 		mEdtFundPwd = null;
	private EditText 		mEdtBankPwd = null;
	private EditText 		mEdtMoney = null;
	private Spinner  		mSpBank = null;
	private Button 			mBtnTransfer = null;
	private TextView 	    mTvBalance = null;
	
	/**
	 * Layout id of the keyboard each field opens with; onChange swaps between this and mXmlQ2S.
	 */
	private int mXmlS2Q 			= 0;
	private int mXmlQ2S				= 0;
	private KeyboardHelper 	mKeyboardHelper = null;	
	
	@Override
	protected void initPage() 
	{	
		setContentView(getResourceId("layout", "layout_transferout"));
		
		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();
		
		mLlFundPwdArea 	= (LinearLayout)findViewById(getResourceId("id", "transferout_ll_fundpwdarea"));
		mLlBankPwdArea 	= (LinearLayout)findViewById(getResourceId("id", "transferout_ll_bankpwdarea"));
		mTvBalance      = (TextView)findViewById(getResourceId("id", "transferout_tv_balance"));
		mEdtFundPwd 	= (EditText)findViewById(getResourceId("id", "transferout_edt_fundpwd"));
		// Returning true consumes the touch, so the EditText never handles it itself and only the
		// in-page keyboard opens; mKeyboardHelper must already be built by the time a field is
		// touched.
		mEdtFundPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtFundPwd,mXmlS2Q);
				return true;
			}
		});
		mEdtBankPwd 	= (EditText)findViewById(getResourceId("id", "transferout_edt_bankpwd"));
		mEdtBankPwd.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtBankPwd,mXmlS2Q);
				return true;
			}
		});
		
		mEdtMoney 		= (EditText)findViewById(getResourceId("id", "transferout_edt_money"));
		mEdtMoney.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMoney,mXmlS2Q);
				return true;
			}
		});
		
		mBtnTransfer 	= (Button)findViewById(getResourceId("id", "transferout_btn_transfer"));
		mBtnTransfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mLstBanks is empty until the bank list request returns at least one row.
				if(mLstBanks.size() == 0) {
					showTip("没有可用银行!");
					return;
				}
				
				String strBankPwd = "";
				// A password is checked only when its row is visible; a hidden row sends an empty
				// string.
				if(TransferOutPage.this.mLlBankPwdArea.getVisibility() == View.VISIBLE) {
					strBankPwd = TransferOutPage.this.mEdtBankPwd.getText().toString();
					if(strBankPwd.length() == 0) {
						showTip("请输入银行密码!");
						return;
					}
				}
				
				String strFundPwd = "";
				if(TransferOutPage.this.mLlFundPwdArea.getVisibility() == View.VISIBLE) {
					strFundPwd = TransferOutPage.this.mEdtFundPwd.getText().toString();
					if(strFundPwd.length() == 0) {
						showTip("请输入资金密码!");
						return;
					}
				}
				
				String strMoney = TransferOutPage.this.mEdtMoney.getText().toString();
				if(strMoney.length() == 0) {
					showTip("请输入转账金额!");
					return;
				}
				
				try {
					// parseDouble throws on text such as "." or "1.2.3", which lands in the catch;
					// "0.00" parses to 0 and is rejected here.
					if(Double.parseDouble(strMoney) == 0) {
						showTip("转账金额不能为0!");
						return;
					}
				} catch (Exception e) {
					showTip("输入金额不正确，请重新输入!");
					return;
				}
				
				// Uses the spinner position as the index into mLstAccounts, which holds because
				// both lists are refilled together in requestBankList.
				final String strAcc = TransferOutPage.this.mLstAccounts.get(TransferOutPage.this.mSpBank.getSelectedItemPosition());
				// Final copies so the dialog listener can capture the values checked above.
				final String strBknPwd = strBankPwd;
				final String strIdsPwd = strFundPwd;
				final String strBnlce = strMoney;
				String strMessage = "是否确定从资金账户转出" + strMoney + "元到" + strAcc + "?";
				showConfirm("转账提示", strMessage, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestTransferOut(strBknPwd, strIdsPwd, strBnlce);
					}
				});
			}
		});
		
		mIvBack = (ImageView)findViewById(getResourceId("id", "transferout_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});	
		
		mSpBank = (Spinner)findViewById(getResourceId("id", "transferout_sp_bank"));
		mSpBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,long id) {
				Map<String, Object> mapItem = mLstBanks.get(position);
				// The casts hold because requestBankList always stores these keys as Boolean
				// values.
				boolean bChkBkPwd = (Boolean)mapItem.get(ITEM_CHECK_BANKPWD);
				boolean bChkIdsPwd = (Boolean)mapItem.get(ITEM_CHECK_FUNDPWD);
				TransferOutPage.this.mLlFundPwdArea.setVisibility(bChkIdsPwd ? View.VISIBLE : View.GONE);
				TransferOutPage.this.mLlBankPwdArea.setVisibility(bChkBkPwd ? View.VISIBLE : View.GONE );
				String strTransable = (String)mapItem.get(ITEM_3RD_TRANSABLE);
				TransferOutPage.this.mTvBalance.setText(strTransable);
				
				// Opens the keyboard on the first field the user must fill: bank password, then
				// fund password, then amount.
				if(bChkBkPwd) {
					mKeyboardHelper.showKeyboard(TransferOutPage.this.mEdtBankPwd, mXmlS2Q);
				} else if(bChkIdsPwd) {
					mKeyboardHelper.showKeyboard(TransferOutPage.this.mEdtFundPwd, mXmlS2Q);
				} else {
					mKeyboardHelper.showKeyboard(TransferOutPage.this.mEdtMoney, mXmlS2Q);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}});
		
        // The adapter keeps a reference to mLstAccounts itself, so refills of that list appear
        // after notifyDataSetChanged.
        mBankAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, mLstAccounts);
		mBankAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpBank.setAdapter(mBankAdapter);
	}
	
	@Override
	protected void initData() 
	{
		// The touch and selection listeners set in initPage call mKeyboardHelper, so it must exist
		// before any of those events fires.
		mKeyboardHelper = new KeyboardHelper(getContext(), (KeyboardView)findViewById(getResourceId("id", "transferout_keyboardview")));
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		
		mKeyboardHelper.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {
			@Override
			public boolean onKeyDown(EditText edt, int keyCode) {
				boolean bConsumed = false;
				// On the two password fields, delete clears the whole text instead of one
				// character; bConsumed reports whether this listener handled the key, and it stays
				// false for the amount field and for other keys.
				if(keyCode == Keyboard.KEYCODE_DELETE) {
                    if(edt == TransferOutPage.this.mEdtBankPwd || edt == TransferOutPage.this.mEdtFundPwd) {
                        edt.setText("");
                        bConsumed = true;
                    }
                }
				return bConsumed;
			}
		});
		
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener(){

			@Override
			public void onShift() {
				
			}

			@Override
			public void onDone() {
				
			}

			@Override
			public void onChange() 
			{
				// Toggles between the two keyboard layouts on the field currently being edited.
				if(mKeyboardHelper.getKeyboardXml() == mXmlS2Q)
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlQ2S);
				else
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlS2Q);
			}
			
		});
	}
	
	@Override
	protected void resetData() 
	{
		// Clears every input and sets the balance to "--", then opens the keyboard with the same
		// field priority as a bank selection.
		this.mEdtBankPwd.setText("");
		this.mEdtFundPwd.setText("");
		this.mEdtMoney.setText("");
		this.mTvBalance.setText("--");
		if(mLlBankPwdArea.getVisibility() == View.VISIBLE) {
			mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
		} else if(mLlFundPwdArea.getVisibility() == View.VISIBLE) {
			mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
		} else {
			mKeyboardHelper.showKeyboard(mEdtMoney, mXmlS2Q);
		}
	}

	@Override
	protected void onPageResume() 
	{
		super.onPageShow();
		
		// Fetches the bank list again on every resume, so the links and balance stay current.
		requestData();
	}
	
	/**
	 * 请求页面数据
	 */
	public void requestData() {
		 requestBankList();
	}
	
	/**
	 * 划转转出
	 */
	private void requestTransferOut(final String strBkPwd, final String strIdsPwd, final String strAmount)
	{
		// Request 3023; the passwords and amount were fixed when the user confirmed.
		TradeManager.getInstance(getContext()).sendData(getBizType(), (short) 3023, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper data) {
				// The bank is read from the spinner when the request is built, not when the user
				// confirmed.
				int nSelected = mSpBank.getSelectedItemPosition();
				Map<String, Object> mapItem = mLstBanks.get(nSelected);
				data.set("bank_code", String.valueOf(mapItem.get(ITEM_BANKCODE)));
				data.set("bank_account", String.valueOf(mapItem.get(ITEM_BANKACCOUNT)));
				data.set("fund_pwd", strIdsPwd);
				data.set("bank_pwd", strBkPwd);
				data.set("transfer_type", "O");
				data.set("currency", String.valueOf(mapItem.get(ITEM_CURRENCY)));
				data.set("transfer_balance", strAmount);
			}

			@Override
			public void onReceive(TradeDataHelper data) {
				// The response code is checked first, then the result code; either one being
				// nonzero shows its message and stops.
				int nRequest = data.getResponseCode();
				if(nRequest != 0) {
					showTip(data.getResponseMsg());
					return;
				}
				
				int nResult = data.getResultCode();
				if(nResult != 0) {
					showTip(data.getResultMsg());
					return;
				}
				
				String strMsg = data.getResultMsg();
				// Clearing and reloading wait until the user dismisses the result message.
				showAlert(strMsg, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						resetData();
						requestData();
					}
				});
				int nSize = data.getRowCount();
				if(nSize > 0) {
					data.get(0, "entrust_no", null);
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
			public void onRequestFail(String strErr) {
				showTip(strErr);
			}
			
		});
	}
	
	/**
	 * 请求银行列表
	 */
	private void requestBankList() 
	{	
		// Request 3229 sends no fields; every row of the reply is one selectable bank link.
		TradeManager.getInstance(getContext()).sendData(getBizType(), (short) 3229, new IPackageProxy() {

			@Override
			public void onSend(TradeDataHelper data) {

			}

			@Override
			public void onReceive(TradeDataHelper data) {
				int nRequest = data.getResponseCode();
				if(nRequest != 0) {
					showTip(data.getResponseMsg());
					return;
				}
				
				int nResult = data.getResultCode();
				if(nResult != 0) {
					showTip(data.getResultMsg());
					return;
				}
				
				int nSize = data.getRowCount();
				// Both lists are cleared and refilled in the same loop, which keeps their indexes
				// matched.
				mLstBanks.clear();
				mLstAccounts.clear();
				for(int i = 0; i < nSize; i++) 
				{
					Map<String, Object> mapItem = new HashMap<String, Object>();
					String strBankName = data.get(i, "bank_name", "--");
					data.get(i, "currency_name", "--");
					String strFundAccount = data.get(i, "fund_account", "");
					mapItem.put(ITEM_BANKNAME, strBankName);
					mapItem.put(ITEM_BANKCODE, data.get(i, "bank_code", ""));
					mapItem.put(ITEM_BANKACCOUNT, data.get(i, "bank_account", ""));
					mapItem.put(ITEM_FUNDACCOUNT, strFundAccount);
					mapItem.put(ITEM_CURRENCY, data.get(i, "currency", ""));
					String strChkBankPwd = data.get(i, "chk_bkpwd_out", "");
					// Only the exact string "1" turns the check on; a missing field defaults to ""
					// and gives false.
					mapItem.put(ITEM_CHECK_BANKPWD, "1".equals(strChkBankPwd));
					String strChkFundPwd = data.get(i, "chk_fundpwd_out", "");
					mapItem.put(ITEM_CHECK_FUNDPWD, "1".equals(strChkFundPwd));
					mapItem.put(ITEM_3RD_TRANSABLE, data.get(i, "3rd_transable", ""));
					mLstBanks.add(mapItem);
					
					// For example, bank_name "X" with fund_account "123" gives the label "X(123)";
					// a missing bank name gives "--(123)".
					String strAccount = strBankName + "(" + strFundAccount + ")";
					mLstAccounts.add(strAccount);
				}
				
				// Required because the list was changed in place underneath the adapter.
				mBankAdapter.notifyDataSetChanged();
	
				int nSelected = mSpBank.getSelectedItemPosition();
				// The selected position can be negative when nothing is selected, so the balance
				// is set only for a valid selection in a non-empty list.
				if(mLstBanks.size() > 0 && nSelected >= 0) {
					Map<String, Object> mapItem = mLstBanks.get(nSelected);
					String strTransable = (String)mapItem.get(ITEM_3RD_TRANSABLE);
					mTvBalance.setText(strTransable);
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
			public void onRequestFail(String strErr) {
				showTip(strErr);
			}
			
		});
	}
}
