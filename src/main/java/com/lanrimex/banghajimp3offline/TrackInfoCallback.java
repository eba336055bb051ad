/*
 * Single-method callback through which a track-info lookup hands back the parsed TrackMetadata.
 */
package com.lanrimex.banghajimp3offline;

/** Receives a file's tags on the main thread; null when it has none or they could not be read. */
public interface TrackInfoCallback {
	void onTrackInfo(TrackMetadata m);
}
