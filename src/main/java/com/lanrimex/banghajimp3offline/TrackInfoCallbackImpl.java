/*
 * Fills the owner's track-info fields from the audio item and optional metadata, clears its
 * pending lookup, then removes one dialog and shows another. All writes go directly to the owner's
 * package-visible fields on whichever thread calls onTrackInfo.
 */
package com.lanrimex.banghajimp3offline;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final Audio619378 owner;
    final AudioItem item;

    TrackInfoCallbackImpl(final Audio619378 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        owner.lookupTask = null;
        owner.trackInfoTitle = item.title;
        // When metadata is null, artist, album and year are set to empty strings so that values
        // from an earlier track do not show.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Resets scrolling so the new info opens at the top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoItem = null;
        owner.showDialog(2);
    }
}
