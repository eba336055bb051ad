/*
 * Ends one tag request on the Audio619371. The progress dialog and task reference are dropped
 * first, then the fields are written, and pendingItem is cleared just before the dialog opens.
 * Title and description always come from the item, never from the tags.
 */
package com.lanrimex.banghajimp3offline;

/**
 * Fills the owner's info fields for one item and then opens the track info dialog.
 */
final class Audio619371_TrackListener implements TrackInfoCallback {
    final Audio619371 owner;
    final AudioItem item;

    Audio619371_TrackListener(Audio619371 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(Audio619371.Dialogs.GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.infoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no earlier
        // track's values remain.
        if (metadata != null) {
            owner.infoArtist = metadata.artist;
            owner.infoAlbum = metadata.album;
            owner.infoYear = metadata.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        // Shoutcast is always cleared on this path.
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        // Every newly opened dialog starts scrolled to the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.pendingItem = null;
        owner.showDialog(Audio619371.Dialogs.TRACK_INFO);
    }
}
