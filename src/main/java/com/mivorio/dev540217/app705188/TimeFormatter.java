/*
 * Turns milliseconds into clock-style text.
 */
package com.mivorio.dev540217.app705188;

import java.util.Locale;

/**
 * Formats the screens' playback times.
 */
public final class TimeFormatter {
	private TimeFormatter() {
	}

	/** @return The time in ms as "m:ss", or "h:mm:ss" from an hour on. */
	public static String format(int ms) {
		final int seconds = ms / 1000;
		final int hours = seconds / 3600;
		// Example: 3,725,000 ms is 3725 s, which gives "1:02:05"; 65,000 ms gives "1:05".
		// Locale.US keeps the digits ASCII.
		return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
				: String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
