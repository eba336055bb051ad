/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.lanrimex.banghajimp3offline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio619379 activity;

	TrackInfoErrorRunnable(final Audio619379 audio) {
		activity = audio;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast
				.makeText(activity, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}
}
