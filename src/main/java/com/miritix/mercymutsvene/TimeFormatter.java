/*
 * Minutes are not wrapped into hours: 3725000 ms gives "62:05". Partial seconds are dropped, so
 * 1999 ms gives "0:01".
 */
package com.miritix.mercymutsvene;

import java.util.Locale;

/**
 * Formats playback times.
 */
public class TimeFormatter {
	/**
	 * Milliseconds as "m:ss", e.g. 65000 gives "1:05". Negative times give "0:00".
	 */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
