/*
 * Applies a track-info lookup result to the activity. It closes dialog 3, clears the pending task
 * and item, and takes the title and description from the item and the artist, album and year from
 * the result before opening dialog 2. A null result blanks those three fields, so values from an
 * earlier track are not shown.
 */
package com.lanrimex.banghajimp3offline;

final class TrackInfoResultCallback implements TrackInfoCallback {
	final Audio619379 activity;
	final AudioItem item;

	TrackInfoResultCallback(final Audio619379 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackInfoResult) {
		activity.removeDialog(3);
		activity.trackInfoTask = null;
		activity.trackInfoTitle = item.title;
		if (trackInfoResult != null) {
			activity.trackInfoArtist = trackInfoResult.artist;
			activity.trackInfoAlbum = trackInfoResult.album;
			activity.trackInfoYear = trackInfoResult.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}

		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrackItem = null;
		activity.showDialog(2);
	}
}
