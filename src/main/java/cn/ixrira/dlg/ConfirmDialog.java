/*
 * Shows a two-button confirmation dialog with a title and a message. Callers store the texts,
 * button labels and click listeners through the setters, and initDialog later copies them into the
 * inflated layout. Either button first finishes the dialog and then calls its stored listener if
 * one is set, so a null listener just closes the dialog.
 */
package cn.ixrira.dlg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

public class ConfirmDialog extends CustomDialog {
	public static final String EXTRA_KEY_NAMEVALUEPAIRS = "key_namevaluepairs";
	
	private View.OnClickListener mOkListener = null;
	private View.OnClickListener mCancelListener = null;
	private TextView mTvOk = null;
	private TextView mTvCancel = null;
	private TextView mTvTitle = null;
	private TextView mTvMessage = null;
	/**
	 * Setters only store these values; they reach the views when initDialog reads them, so changes
	 * made after that do not update a dialog already built.
	 */
	private String mTitle = "";
	private String mMessage = "";
	private String mOkLbl = "确定";
	private String mCancelLbl = "取消";
	
	public ConfirmDialog(){}
	public ConfirmDialog(FragmentActivity ctx) {
		super(ctx);
	}
	public ConfirmDialog(Fragment ctx) {
		super(ctx);
	}
	@Override
	public void receiveData(Bundle data) {
		
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_confirm);
		
		mTvMessage = (TextView) findViewById(R.id.dlg_tv_message);
		// Each lookup is null-checked, so a layout lacking one of these ids just skips that part.
		if (mTvMessage != null) {
			mTvMessage.setText(mMessage);
		}
		
		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		if (mTvOk != null) {
			mTvOk.setText(mOkLbl);
			mTvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// finish runs before the caller's listener, so the listener runs with the
					// dialog already closing.
					finish();
					if (null != mOkListener) {
						mOkListener.onClick(v);
					}
				}
			});
		}
		
		mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
		if (mTvCancel != null) {
			mTvCancel.setText(mCancelLbl);
			mTvCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
					if (null != mCancelListener) {
						mCancelListener.onClick(v);
					}
				}
			});
		}
		
		mTvTitle = (TextView) findViewById(R.id.dlg_tv_title);
		if (mTvTitle != null) {
			mTvTitle.setText(mTitle);
		}
	}

	@Override
	protected void initData() {

	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setMessage(String msg) {
		mMessage = msg;
	}

	public void setOnOkListener(View.OnClickListener listener) {
		mOkListener = listener;
	}

	/**
	 * Also replaces the default OK label; the one-argument form keeps whatever label is current.
	 */
	public void setOnOkListener(String okLbl, View.OnClickListener listener) {
		mOkLbl = okLbl;
		mOkListener = listener;
	}
	
	public void setOnCancelListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}
	
	public void setOnCancelListener(String cancelLbl, View.OnClickListener listener) {
		mCancelLbl = cancelLbl;
		mCancelListener = listener;
	}
}
