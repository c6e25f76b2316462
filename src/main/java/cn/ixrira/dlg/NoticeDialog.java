/*
 * Shows a one-button notice whose text must be set through setMessage before initDialog runs,
 * since initDialog copies mMessage into the view only once. Pressing OK closes the dialog first
 * and then calls the optional OK listener. setOnDismissListener is overridden to keep the listener
 * in a field rather than passing it on, and onDismiss calls it from there.
 */
package cn.ixrira.dlg;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

public class NoticeDialog extends CustomDialog {

	// 确定按钮
	private TextView mTvOk = null;

	// 公告文本
	private TextView mTvNotice = null;
	
	// 确认按钮监听器
	private View.OnClickListener mOkListener = null;

	// 标题
	private String mTitle = "";
	
	// 消息
	private String mMessage = "";
	
	// 关闭监听器
	private DialogInterface.OnDismissListener mDismissListener = null;
	
	public NoticeDialog() {
		super();
	}

	public NoticeDialog(Fragment fragment) {
		super(fragment);
	}

	public NoticeDialog(FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_notice);

		mTvNotice = (TextView) findViewById(R.id.dlg_tv_notice);
		if (mTvNotice != null) {
			mTvNotice.setText(mMessage);
		}

		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		if (mTvOk != null) {
			mTvOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					if (mOkListener != null) {
						mOkListener.onClick(v);
					}
				}
			});
		}
	}
	
	/**
	 * Calls the stored dismiss listener if one was set; with none it does nothing.
	 */
	@Override
	public void onDismiss(DialogInterface dlg) {
		if (mDismissListener != null) {
			mDismissListener.onDismiss(dlg);
		}
	}
	
	@Override
	protected void initData() {
	}

	public void setMessage(String msg) {
		mMessage = msg;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}

	public void setOnOkListener(View.OnClickListener listener) {
		mOkListener = listener;
	}

	@Override
	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
	    mDismissListener = listener;
	}
}
