/*
 * Both methods are static pass-throughs: logEvent hands its three strings to Analytics.trackEvent,
 * and logDetail joins them with " / " at debug level.
 */
package com.mivorio.dev38828.app424010;

import android.util.Log;

/**
 * Player events: logEvent goes to Analytics, logDetail (diagnostic details) only to the log.
 */
public final class DebugAnalytics {
	private DebugAnalytics() {
	}

	public static void logEvent(String category, String action, String label) {
		Analytics.trackEvent(category, action, label);
	}

	public static void logDetail(String category, String action, String detail) {
		Log.d("DebugAnalytics", category + " / " + action + " / " + detail);
	}
}
