/*
 * Wraps one ProgressDialog per activity, made on first use and reused, so repeated showProgress
 * calls only change its text; showLoading and hideLoading are the same calls.
 */
package com.torvora.app.sjkh.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows and hides the activity's progress dialog.
 */
public class ActivityHelper {

	private Activity activity;
	private ProgressDialog progress;

	public ActivityHelper(Activity activity) {
		this.activity = activity;
	}

	public void showProgress(String message) {
		if (activity.isFinishing()) {
			return;
		}
		if (progress == null) {
			progress = new ProgressDialog(activity);
			// Not cancelable, so Back leaves it up until hideProgress.
			progress.setCancelable(false);
		}
		progress.setMessage(message);
		progress.show();
	}

	public void hideProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public void showLoading(String message) {
		showProgress(message);
	}

	public void hideLoading() {
		hideProgress();
	}
}
