/*
 * Completes a track-info lookup on an Audio619374 screen. It removes the progress dialog, clears
 * the lookup state, copies the item's title and description and either the tags or blanks into the
 * owner's fields, and then shows the info dialog.
 */
package com.lanrimex.banghajimp3offline;

/**
 * Fills the owner's track fields for one item and then opens the track info dialog.
 */
final class TrackListener implements TrackInfoCallback {
    final Audio619374 owner;
    final AudioItem item;

    TrackListener(Audio619374 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(Audio619374.DIALOG_TRACK_INFO_PROGRESS);
        // Clearing trackInfoTask here and gettingTrackInfo below leaves no lookup marked as
        // pending.
        owner.trackInfoTask = null;
        owner.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no earlier
        // track's values remain.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is always cleared on this path.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.gettingTrackInfo = null;
        // All fields are set before showDialog, so the dialog is opened with this item's values in
        // place.
        owner.showDialog(Audio619374.DIALOG_TRACK_INFO);
    }
}
