/*
 * Fills the activity's track-info fields for an item that has no stream metadata. It uses only the
 * item's title and description and blanks artist, album, year and stream info. It then clears the
 * pending task and item, swaps dialog 3 for dialog 2, and marks the info as showing.
 */
package com.lanrimex.banghajimp3offline;

final class NoMetadataTrackInfoRunnable implements Runnable {
	final Audio619379 activity;
	final AudioItem item;

	NoMetadataTrackInfoRunnable(final Audio619379 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
