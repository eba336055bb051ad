package com.lanrimex.banghajimp3offline;

/**
 * Opens info dialog 2 with only the title and description. The other fields are cleared so no
 * values from an earlier track remain.
 */
final class AudioTrackRunnable implements Runnable {
	final Audio619368 owner;
	final AudioItem item;

	AudioTrackRunnable(Audio619368 audio619368, final AudioItem track) {
		owner = audio619368;
		item = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);		
		Audio619368.access$5300(owner);		
		Audio619368.access$5500(owner);		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio619368.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);			
	}
}
