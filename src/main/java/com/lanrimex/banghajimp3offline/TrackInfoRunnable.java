/*
 * Sets up the owner's track-info display from the item's title and description alone, then swaps
 * dialogs the same way the metadata callback does.
 */
package com.lanrimex.banghajimp3offline;

/**
 * The same as TrackInfoCallbackImpl but without metadata.
 */
final class TrackInfoRunnable implements Runnable {
    final Audio619378 owner;
    final AudioItem item;

    TrackInfoRunnable(final Audio619378 owner,
                            final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.lookupTask = null;
        owner.trackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // Empty strings, not null, for every metadata field, matching the callback's no-metadata
        // branch.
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
