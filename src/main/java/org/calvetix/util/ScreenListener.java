/*
 * Registers one broadcast receiver for screen on, screen off and user present, and hands each to
 * the matching listener call; begin must come before any callback, and unregisterListener undoes
 * it.
 */
package org.calvetix.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells the listener when the screen goes on or off and when the user unlocks it.
 */
public class ScreenListener {

	public interface ScreenStateListener {
		void onScreenOn();
		void onScreenOff();
		void onUserPresent();
	}

	private Context context;
	private ScreenStateListener listener;
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				listener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				listener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				listener.onUserPresent();
			}
		}
	};
	private boolean registered;

	public ScreenListener(Context context) {
		this.context = context;
	}

	public void begin(ScreenStateListener listener) {
		// The listener is set before registering, so the first broadcast already finds it.
		this.listener = listener;
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_USER_PRESENT);
		context.registerReceiver(receiver, filter);
		registered = true;
	}

	public void unregisterListener() {
		// The flag makes a second call, or one without begin, do nothing, instead of making
		// unregisterReceiver throw for an unknown receiver.
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}
}
