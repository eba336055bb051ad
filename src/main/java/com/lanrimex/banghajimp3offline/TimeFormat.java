/*
 * Turns a millisecond position into a minutes:seconds label and drops partial seconds: 125999 ms
 * gives 125 s, which prints as 2:05. Minutes are not capped.
 */
package com.lanrimex.banghajimp3offline;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {
	private TimeFormat() {
	}

	/** Milliseconds as "m:ss"; unknown (negative) times give "0:00". */
	public static String format(int ms) {
		int seconds = Math.max(ms, 0) / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
