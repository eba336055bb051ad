/*
 * Ends a track info request on an Audio619374 using only the item's title and description. It
 * removes the progress dialog and clears the pending task, blanks the other fields, resets the
 * scroll to the top, and then opens the track info dialog.
 */
package com.lanrimex.banghajimp3offline;

final class AssetFailureRunnable implements Runnable {
    final Audio619374 owner;
    final AudioItem item;

    AssetFailureRunnable(Audio619374 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio619374.DIALOG_TRACK_INFO_PROGRESS);
        owner.trackInfoTask = null;
        owner.gettingTrackInfo = null;
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(Audio619374.DIALOG_TRACK_INFO);
    }
}
