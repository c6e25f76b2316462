/*
 * Builds a form for submitting a corporate-action declaration for one security: the user picks a
 * shareholder account, enters a five-character security code, chooses a business type and a
 * declaration type, and types an action code and an amount. A complete code triggers a quote
 * request through the base class, and the quote reply fills in the security name and market and
 * preselects a matching account. Submitting checks the fields and shows a confirmation list built
 * from parallel label and id arrays. Only after the user confirms does it send request 4507, whose
 * reply shows either an error tip or an alert that resets the form when dismissed. initData
 * renders and fills the form items and views that initPage looks up, and it preselects the
 * business type that receiveData stores.
 */
package cn.ixrira.page.trade.hgt;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.FunctionFactory;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.data.pkg.trade.TradeQuotePackage;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;
import cn.ixrira.page.trade.utils.CheckInputUtils;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

import java.util.List;

public class HGTCmpActionPage extends TradeImpl {

	/**
	 * Bundle key read by receiveData. Its value is preselected in the spinner only if it equals
	 * one of BIZTYPE_IDS; any other value leaves the first entry selected.
	 */
	public static final String EXTRA_KEY_BIZTYPE = "key_biztype";
	/**
	 * Sent as service_type. Entry i pairs with BIZTYPE_NAMES[i], the spinner label, so the two
	 * arrays must keep the same order and length.
	 */
	public static final String[] BIZTYPE_IDS = { 
		"H66", "H63", "H65", "H64" };
	
	private FormView mFormView = null;
	private FormItem mAccountItem = null;
	private FormItem mCodeItem = null;
	private FormItem mBizTypeItem = null;
	private Spinner mSpBizType = null;
	private FormItem mReportTypeItem = null;
	private FormItem mActionCodeItem = null;
	private FormItem mReportAmountItem = null;
	private FormItem mBtnsItem = null;
	
	private KeyboardHelper mKeyboardHelper = null;
	/**
	 * The account item's selected value is an index into this list. The list may be empty, and
	 * then the request goes out with an empty account.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	private Button mBtnSubmit = null;
	private Button mBtnClear = null;
	private EditText mEdtCode = null;
	private TextView mTvName = null;
	private EditText mEdtActionCode = null;
	private EditText mEdtReportAmount = null;
	
	private final String[] BIZTYPE_NAMES = {
		"H66-现金选择权",
		"H63-公司收购",
		"H65-供股行权",
		"H64-公开配售",
	};
	/**
	 * Labels shown in the declaration-type item. REPORTTYPE_IDS[i] is the value sent as
	 * declare_type for label i.
	 */
	private final  String[] REPORTTYPE_NAMES = new String[] {"申报", "撤销", "查询"};
	private final  String[] REPORTTYPE_IDS = new String[] {"0", "1", "2"};
	/**
	 * Stays empty unless the bundle supplies it, and an empty value matches no id, which leaves
	 * the spinner on index 0.
	 */
	private String mBiztype = "";
	/**
	 * Market of the last quote. It is cleared whenever the code stops being five characters, and
	 * it is the fallback market_code when no account is selected.
	 */
	private String mMarketCode = "";
	
	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.hgtcmpaction_form);
		mAccountItem = mFormView.getItem(R.id.hgtcmpaction_item_account);
		mCodeItem = mFormView.getItem(R.id.hgtcmpaction_item_code);
		mEdtCode = (EditText) mCodeItem.getView("val_code");
		mTvName = (TextView) mCodeItem.getView("val_name");
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom stock keyboard opens instead.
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
				// mGoodsCode is inherited. A quote is requested only at exactly five characters.
				// Four or six characters clear the name, market, action code and amount but keep
				// the typed code. resetDataExceptCode never touches mEdtCode, so this watcher does
				// not retrigger itself.
				mGoodsCode = mEdtCode.getText().toString();
				if (mGoodsCode.length() == 5) {
					requestQuote(mGoodsCode, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});
		
		mBizTypeItem = mFormView.getItem(R.id.hgtcmpaction_item_biztype);
		mSpBizType = (Spinner) mBizTypeItem.getView("val");
		
		mReportTypeItem = mFormView.getItem(R.id.hgtcmpaction_item_reporttype);
		
		mActionCodeItem = mFormView.getItem(R.id.hgtcmpaction_item_actioncode);
		mEdtActionCode = (EditText) mActionCodeItem.getView("val");	
		mEdtActionCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtActionCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mReportAmountItem = mFormView.getItem(R.id.hgtcmpaction_item_reportamount);
		mEdtReportAmount = (EditText) mReportAmountItem.getView("val");
		mEdtReportAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtReportAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.hgtcmpaction_item_btns);
		mBtnSubmit = (Button) mBtnsItem.getView("btn_submit");
		mBtnSubmit.setText("确定");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With an empty account list, account stays null, "" is shown in the dialog, and
				// the request falls back to mMarketCode for the market.
				SecAccountInfo account = null;
				if (mAccountInfos.size() > 0) {
					int secAccountIndex = (Integer) mAccountItem.getValue("val");
					account = mAccountInfos.get(secAccountIndex);
				}
				final SecAccountInfo fAccount = account;
				String strAccount = "";
				if (fAccount != null) {
					strAccount = fAccount.getAccount();
				}

				final String code = mEdtCode.getText().toString();
				final String name = mTvName.getText().toString();
				// A non-null result is treated as the error text and aborts the submit. The length
				// 5 matches the watcher's quote trigger.
				String checkCode = CheckInputUtils.checkCode("证券代码", code, 5);
				if (checkCode != null) {
					showTip(checkCode);
					return;
				}
				final String actionCode = mEdtActionCode.getText().toString();
				// The action code and amount are only checked for being non-empty here.
				if (actionCode.length() == 0) {
					showTip("请输入行为代码!");
					return;
				}
				final String reportAmount = mEdtReportAmount.getText().toString();
				if (reportAmount.length() == 0) {
					showTip("请输入申报数量!");
					return;
				}
				// The spinner index goes through the parallel arrays. For example, index 1 sends
				// "H63" and shows "H63-公司收购" in the dialog.
				int bizTypeIndex = (Integer) mBizTypeItem.getValue("val");
				final String bizType = BIZTYPE_IDS[bizTypeIndex];
				int reportTypeIndex = (Integer) mReportTypeItem.getValue("val");
				final String reportType = REPORTTYPE_IDS[reportTypeIndex];
				
				ConfirmListDialog dlg = new ConfirmListDialog(HGTCmpActionPage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("业务类型", BIZTYPE_NAMES[bizTypeIndex]));
				dlg.addPair(new NameValuePair("申报类型", REPORTTYPE_NAMES[reportTypeIndex]));
				dlg.addPair(new NameValuePair("行为代码", actionCode));
				dlg.addPair(new NameValuePair("申报数量", reportAmount));
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.setMessage("是否确定提交以上委托?");
				// The request goes out only on OK. The values were captured as finals at click
				// time, so edits made while the dialog is open are not sent.
				dlg.setOnOkListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						requestCmpActionReport(fAccount, code, bizType, reportType, actionCode, reportAmount);
					}
				});
				dlg.show();
			}
		});
		mBtnClear = (Button) mBtnsItem.getView("btn_clear");
		mBtnClear.setText("查询");
		mBtnClear.setVisibility(View.GONE);
		// This opens function 21113 through FunctionFactory. The button itself is set to GONE just
		// above.
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FunctionFactory.getInstance().openFunction(getContext(), HGTCmpActionPage.this, "21113");
			}
		});
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {	
		String goodsName = quotePkg.getGoodsName();
		quotePkg.getGoodsCode();
		mMarketCode = quotePkg.getMarketCode();
		
		mTvName.setText(goodsName);
		
		int accountIndex = 0;
		for (int i = 0; i < mAccountInfos.size(); i++) {
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if (accountInfo.getMarketCode().equals(mMarketCode)) {
				accountIndex = i;
				break;
			}
		}
		mAccountItem.setValue("val", accountIndex);
		mKeyboardHelper.showKeyboard(mEdtActionCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void resetData() {
		mEdtCode.setText("");
		resetDataExceptCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}
	
	/**
	 * Clears only what depends on the current code, so a partly edited code never keeps the
	 * previous quote's name or market.
	 */
	protected void resetDataExceptCode() {
		mEdtActionCode.setText("");
		mEdtReportAmount.setText("");
		mMarketCode = "";
		mTvName.setText("");
	}
	
	@Override
	protected void initData() {
		// The touch listeners added in initPage call this helper when they fire.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			@Override
			public void onShift() {
			}
			
			@Override
			public void onDone() {
			}
			
			@Override
			public void onChange() {
				// Toggles between the numeric and letter layouts for whichever EditText currently
				// owns the keyboard.
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), 
							R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), 
							R.xml.keyboard_stock_numbers);
				}
			}
		});
		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForHGT();
		mAccountItem.setValue("val", mAccountInfos);
		mAccountItem.render("{lbl:股东账号}");
		mCodeItem.render("{lbl:证券代码}");
		
		mBizTypeItem.render("{lbl:业务类型}");
		mReportTypeItem.render("{lbl:申报类型}");
		mActionCodeItem.render("{lbl:行为代码}");
		mReportAmountItem.render("{lbl:申报数量}");
		// The business and declaration items get label arrays, so their selected value is an index
		// into those arrays and their parallel id arrays.
		mBizTypeItem.setValue("val", BIZTYPE_NAMES);
		mReportTypeItem.setValue("val", REPORTTYPE_NAMES);
		
		// Setting a five-character code fires the watcher, which requests the quote. Because the
		// code is already filled, the keyboard starts on the action-code field.
		if (mGoodsCode != null && mGoodsCode.length() == 5) {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtActionCode, R.xml.keyboard_stock_numbers);
		} else {
			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		}
		
		int index = 0;
		// For example, "H65" gives index 2, while an empty or unknown id keeps index 0.
		for (int i = 0; i < BIZTYPE_IDS.length; i++) {
			if (BIZTYPE_IDS[i].equals(mBiztype)) {
				index = i;
				break;
			}
		}
		mSpBizType.setSelection(index);
	}
	
	
	
	@Override
	protected void receiveData(Bundle bundle) {
		// A bundle without the key leaves mBiztype unchanged.
		super.receiveData(bundle);
		if (bundle != null) {
			if (bundle.containsKey(EXTRA_KEY_BIZTYPE)) {
				mBiztype = bundle.getString(EXTRA_KEY_BIZTYPE);
			}
		}
	}
	
	/**
	 * Sends request 4507 through TradeManager. The callbacks handle the progress indicator, fill
	 * the request fields and handle the reply or failure.
	 */
	private void requestCmpActionReport(final SecAccountInfo account, final String secCode, 
			final String bizType,
			final String reportType, 
			final String actionCode, 
			final String reportAmount) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4507, new IPackageProxy() {

			@Override
			public void onRequestStart() {
				showProgress();
			}

			@Override
			public void onRequestFinish() {
				dismissProgress();
			}

			@Override
			public void onSend(TradeDataHelper helper) {
				// The selected account's market takes precedence over the quote's. With no
				// account, it falls back to mMarketCode, which is "" if no quote has arrived.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (account != null) {
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				helper.set("market_code", marketCode);
				helper.set("sec_account", strAccount);
				helper.set("sec_code", secCode);
				helper.set("com_behav_code", actionCode);
				helper.set("service_type", bizType);
				helper.set("declare_type", reportType);
				helper.set("declare_amt", reportAmount);
			}

			@Override
			public void onReceive(TradeDataHelper helper) {
				// Checks two levels in order: first the response code, then the result code. A
				// non-zero value at either level shows that level's message. Only success shows
				// the result message and resets the form on dismiss.
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {
						showTip(resultMsg);
					} else {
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
			public void onRequestFail(String msg) {
				showTip(msg);
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		case 0:
			finish();
			break;
		}
		
	}
}
