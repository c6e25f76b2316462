/*
 * Builds a dialog with a title, OK and Cancel buttons and a content area filled from a
 * caller-supplied layout id or view. Callers set labels, listeners, button visibility and custom
 * content before initDialog runs, since that method reads them once. initDialog inflates the
 * frame, adds the custom content, then hands the inherited mContentView to an
 * OnCreateDialogListener so the caller can wire up its own views.
 */
package cn.ixrira.dlg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

import java.util.Set;

/**
 * 对话窗体；
 * 添加了确定和取消按钮，用于自定义view内容的交互式对话框窗口
 * 
 * @see #receiveData(Bundle), 接收主窗体的信息，key为要填充的控件tag
 */
public class InteractDialog extends CustomDialog{
	public interface OnCreateDialogListener {
		public void onCreateDialog(View rootView);
	}

	private TextView mTvOk = null;
	private TextView mTvCancel = null;
	private LinearLayout mContent = null;
	private View.OnClickListener mOkListener = null;
	private View.OnClickListener mCancelListener = null;
	private TextView mTvTitle = null;
	private String mTitle = "";
	private int mCustomLayoutId = 0;
	private View mCustomView = null;
	private String mOkLbl = "确定";
	private String mCancelLbl = "取消";
	/**
	 * Holds View.VISIBLE, INVISIBLE or GONE, applied to the button only when initDialog builds it.
	 */
	private int mOkBtnVisiable = View.VISIBLE;
	private int mCancelBtnVisiable = View.VISIBLE;
	
	private OnCreateDialogListener mCreateDialogListener = null;
	
	public InteractDialog(){}
	public InteractDialog(Fragment ctx) {
		super(ctx);
	}

	@Override
	public void receiveData(Bundle data) {
		if (null == data) {
			return;
		}
		
		Set<String> keys = data.keySet();
		for(String key : keys) {
			// Keys whose view is missing or not a TextView are skipped, as instanceof is false for
			// null; getString yields null for a value that is not a String.
			final String val = data.getString(key);
			View v = findViewByTag(key);
			if (!(v instanceof TextView)) {
				continue;
			}
			
			TextView tv = (TextView) v;
			tv.setText(val);
		}
	}
	
	/**
	 * 设置自定义的layout id
	 * @param layoutId
	 */
	public void setCustomView(int layoutId) {
		mCustomLayoutId = layoutId;
	}
	
	/**
	 * If a layout id is also set, the id wins and this view is ignored; the view must not already
	 * have a parent, as addView rejects that.
	 */
	public void setCustomView(View v) {
		mCustomView = v;
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_interact);
		
		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		if (mTvOk != null) {
			mTvOk.setVisibility(mOkBtnVisiable);
			mTvOk.setText(mOkLbl);
			mTvOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Unlike Cancel, OK does not finish the dialog; the OK listener must close it
					// when it should go away.
					if (null != mOkListener) {
						mOkListener.onClick(v);
					}
				}
			});
		}
		
		mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
		if (mTvCancel != null) {
			mTvCancel.setVisibility(mCancelBtnVisiable);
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
		
		// 初始化自定义的layout
		mContent = (LinearLayout) findViewById(R.id.dlg_content);
		if (mCustomLayoutId != 0) {
			View.inflate(getContext(), mCustomLayoutId, mContent);
		} else if (mCustomView != null){
			mContent.addView(mCustomView);
		}
		
		// 分发对话窗创建事件
		if (null != mCreateDialogListener) {
			// Runs after the custom content has been added, so the listener can find the custom
			// views under the root it receives.
			mCreateDialogListener.onCreateDialog(mContentView);
		}
	}

	@Override
	protected void initData() {

	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	public void setOnOkListener(View.OnClickListener listener) {
		mOkListener = listener;
	}

	public void setOnOkListener(String okLbl, View.OnClickListener listener) {
		mOkListener = listener;
		mOkLbl = okLbl;
	}
	
	public void setOnCancelListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}
	
	public void setOnCancelListener(String cancelLbl, View.OnClickListener listener) {
		mCancelListener = listener;
		mCancelLbl = cancelLbl;
	}

	public void setOnCreateDialogListener(OnCreateDialogListener listener) {
		mCreateDialogListener = listener;
	}
	
	public void setOkBtnVisiable(int visible) {
		mOkBtnVisiable = visible;
	}
	
	public void setCancelBtnVisiable(int visible) {
		mCancelBtnVisiable = visible;
	}
	
	/**
	 * Returns the custom content container, not the root passed to OnCreateDialogListener; it is
	 * null until initDialog has run.
	 */
	public View getContentView() {
		return mContent;
	}
}
