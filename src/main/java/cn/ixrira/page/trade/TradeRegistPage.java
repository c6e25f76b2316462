/*
 * Phone verification page: the user enters an 11-character mobile number, requests an SMS code,
 * then submits the code for checking. Both requests go as binary packages over one lazily built
 * HttpClient to the current SMS site, and failures with codes 1000 or 3000 move
 * ServerInfo.SITE_SMS to the next site from SiteSwitchHelper and resend. While a code is pending
 * the get-code button counts down from 30 through mSmsTask. After a successful check the mobile is
 * saved in UserInfo, then the page closes, returns a result or opens TradeLoginPage with the
 * function id and login type.
 */
package cn.ixrira.page.trade;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import cn.ixrira.TradeModule;
import cn.ixrira.data.ConfigInfo;
import cn.ixrira.data.ServerInfo;
import cn.ixrira.data.SiteInfo;
import cn.ixrira.data.SiteSwitchHelper;
import cn.ixrira.data.UserInfo;
import cn.ixrira.data.pkg.sms.CheckCodePackage;
import cn.ixrira.data.pkg.sms.GetCodePackage;
import cn.ixrira.data.pkg.sms.SmsHead;
import cn.ixrira.data.pkg.sms.SmsInterface;

import com.gallenia.libs.helper.KeyboardHelper;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;
import com.gallenia.libs.network.HttpDataResponseHandler;
import com.gallenia.libs.network.pkg.DataHeadImpl;
import com.gallenia.libs.network.pkg.DataPackageImpl;
import com.gallenia.libs.page.PageIntent;

import java.util.List;

public class TradeRegistPage extends TradePageImpl implements SmsInterface, View.OnClickListener{
	
	public static final String EXTRA_KEY_IS_SINGLE = "key_is_single";
	
	private Button mBtnGetCode = null;
	private Button mBtnCheck = null;
	private EditText mEdtMobile = null;
	private EditText mEdtCode = null;
	private HttpClient mHttpClient = null;
	private String mFuncId = null;
	private ImageView mIvBack = null;
	
	/**
	 * A separate Handler from the base class's private one; the countdown ticks are posted here
	 * and removed from here.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Seconds left on the countdown, shown in the get-code button label.
	 */
	private int mCount = 0;
	private final int S_SMSTIME = 30;
	/**
	 * The button label before the count suffix is added, restored when the countdown ends or is
	 * cancelled.
	 */
	private String mGetCodeText = "";
	private Runnable mSmsTask = new Runnable() {
		
		@Override
		public void run() {
			//倒计时等待
			mCount--;
			// Trace: startGetCodeTask sets 30 and shows "(30'')"; each tick one second later
			// decrements, showing 29 down to 0; the tick after "(0'')" takes mCount to -1 and
			// cancels, so the button re-enables about 31 seconds after the request succeeds.
			if(mCount < 0){
				cancelGetCodeTask();
			}else{
				mBtnGetCode.setText(mGetCodeText + "("+mCount+"'')");
				mHandler.postDelayed(mSmsTask, 1000);
			}
		}
	};

	//数字键盘
	private int mXmlS2Q = 0;
	/**
	 * mXmlS2Q holds the numbers keyboard and mXmlQ2S the letters keyboard; onChange toggles
	 * between them.
	 */
	private int mXmlQ2S = 0;
	private KeyboardHelper mKeyboardHelper = null;

	private boolean mIsSingle = false;
	private SiteSwitchHelper mSiteSwitchHelper = null;
	/**
	 * Shadows the base class field and defaults to 0; receiveData here does not call super, so the
	 * base mLoginType stays 1 and the inherited getBizType always returns 1 for this page.
	 */
	private int mLoginType = 0;
	
	@Override
	protected void initPage() {
		setContentView(getResourceId("layout", "layout_traderegist"));

		mXmlS2Q = getSymbolsKeyboard();
		mXmlQ2S = getQwertyKeyboard();
		
		mIvBack = (ImageView)findViewById(getResourceId("id", "traderegist_iv_back"));
		mIvBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mBtnGetCode = (Button)findViewById(getResourceId("id", "regist_btn_getcode"));
		mBtnGetCode.setOnClickListener(this);
		mBtnCheck = (Button)findViewById(getResourceId("id", "regist_btn_check"));
		mBtnCheck.setOnClickListener(this);
		mEdtMobile = (EditText)findViewById(getResourceId("id", "regist_edt_mobile"));
		// Returning true consumes the touch, so the EditText's own touch handling does not run and
		// the custom keyboard is shown instead; mKeyboardHelper is assigned in initData, so this
		// relies on initData having run before the user touches.
		mEdtMobile.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtMobile, mXmlS2Q);
				return true;
			}
		});
		mEdtCode = (EditText)findViewById(getResourceId("id", "regist_edt_code"));
		mEdtCode.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mKeyboardHelper.showKeyboard(mEdtCode, mXmlS2Q);
				return true;
			}
		});

	}

	@Override
	protected void initData() {
		// The SMS site list that SiteSwitchHelper walks when a request fails with a
		// connection-type code.
		List<SiteInfo> sites = ServerInfo.getInstance().getSiteInfos("sms");
		mSiteSwitchHelper = new SiteSwitchHelper(sites);
		
		mKeyboardHelper = new KeyboardHelper(getContext(), (KeyboardView)findViewById(getResourceId("id", "traderegist_keyboardview")));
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
				if(mKeyboardHelper.getKeyboardXml() == mXmlS2Q){
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlQ2S);
				}else{
					mKeyboardHelper.showKeyboard(mKeyboardHelper.getEditText(), mXmlS2Q);	
				}
			}
		});		
		// Opens the numbers keyboard on the mobile field as soon as the page is ready.
		mKeyboardHelper.showKeyboard(mEdtMobile, mXmlS2Q);
	}
	
	private void startGetCodeTask(){
		showTip("正在获取短信验证码，请稍后...");
		// Disables the button for the whole countdown so no second code request can start until
		// cancelGetCodeTask re-enables it.
		mBtnGetCode.setEnabled(false);
		mGetCodeText = mBtnGetCode.getText().toString();
		mCount = S_SMSTIME;
		mBtnGetCode.setText(mGetCodeText + "("+mCount+"'')");
		mHandler.postDelayed(mSmsTask, 1000);
	}
	
	private void cancelGetCodeTask(){
		// Runs both when the countdown passes zero and on page destroy; removing the pending tick
		// stops mSmsTask from touching the button after the page is gone.
		mHandler.removeCallbacks(mSmsTask);
		mCount = S_SMSTIME;
		if(mBtnGetCode != null){
			mBtnGetCode.setText(mGetCodeText);
			mBtnGetCode.setEnabled(true);
		}
	}
	
	@Override
	protected void onPageDestroy() {
		super.onPageDestroy();
		cancelGetCodeTask();
	}

	@Override
	protected void receiveData(Bundle data) {
		if(data != null){
			if(data.containsKey("key_funcid")){
				mFuncId = data.getString("key_funcid");
			}
			if(data.containsKey(EXTRA_KEY_IS_SINGLE)){
				mIsSingle = data.getBoolean(EXTRA_KEY_IS_SINGLE);
			}
			if(data.containsKey(EXTRA_KEY_LOGINTYPE)){
				mLoginType = data.getInt(EXTRA_KEY_LOGINTYPE);
			}
		}
	}

	private HttpClient getHttpClient() {
		if(mHttpClient == null){
			// Built once and reused for every request from this page, with a 5000 timeout set on
			// its proxy.
			mHttpClient = HttpClientFactory.getInstance().createHttpClient(
					getContext());
			mHttpClient.getHttpClientProxy().setTimeout(5000);
		}
		return mHttpClient;
	}

	private void requestGetCode(final String phoneNum){
		GetCodePackage pkg = new GetCodePackage(new SmsHead((short) 9500));
		pkg.setPhoneNumber(phoneNum);
		// The address is read from ServerInfo.SITE_SMS on every call, so a retry after a site
		// switch goes to the new site.
		String url = "http://" + ServerInfo.SITE_SMS.mSiteAddress;
		getHttpClient().requestBinaryData(url, pkg, new HttpDataResponseHandler() {
			
			@Override
			public void onRequestSuccess(DataPackageImpl data) {
				// A success clears the helper's switching state so the next failure starts a fresh
				// round over the site list.
				mSiteSwitchHelper.reset();
				if(data instanceof GetCodePackage){
					GetCodePackage pkg = (GetCodePackage)data;
					// Code 0 means the server sent the SMS; in DEBUG builds the returned check
					// code is filled in directly and no countdown starts, and any other code shows
					// the server message.
					if(pkg.getCode() == 0){
						//倒计时
						if(ConfigInfo.DEBUG){
							mEdtCode.setText(pkg.getCheckCode());
						}else{
							startGetCodeTask();	
						}
					}else{
						showTip(pkg.getMsg());
					}
					// Moves the custom keyboard to the code field whatever the server answered.
					mKeyboardHelper.showKeyboard(mEdtCode, mXmlS2Q);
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
			public void onRequestFailure(int code, String msg) {
				// Only codes 1000 and 3000 trigger failover. The first such failure outside a
				// switching round calls resetExceptSite with the failed site before taking the
				// next one; later failures in the round just take the next. Each retry re-enters
				// requestGetCode with the same number and a new handler, and once hasNext is false
				// the failure message is shown.
				if(code == 1000 || code == 3000){
					if(!mSiteSwitchHelper.isSiteSwitching()){
						mSiteSwitchHelper.resetExceptSite(ServerInfo.SITE_SMS);
						if(mSiteSwitchHelper.hasNext()){
							ServerInfo.SITE_SMS = mSiteSwitchHelper.getNextSite();
							requestGetCode(phoneNum);
						}else{
							showTip(msg);
						}
					}else{
						if(mSiteSwitchHelper.hasNext()){
							ServerInfo.SITE_SMS = mSiteSwitchHelper.getNextSite();
							requestGetCode(phoneNum);
						}else{
							showTip(msg);
						}
					}
				}else{
					showTip(msg);
				}
			}
			
			@Override
			public void onDecodeFailure(String content, DataHeadImpl head) {
				// The undecodable content itself is shown as the tip.
				showTip(content);
			}

		});					
	}
	
	private void requestCheckCode(final String checkCode, final String phoneNum){
		CheckCodePackage pkg = new CheckCodePackage(new SmsHead((short) 9501));
		pkg.setCheckCode(checkCode);
		pkg.setPhoneNumber(phoneNum);
		String url = "http://" + ServerInfo.SITE_SMS.mSiteAddress;
		getHttpClient().requestBinaryData(url, pkg, new HttpDataResponseHandler() {
			
			@Override
			public void onRequestSuccess(DataPackageImpl data) {
				// Clears the site switching state, as in requestGetCode.
				mSiteSwitchHelper.reset();
				if(data instanceof CheckCodePackage){
					CheckCodePackage pkg = (CheckCodePackage)data;
					if(pkg.getCode() == 0){
						//保存到全局变量中
						UserInfo user = UserInfo.getInstance();
						user.setClientMobile(phoneNum);
						//登录用户基本信息存储
						user.save(getContext());
						
						Context context = getContext();
						// When hosted by TradeModule, single mode returns result 999 to the host
						// and closes; full mode opens TradeLoginPage, passing the function id only
						// when one was given.
						if(context instanceof TradeModule){
							//单页面模式关闭当前界面，跳回原有界面
							if(mIsSingle){
								((TradeModule)context).setResult(999);
								finish();
							}else{//全功能模式
								//跳转到普通登录
								PageIntent intent = new PageIntent(TradeRegistPage.this, TradeLoginPage.class);
								Bundle bundle = new Bundle();
								//功能代码传送
								if(mFuncId != null) bundle.putString("key_funcid", mFuncId);
								bundle.putInt(EXTRA_KEY_LOGINTYPE, mLoginType);
								intent.setArguments(bundle);
								intent.setFlags(1);
								startPage(intent);
							}
						}else{
							//功能代码为空，关闭当前界面
							if(mFuncId == null){
								finish();
							}else{
								//功能代码不为空，跳转至普通登录界面并等待返回结果
								PageIntent intent = new PageIntent(TradeRegistPage.this, TradeLoginPage.class);
								Bundle bundle = new Bundle();
								bundle.putString("key_funcid", mFuncId);
								bundle.putInt(EXTRA_KEY_LOGINTYPE, mLoginType);
								intent.setArguments(bundle);
								startPageForResult(intent, 1000);
							}
						}
						
					}else{
						showTip(pkg.getMsg());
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
			public void onRequestFailure(int code, String msg) {
				// Same failover as requestGetCode, resending the check with the same code and
				// number until sites run out.
				if(code == 1000 || code == 3000){
					if(!mSiteSwitchHelper.isSiteSwitching()){
						mSiteSwitchHelper.resetExceptSite(ServerInfo.SITE_SMS);
						if(mSiteSwitchHelper.hasNext()){
							ServerInfo.SITE_SMS = mSiteSwitchHelper.getNextSite();
							requestCheckCode(checkCode, phoneNum);
						}else{
							showTip(msg);
						}
					}else{
						if(mSiteSwitchHelper.hasNext()){
							ServerInfo.SITE_SMS = mSiteSwitchHelper.getNextSite();
							requestCheckCode(checkCode, phoneNum);
						}else{
							showTip(msg);
						}
					}
				}else{
					showTip(msg);
				}
			}
			
			@Override
			public void onDecodeFailure(String content, DataHeadImpl head) {
				// The undecodable content itself is shown as the tip.
				showTip(content);
			}

		});	
	}
	
	@Override
	public void onClick(View v) {
		// Validation checks only length: an empty field and anything other than exactly 11
		// characters are rejected, so "1380013800" (10 characters) shows the 11-digit tip, while
		// the characters themselves are never checked.
		if(mBtnGetCode.equals(v)){
			//手机号码
			String phoneNum = mEdtMobile.getText().toString();
			if(phoneNum.length() == 0){
				showTip("手机号码不能为空!");
			}else if(phoneNum.length() != 11){
				showTip("请正确输入11位手机号码!");
			}else{
				requestGetCode(phoneNum);
			}
		}else if(mBtnCheck.equals(v)){
			//验证码校验
			String phoneNum = mEdtMobile.getText().toString();			
			if(phoneNum.length() == 0){
				showTip("请输入手机号码!");
			}else if(phoneNum.length() != 11){
				showTip("请正确输入11位手机号码!");
			}else{
				// The check button validates the number first; an empty code is rejected, and any
				// non-empty code is sent without further checks.
				String checkCode = mEdtCode.getText().toString();
				if(checkCode.length() == 0){
					showTip("请输入验证码!");
				}else{
					requestCheckCode(checkCode, phoneNum);
				}
			}
		}
	}
}
