/*
 * Lets the logged-in user change one of three passwords, picked by the page's function id, using
 * the app's own keyboard. initData maps mFuncId to a title and a password type code, creates the
 * keyboard helper, and renders the form rows with the current login account masked. initPage finds
 * the rows and wires the touch, clear and submit handlers. Submit checks the three fields and asks
 * for confirmation, then requestChangePwd sends both passwords with the type and the main fund
 * account. A successful reply shows the result message, and dismissing it clears the form through
 * resetData.
 */
package cn.ixrira.page.trade.others;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.DataModule;
import cn.ixrira.data.LoginAccountInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.page.trade.TradeMultiImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenu;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.bar.BarMenuTextItem;
import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.tangram.form.FormItem;
import com.gallenia.libs.tangram.form.FormView;

public class ChangePwdPage extends TradeMultiImpl {

	private FormView mFormView=null;
	private FormItem mAccountItem=null;
	private FormItem mOldPwdItem=null;
	private EditText mEdtOldPwd=null;
	private FormItem mNewPwdItem=null;
	private EditText mEdtNewPwd=null;
	private FormItem mConfirmPwdItem=null;
	private EditText mEdtConfirmPwd=null;
	private FormItem mBtnsItem=null;
	private Button mBtnClear=null;
	private Button mBtnSubmit=null;
	
	/**
	 * Single-letter codes sent as pwd_type; initData picks one from mFuncId.
	 */
	private final String TYPE_AUTH_PWD="A";
	private final String TYPE_MONEY_PWD="C";
	private final String TYPE_TRADE_PWD="T";
	/**
	 * Stays empty, and mTitle keeps its generic default, when mFuncId matches none of the three
	 * ids, so an empty pwd_type is then sent.
	 */
	private String mPwdType="";
	private String mTitle="修改密码";
	
	private KeyboardHelper mKeyboardHelper=null;
	
	@Override
	protected void initPage() {
		mFormView=(FormView)findViewById(R.id.changepwd_form);
		mAccountItem=mFormView.getItem(R.id.changepwd_item_account);
		mOldPwdItem=mFormView.getItem(R.id.changepwd_item_oldpwd);
		mEdtOldPwd=(EditText)mOldPwdItem.getView("val");
		// As with the other two password fields, a touch is consumed and opens the number
		// keyboard; mKeyboardHelper is only created in initData, which must run before any touch.
		mEdtOldPwd.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtOldPwd, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mNewPwdItem=mFormView.getItem(R.id.changepwd_item_newpwd);
		mEdtNewPwd=(EditText)mNewPwdItem.getView("val");
		mEdtNewPwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtNewPwd, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mConfirmPwdItem=mFormView.getItem(R.id.changepwd_item_confirmpwd);
		mEdtConfirmPwd=(EditText)mConfirmPwdItem.getView("val");
		mEdtConfirmPwd.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtConfirmPwd, R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		mBtnsItem=mFormView.getItem(R.id.changepwd_item_btns);
		mBtnClear=(Button)mBtnsItem.getView("btn_clear");
		mBtnClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				resetData();
			}
		});
		mBtnSubmit=(Button)mBtnsItem.getView("btn_submit");
		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Checks stop at the first failure: old empty, new empty, new equal to old,
				// confirm empty, confirm differing from new. So a new password equal to the old
				// one is reported before a missing confirmation.
				final String oldPwd=mEdtOldPwd.getText().toString();
				if(oldPwd.length()==0){
					showTip("请输入旧的密码!");
					return;
				}
				final String newPwd=mEdtNewPwd.getText().toString();
				if(newPwd.length()==0){
					showTip("请输入新的密码!");
					return;
				}
				if(oldPwd.equals(newPwd)){
					showTip("新的密码与旧的密码相同，请重新输入!");
					return;
				}
				String confirmPwd=mEdtConfirmPwd.getText().toString();
				if(confirmPwd.length()==0){
					showTip("请输入确认密码!");
					return;
				}
				if(!confirmPwd.equals(newPwd)){
					showTip("确认密码与新的密码不相同，请重新输入!");
					return;
				}
				// The message embeds the current title set in initData; requestChangePwd runs only
				// from OK, with the old and new values captured at submit time.
				final ConfirmDialog dlg=new ConfirmDialog(ChangePwdPage.this);
				dlg.setTitle("委托提示");
				dlg.setMessage("是否确定"+mTitle+"?");
				dlg.setOnOkListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						requestChangePwd(oldPwd,newPwd);
					}
				});
				dlg.show();
			}
		});
	}

	@Override
	protected void initData() {
		// 21053, 21054 and 21055 select the trade, money and auth codes with matching titles;
		// calling equals on the literal gives false rather than an exception when mFuncId is null.
		if("21053".equals(mFuncId)){
			mTitle="修改交易密码";
			mPwdType=TYPE_TRADE_PWD;
		}else if("21054".equals(mFuncId)){
			mTitle="修改资金密码";
			mPwdType=TYPE_MONEY_PWD;
		}else if("21055".equals(mFuncId)){
			mTitle="修改通讯密码";
			mPwdType=TYPE_AUTH_PWD;
		}
		mKeyboardHelper=new KeyboardHelper(getContext(),getKeyboardView());
		mKeyboardHelper.getKeyboardView().setPreviewEnabled(false);
		// When the key code is -5 and the target is one of the three password fields, the whole
		// field is emptied and true is returned; other keys and fields return false.
		mKeyboardHelper.setOnKeyDownListener(new KeyboardHelper.OnKeyDownListener() {
			
			@Override
			public boolean onKeyDown(EditText editText, int keyCode) {
				boolean bReturn=false;
				if(keyCode==-5){
					if(editText==mEdtNewPwd || editText==mEdtOldPwd
							|| editText==mEdtConfirmPwd){
						editText.setText("");
						bReturn=true;
					}
				}
				return bReturn;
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
				// Toggles the current field between the number and letter layouts, as on the
				// redeem page.
				if(mKeyboardHelper.getKeyboardXml()==R.xml.keyboard_stock_numbers){
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}else{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		//显示交易账号
		final DataModule dataModule=DataModule.getInstance();
		AbstractUserInfo userInfo=dataModule.getUserInfo().getUser(mLoginType);
		LoginAccountInfo accountInfo=userInfo.getCurrLoginAccount();
		String accountNo=accountInfo.getAccount();
		// Keeps the first two and last two characters and puts one star for each character between
		// them, e.g. "12345678" becomes "12****78" and "12345" becomes "12*45"; an account of four
		// or fewer characters gives an empty string.
		StringBuffer accountDisplay=new StringBuffer();
		int accountLen=accountNo.length();
		if(accountLen>4){
			accountDisplay.append(accountNo.substring(0,2));
			for(int k=0;k<accountLen-4;k++){
				accountDisplay.append("*");
			}
			accountDisplay.append(accountNo.substring(accountLen-2));
		}
		// The masked value is quoted inside the render string, so an empty result renders as an
		// empty value.
		mAccountItem.render("{lbl:交易账号,val:\""+accountDisplay.toString()+"\"}");
		
		mOldPwdItem.render("{lbl:旧的密码}");
		mNewPwdItem.render("{lbl:新的密码}");
		mConfirmPwdItem.render("{lbl:确认密码}");
		mBtnsItem.render("{btn_clear:清空,btn_submit:修改}");
		// Opens the number keyboard on the old-password field so entry starts at the first row.
		mKeyboardHelper.showKeyboard(mEdtOldPwd,R.xml.keyboard_stock_numbers);
	}
	
	@Override
	protected void resetData() {
		mEdtOldPwd.setText("");
		mEdtNewPwd.setText("");
		mEdtConfirmPwd.setText("");
		mKeyboardHelper.showKeyboard(mEdtOldPwd,R.xml.keyboard_stock_numbers);
	}

	private void requestChangePwd(final String oldPwd,final String newPwd){
		TradeManager tradeManager=TradeManager.getInstance(getContext());
		// Sends request type 3003 under the page's business type; the fields are filled only when
		// the manager calls onSend.
		tradeManager.sendData(getBizType(), (short) 3003, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper dataHelper) {
				final DataModule dataModule=DataModule.getInstance();
				// The user is looked up by mLoginType, the same login type initData uses to show
				// the account.
				AbstractUserInfo userInfo=dataModule.getUserInfo().getUser(mLoginType);
				dataHelper.set("pwd_type", mPwdType);
				dataHelper.set("org_pwd", oldPwd);
				dataHelper.set("new_pwd", newPwd);
				dataHelper.set("fund_account", userInfo.getMainFundAccount());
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
			public void onRequestFail(String errMsg) {
				showTip(errMsg);
			}
			
			@Override
			public void onReceive(TradeDataHelper dataHelper) {
				// A non-zero response code shows the response message; otherwise a non-zero result
				// code shows the result message, and a zero one shows that same message as the
				// success alert.
				int giCode=dataHelper.getResponseCode();
				String gsTip=dataHelper.getResponseMsg();
				if (giCode != 0){
					showTip(gsTip);
				}else{
					int iErrno=dataHelper.getResultCode();
					String sErrMsg=dataHelper.getResultMsg();
					if(iErrno!=0){
						showTip(sErrMsg);
					}else{
						showAlert(sErrMsg,new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface dialog) {
								resetData();
							}
						});
					}
				}
			}
		});
	}
	
	@Override
	protected void onPageBarMenuCreated(int barId, BarMenu barMenu) {
		// Sets the text of bar item 1 to mTitle, so the title reflects whatever initData has set
		// by the time the bar is built.
		BarMenuTextItem titleItem=(BarMenuTextItem)barMenu.getItem(1);
		titleItem.getItemView().setText(mTitle);
	}
	
	
	@Override
	public void onPageBarMenuItemSelected(int menuId,BarMenuItem menuItem) {
		// Only bar item id 0 is handled, by closing the page.
		int iItemId=menuItem.getItemId();
		switch(iItemId){
		case 0:
			finish();
			break;
		}
	}
}
