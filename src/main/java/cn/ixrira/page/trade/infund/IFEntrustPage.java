/*
 * Runs the on-exchange fund purchase form. A six-digit fund code triggers a quote, which fills in
 * the fund name and market and selects the matching shareholder account; the amount is then
 * confirmed in a dialog and sent as a trade request. mFuncId picks the mode: "21036" sends package
 * 3031 and "21037" sends 3033, and the same check sets the submit label and the bar title.
 * mMarketCode is set by onUpdateQuote and cleared on reset, and an order falls back to it when
 * there is no account. The available balance is fetched with package 3201 on every resume and on
 * retry.
 */
package cn.ixrira.page.trade.infund;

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

//#####################################################
//场内基金认购、申购界面
//#####################################################
public class IFEntrustPage extends TradeImpl
{
	//---------------------------------------------------------------------------------------------
	private FormView mFormView = null;
	/**
	 * Holds the account choices, and its "val" value is read back as an index into mAccountInfos.
	 */
	private FormItem mAccountItem = null;
	private FormItem mMoneyItem = null;
	private FormItem mNameItem = null;
	private FormItem mBalanceItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBtnsItem = null;
	
	/**
	 * Positions match the indexes selected in mAccountItem and searched in onUpdateQuote.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	
	private TextView mTvBalance = null;
	private Button mBtnClear = null;
	private Button mBtnSubmit = null;
	
	private EditText mEdtCode = null;
	private EditText mEdtMoney = null;
	
	private KeyboardHelper mKeyboardHelper = null;

	/**
	 * Market of the last quoted fund; it stays empty until a six-character code has been quoted,
	 * and any other code length clears it again.
	 */
	private String mMarketCode = "";
	
	private BalanceHelper mBalanceHelper = null;
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void initPage()
	{
		mFormView = (FormView)findViewById(R.id.ifentrust_form);
		
		mAccountItem = mFormView.getItem("ifentrust_accountitem");
		
		mMoneyItem = mFormView.getItem("ifentrust_moneyitem");
		mEdtMoney = (EditText)mMoneyItem.getView("val");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// only the helper's keyboard is shown.
		mEdtMoney.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				// mKeyboardHelper is created in initData, so this listener depends on initData
				// having run before the field is touched.
				mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
				return true;
			}
			
		});
		
		mNameItem = mFormView.getItem("ifentrust_nameitem");
		
		mCodeItem = mFormView.getItem("ifentrust_codeitem");
		mEdtCode = (EditText)mCodeItem.getView("val");
		mEdtCode.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View view, MotionEvent event)
			{
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}
			
			@Override
			public void afterTextChanged(Editable editable)
			{
				String sCode = mEdtCode.getText().toString();
				// Exactly six characters requests a quote; any other length clears the name and
				// market. For example, deleting one digit from "510300" clears the quoted data,
				// and typing it again requests a new quote.
				if(sCode.length() == 6)
				{
					requestQuote(sCode, "", true);
				}
				else
				{
					resetDataExceptCode();
				}
			}
		});
		
		mBalanceItem = mFormView.getItem(R.id.ifentrust_item_balance);
		mBalanceHelper = new BalanceHelper(mBalanceItem.findViewById(R.id.balance_viewflipper));
		mBalanceHelper.setOnRetryListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Retry repeats the same balance request as requestData, with currency "0".
				requestBalance("0");
			}
		});
		mTvBalance = (TextView) mBalanceItem.getView("val");
		
		mBtnsItem = mFormView.getItem("ifentrust_btnsitem");
		mBtnClear = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resetData();
			}
		});
		
		mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				final String code = (String)mCodeItem.getValue("val");
				final String name = (String)mNameItem.getValue("val");
				// Checks run in order, code first and then amount; the first failure shows its tip
				// and stops the submit.
				String info = CheckInputUtils.checkCode("基金代码", code, 6);
				
				if(info != null)
				{
					showTip(info);
					return;
				}
				
				final String money = (String)mMoneyItem.getValue("val");
				info = CheckInputUtils.checkMoney("购买金额", money);
				if(info != null)
				{
					showTip(info);
					return;
				}
				
				SecAccountInfo account = null;
				// With an empty account list the account stays null, so the dialog shows an empty
				// account and the order falls back to mMarketCode.
				if(mAccountInfos.size() > 0)
				{
					// Assumes the selection value is an Integer index within mAccountInfos.
					int index = (Integer)mAccountItem.getValue("val");
					account = mAccountInfos.get(index);
				}
				final SecAccountInfo fAccount = account;
				
				String strAccount = "";
				if(fAccount != null)
				{
					strAccount = fAccount.getAccount();
				}
				ConfirmListDialog dlg = new ConfirmListDialog(IFEntrustPage.this);
				dlg.setTitle("系统提示");
				dlg.addPair(new NameValuePair("基金名称", name));
				dlg.addPair(new NameValuePair("基金代码", code));
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.addPair(new NameValuePair("购买金额", money));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Only the two known function ids send an order; with any other id,
						// confirming does nothing.
						if("21036".equals(mFuncId))
						{
							//认购
							requestEntrust((short) 3031, code, money, fAccount);
						}
						else if("21037".equals(mFuncId))
						{
							//申购
							requestEntrust((short) 3033, code, money, fAccount);
						}
					}
				});
				dlg.show();
			}
		});
	}
	
	@Override
	protected void initData()
	{
		// Created here, not in initPage, yet the touch listeners and watchers set in initPage call
		// it.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);	//不显示预览
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener()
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
				// Toggles between the number and letter layouts while keeping the same target
				// field.
				int xmlId = mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers ? R.xml.keyboard_stock_letters : R.xml.keyboard_stock_numbers;
				mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), xmlId);
			}
			
		});
		
		mMoneyItem.render("{lbl:购买金额}");
		mBalanceItem.render("{lbl:可用资金}");
		mNameItem.render("{lbl:基金名称}");
		mCodeItem.render("{lbl:基金代码}");
		mAccountItem.render("{lbl:股东账号}");
		
		// For any other function id, the submit button keeps the label it already had.
		if("21036".equals(mFuncId))
		{
			mBtnsItem.render("{btn_submit:认购}");
		}
		else if("21037".equals(mFuncId))
		{
			mBtnsItem.render("{btn_submit:申购}");
		}
		
		UserInfo usrAccts = UserInfo.getInstance();
		AbstractUserInfo userInfo = usrAccts.getUser(1);
		// Accounts come from user slot 1; the list object itself is passed to the account item.
		mAccountInfos = userInfo.getSecAccountsForStock();
		mAccountItem.setValue("val", mAccountInfos);
		
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData()
	{
		// Clearing the code also fires the watcher with length 0, which clears the name and market
		// before the explicit call below.
		mEdtCode.setText("");
		resetDataExceptCode();
		
		mMoneyItem.setValue("val", "");
		// Puts input focus back on the code field, as on first load.
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	private void resetDataExceptCode()
	{
		mNameItem.setValue("val", "");
		mMarketCode = "";
	}
	
	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst)
	{
		// A stored market is used by requestEntrust when no account is chosen.
		mMarketCode = quotePkg.getMarketCode();
		
		mNameItem.setValue("val", quotePkg.getGoodsName());
		
		int accountIndex = 0;
		// Picks the first account whose market matches the quote; if none matches, index 0 is
		// kept. For example, accounts in markets [A, B] with a quote in market B select index 1.
		for(int i = 0; i < mAccountInfos.size(); i++)
		{
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if(accountInfo.getMarketCode().equals(mMarketCode))
			{
				accountIndex = i;
				break;
			}
		}
		mAccountItem.setValue("val", accountIndex);	//切换帐号
		
		// Moves the keyboard to the amount field as the next entry step.
		mKeyboardHelper.showKeyboard(mEdtMoney, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void onPageResume()
	{
		super.onPageResume();
		// The balance is refreshed each time the page resumes, not only on first display.
		requestData();
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void requestData()
	{
		requestBalance("0");
	}
	
	/**
	 * The first round of an order always sends empty extend data.
	 */
	private void requestEntrust(final short pkgId, final String code, final String money, final SecAccountInfo account)
	{
		requestEntrust("", pkgId, code, money, account);
	}
	
	/**
	 * If a response fails but carries extend data, an interactive dialog is shown, and confirming
	 * it resends the same order with the returned extend value. This can repeat until no extend
	 * data comes back.
	 */
	private void requestEntrust(final String extendUsable, final short pkgId, final String code, final String money, final SecAccountInfo account)
	{
		TradeManager tradeMgr = TradeManager.getInstance(getContext());
		tradeMgr.sendData(pkgId, new IPackageProxy()
		{
			@Override
			public void onSend(TradeDataHelper helper)
			{
				// An account's market overrides the quoted market whenever an account exists.
				String marketCode = mMarketCode;
				String strAccount = "";
				if(account != null)
				{
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				
				helper.set("market_code", marketCode);			//市场代码
				helper.set("sec_account", strAccount);			//证券账户
				helper.set("sec_code", code);					//基金代码
				helper.set("entrust_balance", money);			//委托金额
				helper.set("extend_data", extendUsable);		//交互回传参数(第一次为空)
			}
			
			@Override
			public void onReceive(final TradeDataHelper helper)
			{
				int retCode = helper.getResponseCode();
				String msg = helper.getResponseMsg();
				// A nonzero response code is handled first; the result code is only read once the
				// response code is 0.
				if(retCode != 0)
				{
					if(helper.hasExtendData())
					{
						showInteractDlg(helper.getExtendJSONObject(), new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								requestEntrust(helper.getExtendUsable(), pkgId, code, money, account);
							}
						});
					}
					else
					{
						showTip(msg);
					}
				}
				else
				{
					retCode = helper.getResultCode();
					msg = helper.getResultMsg();
					if(retCode != 0)
					{
						showTip(msg);
					}
					else
					{
						// The row count is read but not used; only the result message is shown.
						helper.getRowCount();
						msg = helper.getResultMsg();
						// The form is reset only after the success alert is dismissed.
						showAlert(msg, new DialogInterface.OnDismissListener()
						{
							@Override
							public void onDismiss(DialogInterface dialog)
							{
								resetData();
							}
						});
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
			public void onRequestFail(String err)
			{
				showTip(err);
			}
			
		});
	}
	
	private void requestBalance(final String currency)
	{
		TradeManager tradeMgr = TradeManager.getInstance(getContext());
		// mBalanceHelper is passed to the base proxy, which also gets the retry listener's view
		// flipper.
		tradeMgr.sendData((short) 3201, new PackageProxyImpl(mBalanceHelper)
		{
			@Override
			public void onSend(TradeDataHelper helper)
			{
				helper.set("currency", currency);			//货币代码
			}
			
			@Override
			public void onReceive(TradeDataHelper helper)
			{
				// The base handling runs first; the balance text is set only after it.
				super.onReceive(helper);
				
				int code = helper.getResponseCode();
				if(code != 0)
				{
					showTip(helper.getResponseMsg());
				}
				else
				{
					code = helper.getResultCode();
					if(code != 0)
					{
						showTip(helper.getResultMsg());
					}
					else
					{
						int count = helper.getRowCount();
						// The balance is read from the first row's "enable_balance", with "--" as
						// default; no rows also shows "--".
						if(count > 0)
						{
							mTvBalance.setText(helper.get(0, "enable_balance", "--"));	//可用余额
						}
						else
						{
							mTvBalance.setText("--");
						}
					}
				}
			}
			
		});
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu menu)
	{
		// Assumes the bar's item 1 is a text item used as the title; for other function ids it is
		// left unchanged.
		BarMenuTextItem title = (BarMenuTextItem)menu.getItemById(1);
		if("21036".equals(mFuncId))
		{
			title.getItemView().setText("场内认购");
		}
		else if("21037".equals(mFuncId))
		{
			title.getItemView().setText("场内申购");
		}
	}
	
	//---------------------------------------------------------------------------------------------
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem)
	{
		int id = menuitem.getItemId();
		// Item 0 closes the page; all other items are ignored here.
		if(id == 0)
		{
			finish();
		}
	}
	
}
