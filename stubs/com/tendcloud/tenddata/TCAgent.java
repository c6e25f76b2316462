/*
 * Stand-in for a usage-statistics SDK (com.tendcloud.tenddata): nothing is collected or sent, and
 * nothing shows. Called members only.
 */
package com.tendcloud.tenddata;

import android.content.Context;

public class TCAgent {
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
	}

	public static void onEvent(Context context, String eventId, String label) {
	}
}
