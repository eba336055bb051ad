/*
 * Opens the track info dialog of an Audio619371 from the item's title and description alone. It
 * first removes the progress dialog and clears the pending task and item, then blanks artist,
 * album, year and shoutcast so no earlier track's values remain, and resets the scroll to the top.
 */
package com.lanrimex.banghajimp3offline;

final class Audio619371_AssetFailureRunnable implements Runnable {
    final Audio619371 owner;
    final AudioItem item;

    Audio619371_AssetFailureRunnable(Audio619371 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio619371.Dialogs.GETTING_TRACK_INFO);
        owner.trackInfoTask = null;
        owner.pendingItem = null;
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoShoutcast = "";
        owner.infoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio619371.Dialogs.TRACK_INFO);
    }
}
