/*
 * Shows a reservation-redemption form for one OTC product and sends the order to the trade server.
 * receiveData copies the product name, code, price, redeem minimum, redeem unit, available amount
 * and date from the launching Bundle into string fields, and initData puts them on the labels and
 * builds the custom keyboard. initPage wires the amount field and the submit view. Submitting
 * checks the amount and shows a confirmation list, and only that dialog's OK button calls
 * requestYYRedeem. The reply is checked first by response code and then by result code.
 */
package cn.ixrira.page.trade.otc;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ixrira.data.AbstractUserInfo;
import cn.ixrira.data.SecAccountInfo;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.trade.IPackageProxy;
import cn.ixrira.data.pkg.trade.TradeDataHelper;
import cn.ixrira.data.pkg.trade.TradeManager;
import cn.ixrira.dlg.ConfirmListDialog;
import cn.ixrira.dlg.NameValuePair;
import cn.ixrira.page.trade.TradeImpl;

import com.android.haitong.R;
import com.gallenia.libs.bar.BarMenuItem;
import com.gallenia.libs.helper.KeyboardHelper;

import java.util.ArrayList;
import java.util.List;

public class OTCYYRedeemPage extends TradeImpl {
	/**
	 * Bundle keys read by receiveData; each value is read as a String.
	 */
	public static final String EXTRA_KEY_PRODUCTNAME="key_productname";
	public static final String EXTRA_KEY_PRODUCTNO="key_productno";
	public static final String EXTRA_KEY_PRODUCTPRICE="key_productprice";
	public static final String EXTRA_KEY_REDEEM_MIN="key_redeem_min";
	public static final String EXTRA_KEY_REDEEM_UNIT="key_redeem_unit";
	public static final String EXTRA_KEY_ENABLE_AMT="key_enable_amt";
	public static final String EXTRA_KEY_DATE="key_date";
	
	/**
	 * Each value starts as the empty string and is replaced only when receiveData finds its key,
	 * so a missing extra shows as blank text and is sent as an empty field.
	 */
	private String mProductName="";
	private String mProductNo="";
	private String mProductPrice="";
	private String mRedeemMin="";
	private String mRedeemUnit="";
	private String mEnableAmt="";
	private String mDate="";
	
	private TextView mTvTitle=null;
	private TextView mTvRedeemUnit=null;
	private TextView mTvRedeemMin=null;
	private TextView mTvEnableAmt=null;
	private TextView mTvDate=null;
	private EditText mEdtAmount=null;
	private TextView mTvSubmit=null;
	private KeyboardHelper mKeyboardHelper=null;
	
	@Override
	protected void initPage() {
		mTvDate=(TextView)findViewById(R.id.otcyyredeem_tv_date);
		mTvTitle=(TextView)findViewById(R.id.otcyyredeem_tv_title);
		mTvRedeemUnit=(TextView)findViewById(R.id.otcyyredeem_tv_unit);
		mTvRedeemMin=(TextView)findViewById(R.id.otcyyredeem_tv_min);
		mTvEnableAmt=(TextView)findViewById(R.id.otcyyredeem_tv_enableamt);
		mTvSubmit=(TextView)findViewById(R.id.otcyyredeem_tv_ok);
		
		mEdtAmount=(EditText)findViewById(R.id.otcyyredeem_edt_amount);
		// A touch is consumed and opens the number keyboard; mKeyboardHelper is created in
		// initData, so this listener needs initData to have run first.
		mEdtAmount.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtAmount,R.xml.keyboard_stock_numbers);
				return true;
			}
		});
		
		mTvSubmit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Checks stop at the first failure: empty text, then a value that parses to zero,
				// then text that does not parse. For example "0.00" parses to 0.0 and gets the
				// zero tip, while "1e3" parses to 1000.0 and goes on to the dialog.
				final String redeemVal=mEdtAmount.getText().toString();
				if(redeemVal.length()==0){
					showTip("预约赎回数量不能为空!");
				}else{
					try{
						if(Double.parseDouble(redeemVal)==0.0){
							showTip("预约赎回数量不能为0!");
						}else{
							// The account shown is the first OTC security account of user 1, or
							// blank when that list is empty; onSend picks the account by the same
							// rule.
							String account="";
							AbstractUserInfo userInfo=UserInfo.getInstance().getUser(1);
							List<SecAccountInfo> listAccounts=userInfo.getSecAccountsForOTC();
							if(listAccounts.size()>0){
								account=listAccounts.get(0).getAccount();
							}
							// The amount is listed and later sent exactly as typed, not
							// reformatted, so "100." appears as "100.".
							final ConfirmListDialog dlg=new ConfirmListDialog(OTCYYRedeemPage.this);
							final ArrayList<NameValuePair> lstPairs=new ArrayList<NameValuePair>();
							lstPairs.add(new NameValuePair("客户账号:", account) );
							lstPairs.add(new NameValuePair("产品代码:", mProductNo) );
							lstPairs.add(new NameValuePair("产品名称:", mProductName) );
							lstPairs.add(new NameValuePair("生效日期:", mDate) );
							lstPairs.add(new NameValuePair("委托数量:", redeemVal) );
							dlg.setPairs(lstPairs);
							dlg.setTitle("预约赎回委托确认");
							// The request is sent only from OK, using the redeemVal captured when
							// submit was pressed.
							dlg.setOnOkListener("确定", new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									requestYYRedeem(redeemVal,mProductNo,mDate,mProductPrice);
								}
							});
							dlg.show();
						}
					}catch(Exception e){
						showTip("预约赎回数量输入不正确，请确认后重新输入！");
					}					
				}				
			}
		});
	}

	@Override
	protected void initData() {
		// Name and code are joined by a dash, e.g. "Fund A" and "001" give "Fund A-001"; with
		// neither extra supplied the title is just "-".
		mTvTitle.setText(mProductName+"-"+mProductNo);
		mTvRedeemUnit.setText(mRedeemUnit);
		mTvRedeemMin.setText(mRedeemMin);
		mTvEnableAmt.setText(mEnableAmt);
		mTvDate.setText(mDate);
		
		mKeyboardHelper=new KeyboardHelper(getContext(), getKeyboardView());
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
				// The change key toggles the same field between the number and letter layouts; any
				// layout other than numbers switches back to numbers.
				if(mKeyboardHelper.getKeyboardXml()==R.xml.keyboard_stock_numbers){
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_letters);
				}else{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), R.xml.keyboard_stock_numbers);
				}
			}
		});
		
		// Opens the number keyboard on the amount field at once, so typing can start without a
		// touch.
		mKeyboardHelper.showKeyboard(mEdtAmount, R.xml.keyboard_stock_numbers);
	}

	@Override
	protected void receiveData(Bundle bundle) {
		if(bundle.containsKey(EXTRA_KEY_PRODUCTNAME)){
			mProductName=bundle.getString(EXTRA_KEY_PRODUCTNAME);
		}
		if(bundle.containsKey(EXTRA_KEY_PRODUCTNO)){
			mProductNo=bundle.getString(EXTRA_KEY_PRODUCTNO);
		}
		if(bundle.containsKey(EXTRA_KEY_PRODUCTPRICE)){
			mProductPrice=bundle.getString(EXTRA_KEY_PRODUCTPRICE);
		}
		if(bundle.containsKey(EXTRA_KEY_REDEEM_MIN)){
			mRedeemMin=bundle.getString(EXTRA_KEY_REDEEM_MIN);
		}
		if(bundle.containsKey(EXTRA_KEY_REDEEM_UNIT)){
			mRedeemUnit=bundle.getString(EXTRA_KEY_REDEEM_UNIT);
		}
		if(bundle.containsKey(EXTRA_KEY_ENABLE_AMT)){
			mEnableAmt=bundle.getString(EXTRA_KEY_ENABLE_AMT);
		}
		if(bundle.containsKey(EXTRA_KEY_DATE)){
			mDate=bundle.getString(EXTRA_KEY_DATE);
		}
	}
	
	/**
	 * Sends request type 4105 with the values captured at confirmation; the trade manager drives
	 * progress and messages through the callbacks below.
	 */
	private void requestYYRedeem(final String amount,final String productCode,
			final String date,final String price){
		TradeManager tradeManager=TradeManager.getInstance(getContext());
		tradeManager.sendData((short) 4105, new IPackageProxy() {
			
			@Override
			public void onSend(TradeDataHelper dataHelper) {
				// The price comes from the launching extras, not from user input, and
				// appointment_date is the date shown in the confirmation.
				dataHelper.set("entrust_type", FLAG_YYENTRUST[3]);
				dataHelper.set("entrust_price", price);
				dataHelper.set("entrust_amt", amount);
				dataHelper.set("product_no", productCode);
				dataHelper.set("appointment_date", date);
				AbstractUserInfo userInfo=UserInfo.getInstance().getUser(1);
				List<SecAccountInfo> secList=userInfo.getSecAccountsForOTC();
				if(secList.size()>0){
					dataHelper.set("sec_account", secList.get(0).getAccount());
				}else{
					dataHelper.set("sec_account", "");
				}
				dataHelper.set("market_code", "");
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
				// A non-zero response code shows the response message; only when it is 0 is the
				// result code checked, and a non-zero result shows the result message.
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
						// On success the result message is shown in an alert, and closing it calls
						// the inherited requestData; the amount field is not cleared.
						String msg=dataHelper.getResultMsg();
						showAlert(msg, new DialogInterface.OnDismissListener() {
							
							@Override
							public void onDismiss(DialogInterface arg0) {
								requestData();
							}
						});
					}
				}
			}
		});
		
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
