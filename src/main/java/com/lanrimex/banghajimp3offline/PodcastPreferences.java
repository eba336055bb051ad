/*
 * Holds static settings lookups. The player type ignores its context and is fixed.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;

/** The player settings of the app. */
public final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/** The app streams its tracks; no other player type is offered. */
	public static PlayerType getPlayerType(Context context) {
		return PlayerType.STREAM;
	}
}
