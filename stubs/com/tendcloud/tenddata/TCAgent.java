/*
 * Stand-in for a usage-statistics SDK (com.tendcloud.tenddata): nothing is sent, and nothing
 * shows; the events it is given are kept in EVENTS ("id" or "id label"), so a run or a test can
 * see them. Called members only.
 */
package com.tendcloud.tenddata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;

public class TCAgent {
	/** Events reported, oldest first. */
	public static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<String>());

	public static void init(Context context) {
	}

	public static void setReportUncaughtExceptions(boolean report) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onPageStart(Context context, String name) {
	}

	public static void onPageEnd(Context context, String name) {
	}

	public static void onEvent(Context context, String eventId) {
		EVENTS.add(eventId);
	}

	public static void onEvent(Context context, String eventId, String label) {
		EVENTS.add(eventId + " " + label);
	}
}
