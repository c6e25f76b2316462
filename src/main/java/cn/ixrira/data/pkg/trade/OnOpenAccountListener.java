/*
 * A single hook that starts an account-opening action with the given Android Context.
 */
package cn.ixrira.data.pkg.trade;

import android.content.Context;

public interface OnOpenAccountListener {
	void doOpen(Context context);
}
