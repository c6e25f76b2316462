/*
 * Shows a notice in a custom dialog whose text is set beforehand through the setters. The setters
 * only store fields; initDialog copies them into the layout's views, so values set after it runs
 * do not appear.
 */
package cn.ixrira.dlg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.haitong.R;
import com.gallenia.libs.dialog.CustomDialog;

/**
 * 公告详情对话框：标题、时间、正文，"更多"进入公告列表，"关闭"关闭对话框。
 */
public class NoticeDetailDialog extends CustomDialog {
	private String mTitle = "";
	private String mTime = "";
	private String mContent = "";
	private View.OnClickListener mMoreListener = null;

	public NoticeDetailDialog() {
		super();
	}

	public NoticeDetailDialog(Fragment fragment) {
		super(fragment);
	}

	public NoticeDetailDialog(FragmentActivity fragmentActivity) {
		super(fragmentActivity);
	}

	@Override
	protected void initDialog() {
		setContentView(R.layout.layout_dlg_noticedetail);
		((TextView) findViewById(R.id.dlg_tv_title)).setText(mTitle);
		((TextView) findViewById(R.id.dlg_tv_date)).setText(mTime);
		((TextView) findViewById(R.id.dlg_tv_message)).setText(mContent);
		findViewById(R.id.dlg_tv_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.dlg_tv_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a listener the dialog stays open unless that listener closes it; without
				// one this button just closes it.
				if (mMoreListener != null) {
					mMoreListener.onClick(v);
				} else {
					finish();
				}
			}
		});
	}

	@Override
	protected void initData() {
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setTime(String time) {
		mTime = time;
	}

	public void setContent(String content) {
		mContent = content;
	}

	/**
	 * Null is allowed and makes the more button act like close.
	 */
	public void setOnMoreListener(View.OnClickListener listener) {
		mMoreListener = listener;
	}
}
