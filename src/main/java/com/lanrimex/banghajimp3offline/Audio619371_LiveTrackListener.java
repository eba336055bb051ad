/*
 * Ties one live stream request to its Audio619371. Each result goes to showTrackInfo together with
 * the item captured at creation, so a late result still names the track it was asked for. Errors
 * never open a dialog here.
 */
package com.lanrimex.banghajimp3offline;

/**
 * Listener for one item's live stream metadata; the metadata is passed to the owner along with the
 * item it was requested for.
 */
final class Audio619371_LiveTrackListener implements LiveStreamMetadataTask.TrackLoadListener {
    final Audio619371 owner;
    final AudioItem item;

    Audio619371_LiveTrackListener(Audio619371 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the error message, in lastHtml; any other error is dropped.
        if (code == -3 || code == -1) {
            owner.lastHtml = message;
        }
    }
}
