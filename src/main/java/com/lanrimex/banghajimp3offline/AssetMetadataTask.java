/*
 * Reads the tags of the first asset descriptor passed in and delivers the result to the callback
 * given at construction. Any IOException while opening or reading gives null, so the callback must
 * accept null. The stream is closed in finally whether or not reading succeeds.
 */
package com.lanrimex.banghajimp3offline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a bundled track. */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
		try {
			InputStream in = files[0].createInputStream();
			try {
				return TrackMetadata.read(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		callback.onTrackInfo(metadata);
	}
}
