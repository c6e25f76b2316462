/*
 * Base dialog for OTC trade screens that bundles shared UI helpers: short toasts, notice and
 * confirm dialogs that fall back to a default title, one reusable progress dialog, and a lazily
 * created HTTP client. The network and decode error hooks both show the message as a toast and
 * then close the progress dialog. A Handler sends each incoming message, by its what code, to one
 * of those hooks or to updateFromTrade.
 */
package cn.ixrira.page.trade.otc;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import cn.ixrira.data.pkg.trade.TradeInterface;
import cn.ixrira.data.pkg.trade.TradePackageImpl;
import cn.ixrira.dlg.ConfirmDialog;
import cn.ixrira.dlg.NoticeDialog;

import com.gallenia.libs.dialog.CustomDialog;
import com.gallenia.libs.network.HttpClient;
import com.gallenia.libs.network.HttpClientFactory;

public class DialogImpl extends CustomDialog implements TradeInterface
{
	/**
	 * Message codes for mHandler's switch; since these are final fields set to constants, they can
	 * be used as case labels.
	 */
	public final int MSG_ERROR_NETWORK = 5;
	public final int MSG_ERROR_DECODE = 6;
	public final int MSG_UPDATE_FROM_TRADE = 7;

	/**
	 * Created on the first showProgress call and reused after that, so at most one progress dialog
	 * exists per instance.
	 */
	private ProgressDialog mProgressDlg = null;
	private HttpClient mHttpClient = null;

	public DialogImpl(Fragment fragment)
	{
		super(fragment);
	}

	@Override
	protected void initDialog() {

	}

	@Override
	protected void initData() {

	}

	public void requestTrade(TradePackageImpl pkg) {

	}

	/**
	 * The toast is shown before the progress dialog is dismissed, so the user still sees the error
	 * after the spinner goes away.
	 */
	protected void onNetworkError(String msg) {
		showTip(msg);
		dismissProgress();
	}

	protected void onDecodeError(String msg) {
		showTip(msg);
		dismissProgress();
	}


	public void showTip(String tip) {
		Toast.makeText(getContext(), tip, Toast.LENGTH_SHORT).show();
	}

	protected void updateFromTrade(TradePackageImpl pkg) {

	}

	/**
	 * Built with the no-argument constructor, so it is bound to the looper of the thread that
	 * creates this dialog, and handleMessage runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			int msgType = msg.what;
			switch (msgType) {
				case MSG_UPDATE_FROM_TRADE:
					// For MSG_UPDATE_FROM_TRADE, msg.obj must be a TradePackageImpl, and for the
					// two error codes it must be a String. Any other object type makes the cast
					// throw, and unknown codes are ignored.
					TradePackageImpl pkg = (TradePackageImpl) msg.obj;
					updateFromTrade(pkg);
					break;
				case MSG_ERROR_NETWORK:
					String networkError = (String) msg.obj;
					onNetworkError(networkError);
					break;
				case MSG_ERROR_DECODE:
					String decodeError = (String) msg.obj;
					onDecodeError(decodeError);
					break;

			}
		}
	};

	
	@Override
	public HttpClient getHttpClient() {
		
		// Created lazily and cached, so later calls return the same client.
		if(mHttpClient==null){
			mHttpClient = HttpClientFactory.getInstance().createHttpClient(getContext());
			// If the factory returns null for the dialog's context, a second attempt uses the
			// hosting activity. The result can still be null.
			if(mHttpClient==null){
				mHttpClient = HttpClientFactory.getInstance().createHttpClient(getActivity());
			}
		}
		return mHttpClient;
	}

	public void showAlert(String title, String msg, DialogInterface.OnDismissListener listener) {
		NoticeDialog dlg = new NoticeDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		// Not cancelable, so the dialog closes only through its own controls and the dismiss
		// listener always runs on close.
		dlg.setCancelable(false);
		dlg.setOnDismissListener(listener);
		dlg.show();
	}

	public void showConfirm(String title, String msg, View.OnClickListener listener){
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setOnOkListener(listener);
		dlg.show();
	}

	public void showConfirm(String title, String msg, View.OnClickListener l, View.OnClickListener r){
		ConfirmDialog dlg = new ConfirmDialog(this);
		dlg.setTitle(title);
		dlg.setMessage(msg);
		dlg.setCancelable(false);
		dlg.setOnOkListener(l);
		dlg.setOnCancelListener(r);
		dlg.show();
	}

	/**
	 * Single-listener overload that uses the default title; the other showAlert overloads work the
	 * same way.
	 */
	public void showConfirm(String msg, final View.OnClickListener listener){
		showConfirm("系统提示", msg, listener);
	}

	public void showAlert(String title, String msg)
	{
		showAlert(title, msg, null);
	}

	public void showAlert(String msg, DialogInterface.OnDismissListener listener)
	{
		showAlert("系统提示", msg, listener);
	}

	public void showAlert(String msg)
	{
		showAlert("系统提示", msg);
	}

	protected void showProgress() {
		if (mProgressDlg == null) {
			mProgressDlg = new ProgressDialog(getContext());
			mProgressDlg.setMessage("数据请求中...");
		}
		// Guarded so that a second request starting during a load does not call show again on a
		// dialog that is already visible.
		if(!mProgressDlg.isShowing()){
			mProgressDlg.show();
		}
	}
	
	/**
	 * Does nothing if showProgress was never called.
	 */
	protected void dismissProgress(){
		if(mProgressDlg!=null){
			mProgressDlg.dismiss();
		}
	}
	
}
