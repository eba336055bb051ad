/*
 * Relays the results of a live-stream metadata lookup to the owner: loaded metadata goes to
 * showTrackInfo for the item, and some errors record the failing URL.
 */
package com.lanrimex.banghajimp3offline;

final class TrackLoadListenerImpl implements LiveStreamMetadataTask.TrackLoadListener {
    final Audio619378 owner;
    final AudioItem item;

    TrackLoadListenerImpl(final Audio619378 owner,
                          final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final StreamMetadata trackMetadata) {
        owner.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError(final String url, final int metadataResultCode) {
        // Only these two result codes store the URL in lastBadHtml; any other code leaves it
        // unchanged and nothing is shown.
        if (metadataResultCode == -3 || metadataResultCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
