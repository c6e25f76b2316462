/*
 * Keeps a weak reference to the front activity and at most one AlertDialog; showMessage closes the
 * open dialog before building the next, and does nothing while no live activity is set.
 */
package com.torvora.app.sjkh.dialog;

import android.app.Activity;
import android.app.AlertDialog;

import java.lang.ref.WeakReference;

/**
 * Shows one message dialog at a time over the module's activity that is in front; BasedActivity
 * names that activity when it resumes.
 */
public class MessageDialogUtil {

	/**
	 * Weak, so holding the last resumed activity does not keep it in memory after it is gone.
	 */
	private static WeakReference<Activity> front = new WeakReference<Activity>(null);
	private static AlertDialog dialog;

	public static void setActivity(Activity activity) {
		front = new WeakReference<Activity>(activity);
	}

	public static void showMessage(String message) {
		Activity activity = front.get();
		if (activity == null || activity.isFinishing()) {
			return;
		}
		dismiss();
		dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("确定", null).create();
		dialog.show();
	}

	public static void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
