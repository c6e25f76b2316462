/*
 * Base trade page that keeps a login type from its arguments, hides the soft keyboard on pause and
 * restarts the trade manager's online task on resume. Progress dialog and toast calls are posted
 * through a Handler made when the page is built, so they run on that Handler's looper thread and
 * can be called from network callbacks. Confirm and alert dialogs, keyboard XML ids and other
 * resources are looked up by name at runtime.
 */
package cn.ixrira.page.trade;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.pkg.trade.TradeManager;

import com.gallenia.libs.page.Page;

public class TradePageImpl extends Page implements TradeInterface{
	public static final String EXTRA_KEY_LOGINTYPE = "key_logintype";//"登录"委托类型
	
	protected ProgressDialog mProgressDlg = null;
	private Handler mHandler = new Handler();
	
	/**
	 * Defaults to 1 when the arguments carry no login type; getBizType turns only 2 into 9.
	 */
	protected int mLoginType = 1;
	
	@Override
	protected void initPage() {
		
	}

	@Override
	protected void receiveData(Bundle data) {
		if(data != null && data.containsKey(EXTRA_KEY_LOGINTYPE)){
			mLoginType = data.getInt(EXTRA_KEY_LOGINTYPE);
		}
	}

	/**
	 * Example: with mLoginType 2 this returns 9; with the default 1, or any other value such as 0,
	 * it returns 1.
	 */
	protected byte getBizType(){
		byte type = 1;
		if(mLoginType == 2){
			type = 9;
		}
		return type;
	}
	
	@Override
	protected void initData() {
		
	}

	protected void resetData(){
		
	}
	
	@Override
	protected void onPagePause() {
		super.onPagePause();
		//隐藏键盘
		hideKeyboard();
	}

	@Override
	protected void onPageResume() {
		super.onPageResume();
		//恢复数据的请求和发送
		TradeManager manager = TradeManager.getInstance(getContext());
		manager.restartOnlineTask();
	}

	protected void showProgress() {
		String text = "数据请求中...";
		showProgress(text);
	}

	protected void showProgress(final String text) {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				//显示
				if (mProgressDlg == null) {
					// The dialog is built once and reused, so later calls only replace the message
					// text.
					mProgressDlg = new ProgressDialog(getContext());
				}
				mProgressDlg.setMessage(text);
				// Skips show when the dialog is already visible, so a second showProgress while
				// loading just updates the text; an exception from show is printed rather than
				// thrown.
				if (!mProgressDlg.isShowing()) {
					try {
						mProgressDlg.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	protected void dismissProgress() {
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				//消失
				if (mProgressDlg != null && mProgressDlg.isShowing()) {
					try{
						mProgressDlg.dismiss();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
			}
		});
	}
	
	public void showTip(final String text){
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}

	//load res
	protected int getResourceId(String type, String name){
		// Resolves a resource by its name and type in the app's own package; getIdentifier returns
		// 0 when no such resource exists.
		return getContext().getResources().getIdentifier(name, type, getContext().getPackageName());
	}
	
	protected void hideKeyboard(){
		// Casts the context to Activity, so the page must be hosted by an Activity; nothing
		// happens when no view has focus.
		View view = ((Activity)getContext()).getCurrentFocus();
		if(null != view){
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	/**
	 * 是否继续系统对话框（请选择）
	 * @param title
	 * @param text
	 * @param listener
	 */
	protected void showConfirm(String title, String text, DialogInterface.OnClickListener listener){
		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
		dlg.setTitle(title);
		dlg.setMessage(text);
		dlg.setPositiveButton("确定", listener);
		// The cancel button has no listener, so it only closes the dialog and the caller's
		// listener runs only on the positive button.
		dlg.setNegativeButton("取消", null);
		AlertDialog confirm = dlg.create();
		confirm.show();
	}
	
	//系统提示对话框
	protected void showAlert(String text, DialogInterface.OnDismissListener listener){
		AlertDialog.Builder dlg = new AlertDialog.Builder(getContext());
		dlg.setTitle("系统提示");
		dlg.setMessage(text);
		dlg.setPositiveButton("确定", null);
		AlertDialog confirm = dlg.create();
		// The listener runs on any dismissal of the alert, whether by the OK button or otherwise;
		// null leaves no dismiss action.
		confirm.setOnDismissListener(listener);
		confirm.show();
	}
	protected void showAlert(String text){
		showAlert(text, null);
	}
	
	//xml资源中数字和英文大小写资源和数字符号资源
	protected int getQwertyKeyboard(){
		// Returns the id of the letters keyboard XML; TradeRegistPage pairs it with
		// getSymbolsKeyboard to switch layouts.
		return getResourceId("xml", "keyboard_stock_letters");
	}
	
	protected int getSymbolsKeyboard(){
		return getResourceId("xml", "keyboard_stock_numbers");
	}

}
