/*
 * Accepts broadcasts without acting on them; the shared static payloadData buffer is not written
 * here.
 */
package cn.ixrira.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {

	public static StringBuilder payloadData = new StringBuilder();

	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
