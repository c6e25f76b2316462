/*
 * Accepts the broadcasts it is registered for and does nothing with them.
 */
package cn.ixrira.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
