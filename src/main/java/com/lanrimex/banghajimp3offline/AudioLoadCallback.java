package com.lanrimex.banghajimp3offline;

/**
 * Passes the metadata loaded for item on to owner.
 */
final class AudioLoadCallback implements AsyncLookupTask.TrackLoadListener {
	

	final Audio619368 owner;
	final AudioItem item;
	
	AudioLoadCallback(Audio619368 owner_, AudioItem item_) {
		owner = owner_;		
		item = item_;		
	}

	@Override
	public final void onTrackLoaded(TrackMetadata result) {
		Audio619368.access$3300(owner, item, result);
	}

	/**
	 * Callback for {@link AsyncLookupTask} in case of any errors
	 * when retrieving metadata
	 */
	@Override
	public final void onLookupError(String html, int actionId) {
		// Only action ids -3 and -1 keep the returned HTML; other ids are ignored.
		switch (actionId) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
