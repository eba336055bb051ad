/*
 * Fills the owner's trackInfo fields from the item alone: it closes dialog 3, drops the pending
 * task and item, blanks artist, album, year and shoutcast, resets the scroll position, then opens
 * dialog 2.
 */
package com.lanrimex.banghajimp3offline;

final class AudioTrackRunnable implements Runnable {
	final Audio619368 owner;
	final AudioItem item;

	AudioTrackRunnable(Audio619368 audio, final AudioItem track) {
		owner = audio;
		item = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);		
		owner.trackInfoTask = null;		
		owner.pendingTrackInfoItem = null;		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);			
	}
}
