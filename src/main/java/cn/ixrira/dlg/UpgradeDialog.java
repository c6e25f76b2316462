/*
 * Shows an upgrade notice with a title, a message, OK and cancel labels and a hint checkbox, all
 * taken from fields that initDialog copies into the views once, so the setters must be called
 * first. Each button closes the dialog and then calls its optional listener. Toggling the checkbox
 * writes to the shared UpgradeInfo from DataModule and saves it at once, so the choice is stored
 * even if the dialog is then cancelled.
 */
package cn.ixrira.dlg;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.ixrira.data.DataModule;
import cn.ixrira.data.UpgradeInfo;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

/**
 * 升级公告说明对话框
 */
public class UpgradeDialog extends CustomDialog {
	
	// 名值对数据键
	public static final String EXTRA_KEY_NAMEVALUEPAIRS = "key_namevaluepairs";

	// 确定按钮点击监听器
	private View.OnClickListener mOkListener = null;

	// 取消按钮点击监听器
	private View.OnClickListener mCancelListener = null;

	// 确定按钮
	private TextView mTvOk = null;

	// 取消按钮
	private TextView mTvCancel = null;

	// 标题标签
	private TextView mTvTitle = null;

	// 消息标签
	private TextView mTvMessage = null;

	// 标题
	private String mTitle = "";

	// 消息
	private String mMessage = "";
	
	// 确定button名字
	private String mOkLbl = "确定";

	// 取消button名字
	private String mCancelLbl = "取消";
	
	// 是否下次显示
	private CheckBox mCbShowNextTime = null;
	
	// 是否显示提示勾选框
	private boolean mShowHint = true;

	public UpgradeDialog() {
		super();
	}

	public UpgradeDialog(Fragment fragment) {
		super(fragment);
	}

	public UpgradeDialog(FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}

	/**
	 * Does nothing with the incoming bundle; all content comes from the setters.
	 */
	@Override
	public void receiveData(Bundle bundle) {
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_upgrade);

		mCbShowNextTime = (CheckBox) findViewById(R.id.dlg_cb_isshownexttime);
		// Hidden when setShowHint(false) was called before initDialog; the change listener is
		// attached whether or not the box is shown.
		mCbShowNextTime.setVisibility(mShowHint ? View.VISIBLE : View.GONE);
		mCbShowNextTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isShowNextTime) {
				UpgradeInfo upgradeInfo = DataModule.getInstance()
						.getUpgradeInfo();
				// needShow is stored as the negation of the checked state: checking stores false
				// and unchecking stores true, and each toggle is saved right away.
				upgradeInfo.setNeedShow(!isShowNextTime);
				upgradeInfo.save(getContext());
			}
		});

		mTvMessage = (TextView) findViewById(R.id.dlg_tv_message);
		if (mTvMessage != null) {
			mTvMessage.setText(mMessage);
		}

		mTvOk = (TextView) findViewById(R.id.dlg_tv_ok);
		if (mTvOk != null) {
			mTvOk.setText(mOkLbl);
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

		mTvCancel = (TextView) findViewById(R.id.dlg_tv_cancel);
		if (mTvCancel != null) {
			mTvCancel.setText(mCancelLbl);
			mTvCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
					if (mCancelListener != null) {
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
	 * Sets the OK label together with the listener; the label reaches the button only if this is
	 * called before initDialog.
	 */
	public void setOnOkListener(String okLbl, View.OnClickListener listener) {
		mOkLbl = okLbl;
		mOkListener = listener;
	}

	public void setOnCancelListener(View.OnClickListener listener) {
		mCancelListener = listener;
	}
	
	/**
	 * Sets the cancel label together with the listener; like the OK label, it must be set before
	 * initDialog.
	 */
	public void setOnCancelListener(String cancelLbl, View.OnClickListener listener) {
		mCancelLbl = cancelLbl;
		mCancelListener = listener;
	}
	
	public void setShowHint(boolean showhint) {
		mShowHint = showhint;
	}
}
