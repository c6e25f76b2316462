/*
 * Callers keep the returned toast and pass it back next time, so a new text replaces the one
 * showing instead of queueing another toast.
 */
package org.calvetix.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a text in one toast, reusing the toast given so a new text replaces the old one.
 */
public class ToasterUtil {

	public static Toast showToast(Context context, Toast toast, String text) {
		if (toast == null) {
			toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		} else {
			toast.setText(text);
		}
		toast.show();
		return toast;
	}
}
