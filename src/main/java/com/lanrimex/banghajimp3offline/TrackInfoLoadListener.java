/*
 * Relays stream-metadata results to the activity. A successful load goes to showTrackInfo for the
 * held item, while an error with status -3 or -1 only keeps the returned HTML in lastBadHtml.
 */
package com.lanrimex.banghajimp3offline;

final class TrackInfoLoadListener implements LiveStreamMetadataTask.TrackLoadListener {
	final Audio619379 activity;
	final AudioItem item;

	TrackInfoLoadListener(final Audio619379 audio, final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		activity.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String html, final int statusCode) {
		if (statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
