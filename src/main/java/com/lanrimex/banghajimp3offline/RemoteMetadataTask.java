/*
 * Opens the remote file in the background and lets TrackMetadata.read parse from its stream, then
 * closes the stream and disconnects. The callback runs on the main thread and receives null for a
 * non-2xx answer or for any IOException.
 */
package com.lanrimex.banghajimp3offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Reads the tags of a remote file from the start of its download. */
public class RemoteMetadataTask extends TrackInfoTask<String, TrackMetadata> {
	private final TrackInfoCallback callback;

	public RemoteMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackMetadata doInBackground(String... uris) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(uris[0]).openConnection();
			// Each limit is 15 seconds; a timeout surfaces as an IOException and so as null.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2) {
					return null;
				}
				InputStream in = connection.getInputStream();
				try {
					return TrackMetadata.read(in);
				} finally {
					in.close();
				}
			} finally {
				connection.disconnect();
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
