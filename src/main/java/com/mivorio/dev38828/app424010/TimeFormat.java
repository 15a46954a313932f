/*
 * Formats times with US digit formatting whatever the locale, and formats sizes through
 * android.text.format.Formatter.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Times as m:ss or h:mm:ss, and download sizes.
 */
public final class TimeFormat {
	private TimeFormat() {
	}

	/**
	 * A time in milliseconds, e.g. 65000 gives "1:05".
	 */
	public static String format(int millis) {
		// Negative times are clamped to zero, giving "0:00", and milliseconds are truncated, so
		// 1999 gives "0:01".
		return formatDuration(Math.max(millis, 0) / 1000);
	}

	/**
	 * A duration in seconds, e.g. 3725 gives "1:02:05".
	 */
	public static String formatDuration(int seconds) {
		int h = seconds / 3600;
		int m = seconds / 60 % 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%d:%02d", m, s);
	}

	/**
	 * format takes the two sizes as %1$s and %2$s.
	 */
	public static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * format takes the size as %1$s.
	 */
	public static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * Bytes in KiB, so sizes fit a ProgressBar's int range.
	 */
	public static int scaleBytes(long bytes) {
		// The result is truncated: 3 GiB (3221225472 bytes) gives 3145728, and anything under 1024
		// gives 0.
		return (int) (bytes / 1024);
	}
}
