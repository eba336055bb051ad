package com.lanrimex.banghajimp3offline;

/**
 * Fills the owner's track-info fields from loaded metadata, or blanks when the metadata is null,
 * then replaces dialog 3 with dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio619378 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(final Audio619378 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.clearTrackInfoState();
        owner.trackTitle = item.title;
        if (trackMetadata != null) {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackGenre = trackMetadata.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackLocation = item.location;
        owner.prepareTrackInfo();
        // The flag is set after prepareTrackInfo and before the views refresh and the dialog
        // opens.
        owner.trackInfoReady = true;
        owner.refreshTrackInfoViews();
        owner.showDialog(2);
    }
}
