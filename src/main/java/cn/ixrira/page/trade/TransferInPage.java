/*
 * Runs a bank-to-fund-account transfer screen. On each resume it asks the trade server for the
 * bank list and fills two parallel lists, one of per-bank maps and one of spinner labels. Choosing
 * a bank shows or hides the bank-password and fund-password rows and points the custom keyboard at
 * the first visible field. The transfer button checks the inputs, asks for confirmation, then
 * sends the transfer request and resets the form once the success alert is dismissed. Every field
 * tap and the bank spinner use mKeyboardHelper, which initData creates.
 */
package cn.ixrira.page.trade;

import android.content.DialogInterface;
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

public class TransferInPage extends TradePageImpl
{
	private ImageView mIvBack = null;
	private ArrayAdapter<String> mBankAdapter = null;
	/**
	 * One map per bank row, under the ITEM_ keys. It is indexed in step with mLstAccounts and with
	 * the spinner position, so both lists must always be rebuilt together.
	 */
	private List<Map<String,Object>> mLstBanks = new ArrayList<Map<String,Object>>();
	/**
	 * Spinner labels and the adapter's backing list. It is cleared and refilled in place because
	 * the adapter holds this exact list object.
	 */
	private List<String> mLstAccounts = new ArrayList<String>();
	
	private final String ITEM_BANKNAME = "item_bankname";
	private final String ITEM_BANKCODE = "item_bankcode";		
	private final String ITEM_BANKACCOUNT = "item_bankaccount";
	private final String ITEM_FUNDACCOUNT = "item_fundaccount";
	private final String ITEM_CHECK_BANKPWD = "item_check_bankpwd";
	private final String ITEM_CHECK_FUNDPWD = "item_check_fundpwd";
	private final String ITEM_CURRENCY = "item_currency";
	
	private LinearLayout mLlFundPwdArea = null;
	private LinearLayout mLlBankPwdArea = null;
	private EditText mEdtBankPwd = null;
	private EditText mEdtFundPwd = null;
	private EditText mEdtMoney = null;
	private Spinner mSpBank = null;
	private Button mBtnTransfer = null;
	
	/**
	 * Keyboard layout ids from the base class. mXmlS2Q is the layout every field opens with, and
	 * onChange switches between it and mXmlQ2S.
	 */
	private int mXmlS2Q = 0;
	private int mXmlQ2S = 0;
	private KeyboardHelper mKeyboardHelper = null;
	
	@Override
	protected void initPage()
	{
		setContentView(getResourceId("layout", "layout_transferin"));
		
		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();
		
		mLlFundPwdArea = (LinearLayout) findViewById(getResourceId("id", "transferin_ll_fundpwdarea"));
		mLlBankPwdArea = (LinearLayout) findViewById(getResourceId("id", "transferin_ll_bankpwdarea"));
		
		mEdtBankPwd = (EditText) findViewById(getResourceId("id", "transferin_edt_bankpwd"));
		// Returning true consumes the touch, so the field shows the custom keyboard instead of the
		// system input method. The other two fields work the same way.
		mEdtBankPwd.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
				return true;
			}
		});
		mEdtFundPwd = (EditText) findViewById(getResourceId("id", "transferin_edt_fundpwd"));
		mEdtFundPwd.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
				return true;
			}
		});
		mEdtMoney = (EditText) findViewById(getResourceId("id", "transferin_edt_money"));
		mEdtMoney.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				mKeyboardHelper.showKeyboard(mEdtMoney, mXmlS2Q);
				return true;
			}
		});
		
		
		mBtnTransfer = (Button) findViewById(getResourceId("id", "transferin_btn_transfer"));
		mBtnTransfer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// Checks run in a fixed order: a bank exists, the bank password if its row is
				// visible, the fund password if its row is visible, then a non-empty amount. The
				// first failure shows a tip and stops.
				if(mLstBanks.size()==0)
				{
					showTip("没有可用银行!");
				}
				else
				{
					String bankPwd = "";
					if(mLlBankPwdArea.getVisibility()==View.VISIBLE)
					{
						bankPwd = mEdtBankPwd.getText().toString();
						if(bankPwd.length()==0)
						{
							showTip("请输入银行密码!");
							return;
						}
					}
					String fundPwd = "";
					if(mLlFundPwdArea.getVisibility()==View.VISIBLE)
					{
						fundPwd = mEdtFundPwd.getText().toString();
						if(fundPwd.length()==0)
						{
							showTip("请输入资金密码!");
							return;
						}
					}
					String money = mEdtMoney.getText().toString();
					if(money.length()==0)
					{
						showTip("请输入转账金额!");
					}
					else
					{
						double dMoney = 0;
						try
						{
							// Only an unparsable amount or an exact zero is rejected here. For
							// example, "0.00" parses to 0.0 and is refused, while "1.2.3" throws
							// and is caught below.
							dMoney = Double.parseDouble(money);
							if(dMoney==0)
							{
								showTip("转账金额不能为0!");
								return;
							}
						}
						catch(Exception e)
						{
							showTip("输入金额不正确，请重新输入!");
							return;
						}
						
						
						// Takes the label at the spinner's current position, so it relies on
						// mLstAccounts matching the spinner's contents.
						String msg = "是否确定从" + mLstAccounts.get(mSpBank.getSelectedItemPosition())
								+ "转入" + money + "元到资金账户?";
						
						// Final copies, because the anonymous dialog listener can only capture
						// final locals.
						final String strBankPwd = bankPwd;
						final String strFundPwd = fundPwd;
						final String strMoney = money;
						showConfirm("转账提示", msg, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface arg0, int arg1)
							{
								requestTransferIn(strBankPwd, strFundPwd, strMoney);
							}
						});
					}
				}
			}
		});
		
		mIvBack = (ImageView) findViewById(getResourceId("id", "transferin_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				finish();
			}
		});
		
		mSpBank = (Spinner) findViewById(getResourceId("id", "transferin_sp_bank"));
		mSpBank.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int index, long arg3)
			{
				// Reads the flags stored by requestBankList. They are always Boolean there, so the
				// unboxing casts get a value for every entry built by that method.
				Map<String,Object> map = mLstBanks.get(index);
				boolean checkBankPwd = (Boolean)map.get(ITEM_CHECK_BANKPWD);
				boolean checkFundPwd = (Boolean)map.get(ITEM_CHECK_FUNDPWD);
				
				mLlFundPwdArea.setVisibility(checkFundPwd ? View.VISIBLE : View.GONE);
				mLlBankPwdArea.setVisibility(checkBankPwd ? View.VISIBLE : View.GONE);
				
				// Same field priority as resetData: bank password first, then fund password, then
				// amount.
				if(checkBankPwd)
				{
					mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
				}
				else if(checkFundPwd)
				{
					mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
				}
				else
				{
					mKeyboardHelper.showKeyboard(mEdtMoney, mXmlS2Q);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
		
		mBankAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_spinner_item, mLstAccounts);
		mBankAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpBank.setAdapter(mBankAdapter);
	}

	@Override
	protected void initData()
	{
		// Every touch listener, the spinner listener and resetData dereference this helper, so
		// they rely on this method having run first.
		TransferInPage.this.mKeyboardHelper = new KeyboardHelper(getContext(),
				(KeyboardView) findViewById(getResourceId("id", "transferin_keyboardview")));
		
		TransferInPage.this.mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		TransferInPage.this.mKeyboardHelper
				.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener()
				{
					@Override
					public boolean onKeyDown(EditText v, int key)
					{
						boolean result = false;
						// delete key clears a password field entirely
						if(key==-5)
						{
							if(v==mEdtBankPwd || v==mEdtFundPwd)
							{
								v.setText("");
								result = true;
							}
						}
						return result;
					}
				});

		TransferInPage.this.mKeyboardHelper
				.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener()
				{
					@Override
					public void onShift()
					{

					}

					@Override
					public void onDone()
					{

					}

					@Override
					public void onChange()
					{
						// Toggles between the two layouts while keeping the same target field.
						if (TransferInPage.this.mKeyboardHelper.getKeyboardXml() == mXmlS2Q)
						{
							TransferInPage.this.mKeyboardHelper.showKeyboard(
									TransferInPage.this.mKeyboardHelper.getEditText(),
									mXmlQ2S);
						}
						else
						{
							TransferInPage.this.mKeyboardHelper.showKeyboard(
									TransferInPage.this.mKeyboardHelper.getEditText(),
									mXmlS2Q);
						}
					}
				});
	}

	@Override
	protected void resetData()
	{
		// Clears all three inputs, then moves the keyboard to the first visible field, using the
		// same order as bank selection.
		mEdtBankPwd.setText("");
		mEdtFundPwd.setText("");
		mEdtMoney.setText("");
		if(mLlBankPwdArea.getVisibility()==View.VISIBLE)
		{
			mKeyboardHelper.showKeyboard(mEdtBankPwd, mXmlS2Q);
		}
		else if(mLlFundPwdArea.getVisibility()==View.VISIBLE)
		{
			mKeyboardHelper.showKeyboard(mEdtFundPwd, mXmlS2Q);
		}
		else
		{
			mKeyboardHelper.showKeyboard(mEdtMoney, mXmlS2Q);
		}
	}

	@Override
	protected void onPageResume()
	{
		super.onPageShow();
		
		requestBankList();
	}
	
	private void requestTransferIn(final String bankPwd, final String fundPwd, final String money)
	{
		// Sends the transfer request. onSend fills the request, and onReceive treats it as a
		// success only when both the response code and the result code are 0.
		TradeManager.getInstance(getContext()).sendData(
				getBizType(), (short) 3023,
				new IPackageProxy()
				{

					@Override
					public void onReceive(TradeDataHelper helper)
					{
						int responseCode = helper.getResponseCode();
						if (responseCode != 0)
						{
							showTip(helper.getResponseMsg());
						}
						else
						{
							int resultCode = helper.getResultCode();
							if (resultCode != 0)
							{
								showTip(helper.getResultMsg());
							}
							else
							{
								String msg = helper.getResultMsg();
								
								// The form is cleared only after the user closes the success
								// alert, not when the response arrives.
								showAlert(msg, new DialogInterface.OnDismissListener()
								{
									@Override
									public void onDismiss(
											DialogInterface arg0)
									{
										resetData();
									}
								});

								int rowCount = helper.getRowCount();
								if (rowCount > 0)
								{
									helper.get(0, "entrust_no", null);
								}
							}
						}
					}

					@Override
					public void onSend(TradeDataHelper helper)
					{
						
						// Reads the spinner position when the request is sent, so bank code,
						// account and currency come from the bank selected at that moment.
						int index = mSpBank.getSelectedItemPosition();
						Map<String,Object> map = mLstBanks.get(index);
						
						helper.set("bank_code", String.valueOf(map.get(ITEM_BANKCODE)));
						helper.set("bank_account", String.valueOf(map.get(ITEM_BANKACCOUNT)));
						helper.set("fund_pwd", fundPwd);
						helper.set("bank_pwd", bankPwd);
						// Fixed transfer-type value sent with every request from this method.
						helper.set("transfer_type", "I");
						helper.set("currency", String.valueOf(map.get(ITEM_CURRENCY)));
						helper.set("transfer_balance", money);
					}

					@Override
					public void onRequestStart()
					{
						showProgress();
					}

					@Override
					public void onRequestFinish()
					{
						dismissProgress();
					}

					@Override
					public void onRequestFail(String msg)
					{
						showTip(msg);
					}
				});
	}
	
	private void requestBankList()
	{
		// Fetches the banks. onSend adds no fields, and the lists change only on a fully
		// successful reply, so on any error the previous list stays.
		TradeManager.getInstance(getContext()).sendData(getBizType(),
				(short) 3229, new IPackageProxy()
				{

					@Override
					public void onSend(TradeDataHelper helper)
					{
						
					}

					@Override
					public void onReceive(TradeDataHelper helper)
					{
						int responseCode = helper.getResponseCode();
						if (responseCode != 0)
						{
							showTip(helper.getResponseMsg());
						}
						else
						{
							int resultCode = helper.getResultCode();
							if (resultCode != 0)
							{
								showTip(helper.getResultMsg());
							}
							else
							{
								int rowCount = helper.getRowCount();
								
								// Both lists are emptied together so their indexes stay aligned. A
								// reply with zero rows leaves them empty, and the transfer button
								// then reports that no bank is available.
								mLstBanks.clear();
								mLstAccounts.clear();
								
								Map<String,Object> map = null;
								for (int i = 0; i < rowCount; i++)
								{
									map = new HashMap<String,Object>();
									
									// Missing columns fall back to "--" for the bank name and to
									// an empty string for the other fields.
									String bankName = helper.get(i,
											"bank_name", "--");
									helper.get(i, "currency_name", "--");
									
									String fundAccount = helper.get(i, "fund_account", "");
									map.put(ITEM_BANKNAME, bankName);
									map.put(ITEM_BANKCODE, helper.get(i, "bank_code", ""));
									map.put(ITEM_BANKACCOUNT, helper.get(i, "bank_account", ""));
									map.put(ITEM_FUNDACCOUNT, fundAccount);
									map.put(ITEM_CURRENCY, helper.get(i, "currency", ""));
									
									String chkBankPwd = helper.get(i, "chk_bkpwd_in", "");
									// Only the exact string "1" enables the password check. Any
									// other value, including an empty or missing one, hides the
									// row.
									map.put(ITEM_CHECK_BANKPWD, "1".equals(chkBankPwd));
									
									String chkFundPwd = helper.get(i, "chk_fundpwd_in", "");
									map.put(ITEM_CHECK_FUNDPWD, "1".equals(chkFundPwd));
									
									mLstBanks.add(map);
									// The label is the bank name followed by the fund account in
									// brackets. For example, bank name "X Bank" with fund account
									// "1001" gives "X Bank(1001)".
									mLstAccounts.add(bankName + "(" + fundAccount + ")");
								}
								
								// Tells the spinner that its backing list changed. Without this it
								// would keep showing the old labels.
								mBankAdapter.notifyDataSetChanged();
							}
						}
					}

					@Override
					public void onRequestStart()
					{
						showProgress();
					}

					@Override
					public void onRequestFinish()
					{
						dismissProgress();
					}

					@Override
					public void onRequestFail(String msg)
					{
						showTip(msg);
					}
				});
	}
}
