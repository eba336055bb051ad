package com.lanrimex.banghajimp3offline;

/**
 * The same as TrackInfoCallbackImpl but without metadata. Here the views refresh before the fields
 * are filled and before trackInfoReady is set.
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
        owner.clearTrackInfoState();
        owner.refreshTrackInfoViews();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.prepareTrackInfo();
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}
