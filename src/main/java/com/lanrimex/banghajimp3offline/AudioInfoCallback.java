/*
 * Receives track metadata and copies it, with the item's title and description, into the owner's
 * trackInfo fields, then closes dialog 3 and opens dialog 2. A null result leaves artist, album
 * and year empty, and the shoutcast field and scroll position are always reset.
 */
package com.lanrimex.banghajimp3offline;

/**
 * Callback interface implementation for loading track info
 * */
final class AudioInfoCallback implements TrackInfoCallback {
	
	final Audio619368 owner;
	final AudioItem item;
	
	AudioInfoCallback(Audio619368 owner_, AudioItem item_) {
		owner = owner_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackMetaData) {
		owner.removeDialog(3);		
		owner.trackInfoTask = null;
		owner.trackInfoTitle = item.title;
		if (trackMetaData != null) {
			owner.trackInfoArtist = trackMetaData.artist;		
			owner.trackInfoAlbum = trackMetaData.album;		
			owner.trackInfoYear = trackMetaData.year;		
		} else {
			owner.trackInfoArtist = "";			
			owner.trackInfoAlbum = "";			
			owner.trackInfoYear = "";		
		}
		owner.trackInfoShoutcast = "";		
		owner.trackInfoDescription = item.description;		
		owner.trackInfoScrollY = 0;		
		owner.showingTrackInfo = true;		
		owner.pendingTrackInfoItem = null;		
		owner.showDialog(2);
	}
}
