/*
 * Collects a vote order for an HGT security: the account, a five-character code, notice and bill
 * numbers, and agree, disagree and abstain amounts. A complete five-character code starts a quote
 * request. onUpdateQuote receives quote packages and fills in the security name and market code,
 * selects the account whose market matches and moves the keyboard to the notice number. Submitting
 * checks the inputs, shows them in a confirmation dialog, and only on OK sends trade request 4505
 * through requestVote. A successful reply shows an alert, and closing it clears the form. Inputs
 * use a custom keyboard from KeyboardHelper, which initData creates, so the touch listeners set in
 * initPage depend on initData having run.
 */
package cn.ixrira.page.trade.hgt;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * 		投票委托
 */
public class HGTVotePage extends TradeImpl {
	
	private FormView mFormView = null;
	private FormItem mAccountItem = null;				// 股东账号
	private FormItem mCodeItem = null;					// 证券代码/名称
	private FormItem mNoticeNoItem = null;				// 公告编号
	private FormItem mBillNoItem = null;				// 议案编号
	private FormItem mAgreeAmountItem = null;			// 赞成数量
	private FormItem mDisagreeAmountItem = null;			// 反对数量
	private FormItem mGiveUpAmountItem = null;			// 弃权数量
	private FormItem mBtnsItem = null;					// 按钮
	
	/**
	 * HGT accounts of user 1, loaded in initData; the account selector's integer value is an index
	 * into this list.
	 */
	private List<SecAccountInfo> mAccountInfos = null;
	
	private KeyboardHelper mKeyboardHelper = null;

	private EditText mEdtCode = null;
	private TextView mTvName = null;
	private EditText mEdtNoticeNo = null;					// 公告编号
	private EditText mEdtBillNo = null;					// 议案编号
	private EditText mEdtAgreeAmount = null;				// 赞成数量
	private EditText mEdtDisagreeAmount = null;			// 反对数量
	private EditText mEdtGiveUpAmount = null;				// 弃权数量
	private Button mBtnSubmit = null;					// 提交按钮
	private Button mBtnClear = null;						// 查询按钮(隐藏)
	
	/**
	 * Cleared whenever the code is no longer five characters, so a market from an earlier quote is
	 * never sent with a new code.
	 */
	private String mMarketCode = "";		// 行情返回的市场代码, 无股东账号时使用
	
	@Override
	protected void initPage() {
		mFormView = (FormView)findViewById(R.id.hgtvote_form);
		mAccountItem = mFormView.getItem(R.id.hgtvote_item_accountitem);
			
		mCodeItem = mFormView.getItem(R.id.hgtvote_item_codeitem);
		mEdtCode = (EditText)mCodeItem.getView("val_code");
		// Returning true consumes the touch, so the field's own touch handling does not run and
		// only the custom numeric keyboard is shown.
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mEdtCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			
			@Override
			public void afterTextChanged(Editable arg0) {
				// mGoodsCode is inherited from TradeImpl; initData also reads it, to preset the
				// code.
				mGoodsCode = mEdtCode.getText().toString();
				// Exactly five characters request a quote. Any other length clears everything but
				// the code, so deleting one digit from "12345" clears the name, market and all
				// other inputs.
				if (mGoodsCode.length() == 5) {
					requestQuote(mGoodsCode, "", true);
				} else {
					resetDataExceptCode();
				}
			}
		});
		mTvName = (TextView)mCodeItem.getView("val_name");
		
		mNoticeNoItem = mFormView.getItem(R.id.hgtvote_item_noticeno);
		mEdtNoticeNo = (EditText)mNoticeNoItem.getView("val");
		mEdtNoticeNo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtNoticeNo, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mBillNoItem = mFormView.getItem(R.id.hgtvote_item_billno);
		mEdtBillNo = (EditText)mBillNoItem.getView("val");
		mEdtBillNo.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtBillNo, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mAgreeAmountItem = mFormView.getItem(R.id.hgtvote_item_agreeamount);
		mEdtAgreeAmount = (EditText)mAgreeAmountItem.getView("val");
		mEdtAgreeAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtAgreeAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mDisagreeAmountItem = mFormView.getItem(R.id.hgtvote_item_disagreeamount);
		mEdtDisagreeAmount = (EditText)mDisagreeAmountItem.getView("val");
		mEdtDisagreeAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtDisagreeAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mGiveUpAmountItem = mFormView.getItem(R.id.hgtvote_item_giveupmount);
		mEdtGiveUpAmount = (EditText)mGiveUpAmountItem.getView("val");
		mEdtGiveUpAmount.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				mKeyboardHelper.showKeyboard(mEdtGiveUpAmount, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mBtnsItem = mFormView.getItem(R.id.hgtvote_item_btns);
		mBtnSubmit = (Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// account stays null when the user has no HGT accounts; the dialog then shows an
				// empty account, and requestVote falls back to mMarketCode.
				SecAccountInfo account = null;
				if (mAccountInfos.size() > 0) {
					// The selector's value is the index chosen in the list from initData or set by
					// onUpdateQuote.
					int secAccountIndex = (Integer)mAccountItem.getValue("val");
					account = mAccountInfos.get(secAccountIndex);
				}
				final SecAccountInfo fAccount = account;
				final String strAccount = fAccount != null ? fAccount.getAccount() : "";	
				
				final String code = mEdtCode.getText().toString();				// 证券代码
				final String name = mTvName.getText().toString();				// 证券名称
				// Returns null when the code is valid for length 5, otherwise a message to show,
				// and submission stops there.
				String checkCode = CheckInputUtils.checkCode("证券代码", code, 5);
				if (checkCode != null) {
					showTip(checkCode);
					return;
				}				
				
				final String noticeNo = mEdtNoticeNo.getText().toString();			// 公告编号
				// Each remaining field is checked only for being empty, in form order; the first
				// empty one stops submission with its tip.
				if (noticeNo.length() == 0) {
					showTip("请输入公告编号!");
					return;
				}
				
				final String billNo = mEdtBillNo.getText().toString();			// 议案编号
				if (billNo.length() == 0) {
					showTip("请输入议案编号!");
					return;
				}
				
				final String agreeAmount = mEdtAgreeAmount.getText().toString();			// 赞成数量
				if (agreeAmount.length() == 0) {
					showTip("请输入赞成数量!");
					return;
				}
				
				final String disagreeAmount = mEdtDisagreeAmount.getText().toString();			// 反对数量
				if (disagreeAmount.length() == 0) {
					showTip("请输入反对数量!");
					return;
				}
				
				final String giveUpAmount = mEdtGiveUpAmount.getText().toString();			// 弃权数量
				if (giveUpAmount.length() == 0) {
					showTip("请输入弃权数量!");
					return;
				}
				
				// Nothing is sent until the user confirms; the dialog repeats every value,
				// including the account string.
				ConfirmListDialog dlg = new ConfirmListDialog(HGTVotePage.this);
				dlg.setTitle("委托提示");
				dlg.addPair(new NameValuePair("证券名称", name));	
				dlg.addPair(new NameValuePair("证券代码", code));
				dlg.addPair(new NameValuePair("公告编号", noticeNo));
				dlg.addPair(new NameValuePair("议案编号", billNo));
				dlg.addPair(new NameValuePair("赞成数量", agreeAmount));
				dlg.addPair(new NameValuePair("反对数量", disagreeAmount));		
				dlg.addPair(new NameValuePair("弃权数量", giveUpAmount));
				dlg.addPair(new NameValuePair("股东账号", strAccount));
				dlg.setMessage("是否确定提交以上委托?");
				dlg.setOnOkListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Uses the values captured when the dialog opened, so edits made while it
						// is showing are not sent.
						requestVote(fAccount, code, noticeNo, billNo, agreeAmount, disagreeAmount, giveUpAmount);
					}
				});
				dlg.show();
			}
		});
		mBtnClear = (Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setText("查询");
		// The second button is relabelled as a query that opens function "21101", but it stays
		// hidden.
		mBtnClear.setVisibility(View.GONE);
		mBtnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FunctionFactory.getInstance().openFunction(getContext(),HGTVotePage.this, "21101");
			}
		});

	}
	
	/**
	 * Clears every input that depends on the code, including the market code, but leaves the code
	 * itself and the account selection.
	 */
	protected void resetDataExceptCode() {
		mEdtAgreeAmount.setText("");
		mEdtBillNo.setText("");
		mEdtDisagreeAmount.setText("");
		mEdtGiveUpAmount.setText("");
		mEdtNoticeNo.setText("");
		mMarketCode = "";
		mTvName.setText("");
	}

	@Override
	protected void resetData() {
		// Emptying the code also fires afterTextChanged, which clears the other fields because the
		// length is 0; the explicit call below repeats that clearing.
		mEdtCode.setText("");
		resetDataExceptCode();
		mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void initData() {
		// Needs getKeyboardView from the base page; the touch listeners from initPage call this
		// helper, so they fail if touched before this runs.
		mKeyboardHelper = new KeyboardHelper(getContext(), getKeyboardView());
		mKeyboardHelper.setPreviewEnabled(false);
		mKeyboardHelper.setOnKeyActionListener(new KeyboardHelper.OnKeyActionListener() {
			public void onShift() {
			}
			public void onDone() {
			}
			// The change key switches the field being edited between the numeric and letter
			// layouts.
			public void onChange() {
				if (mKeyboardHelper.getKeyboardXml() == R.xml.keyboard_stock_numbers) {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				} else {
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});

		AbstractUserInfo userInfo = UserInfo.getInstance().getUser(1);
		mAccountInfos = userInfo.getSecAccountsForHGT();
		// Given a list, the selector is filled with the accounts; onUpdateQuote later passes an
		// integer to choose one.
		mAccountItem.setValue("val", mAccountInfos);
		mAccountItem.render("{lbl:股东账号}");
		
		mCodeItem.render("{lbl:证券代码}");
		mNoticeNoItem.render("{lbl:公告编号}");
		mBillNoItem.render("{lbl:议案编号}");
		mAgreeAmountItem.render("{lbl:赞成数量}");
		mDisagreeAmountItem.render("{lbl:反对数量}");
		mGiveUpAmountItem.render("{lbl:弃权数量}");
		
		mBtnSubmit.setText("确定");
		
		// A preset five-character code is put into the field, which fires the watcher and so
		// requests its quote; focus then starts at the notice number.
		if ((mGoodsCode != null) && (mGoodsCode.length()==5)) {
			mEdtCode.setText(mGoodsCode);
			mKeyboardHelper.showKeyboard(mEdtNoticeNo, R.xml.keyboard_stock_numbers);
		} else {
			mKeyboardHelper.showKeyboard(mEdtCode, R.xml.keyboard_stock_numbers);
		}
	}

	@Override
	protected void onUpdateQuote(TradeQuotePackage quotePkg, boolean isFirst) {
		String goodsName = quotePkg.getGoodsName();
		quotePkg.getGoodsCode();
		mMarketCode = quotePkg.getMarketCode();
		mTvName.setText(goodsName);

		// 根据行情的市场代码选中对应的股东账号
		int accountIndex = 0;
		for (int i = 0; i < mAccountInfos.size(); i++) {
			SecAccountInfo accountInfo = mAccountInfos.get(i);
			if (accountInfo.getMarketCode().equals(mMarketCode)) {
				accountIndex = i;
				break;
			}
		}
		mAccountItem.setValue("val", accountIndex);
		mKeyboardHelper.showKeyboard(mEdtNoticeNo, R.xml.keyboard_stock_numbers);
	}
	
	private void requestVote(final SecAccountInfo account, final String secCode, final String noticeNo, final String billNo, final String agreeAmount, final String disagreeAmount, final String giveUpAmount) {
		TradeManager tradeManager = TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4505, new IPackageProxy() {
			@Override
			public void onSend(TradeDataHelper helper) {
				// The chosen account's market code takes precedence; the quote's market code is
				// sent only when there is no account.
				String marketCode = mMarketCode;
				String strAccount = "";
				if (account != null) {
					strAccount = account.getAccount();
					marketCode = account.getMarketCode();
				}
				
				helper.set("market_code", marketCode);
				helper.set("sec_account", strAccount);	
				helper.set("sec_code", secCode);	
				helper.set("notice_number", noticeNo);	
				helper.set("prop_number", billNo);	
				// The amounts are sent as the typed strings.
				helper.set("approv_number", agreeAmount);	
				helper.set("object_number", disagreeAmount);	
				helper.set("default_number", giveUpAmount);
			}			
			@Override
			public void onRequestFail(String msg) {
				showTip(msg);
			}			
			@Override
			public void onReceive(TradeDataHelper helper) {
				int responseCode = helper.getResponseCode();
				String responseMsg = helper.getResponseMsg();
				if (responseCode != 0) {				// 应答失败
					showTip(responseMsg);
				} else {
					int resultCode = helper.getResultCode();
					String resultMsg = helper.getResultMsg();
					if (resultCode != 0) {			// 结果失败
						showTip(resultMsg);
					} else {
						String msg = helper.getResultMsg();
						// Clears the form only after the success alert is dismissed, with the
						// keyboard back on the code field for the next order.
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
				// A progress indicator covers the page from the start of the request until it
				// finishes or fails.
				showProgress();
			}
			@Override
			public void onRequestFinish() {
				dismissProgress();
			}
		});
	}
	
	@Override
	public void onPageBarMenuItemSelected(int barId, BarMenuItem menuitem) {
		int itemId = menuitem.getItemId();
		switch (itemId) {
		// Item 0 closes the page; other item ids are ignored.
		case 0:
			finish();
			break;
		}
	}
}
