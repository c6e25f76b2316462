/*
 * Stand-in for a usage-statistics SDK (com.baidu.mobstat): nothing is sent, and nothing shows;
 * the events it is given are kept in EVENTS ("id label"), so a run or a test can see them. Called
 * members only.
 */
package com.baidu.mobstat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.support.v4.app.Fragment;

public class StatService {
	/** Events reported, oldest first. */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Fragment fragment) {
	}

	public static void onPause(Fragment fragment) {
	}

	public static void onEvent(Context context, String eventId, String label) {
		EVENTS.add(eventId + " " + label);
	}
}
