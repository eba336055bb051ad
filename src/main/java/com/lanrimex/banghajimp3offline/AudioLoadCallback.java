package com.lanrimex.banghajimp3offline;

/**
 * Passes the metadata loaded for item on to owner.
 */
final class AudioLoadCallback implements LiveStreamMetadataTask.TrackLoadListener {
	

	final Audio619368 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio619368 owner_, AudioItem item_) {
		owner = owner_;		
		item = item_;		
	}

	@Override
	public final void onMetadataLoaded(StreamMetadata result) {
		owner.showTrackInfo(item, result);
	}

	/**
	 * Callback for {@link LiveStreamMetadataTask} in case of any errors
	 * when retrieving metadata
	 */
	@Override
	public final void onError(String html, int actionId) {
		// Only action ids -3 and -1 keep the returned HTML; other ids are ignored.
		switch (actionId) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
