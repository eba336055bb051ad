/*
 * Fetches the status page beside a stream url in the background and splits its body into seven
 * comma-separated fields. It delivers a StreamMetadata, or else the stream url with an error code.
 * doInBackground keeps the url and the code in fields so that onPostExecute, on the main thread,
 * can report a failure. The HTTP check, parse and the IOException handler are the only places that
 * set the code.
 */
package com.lanrimex.banghajimp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, "/7.html" on the stream's host:
 * "&lt;body&gt;current listeners,status,peak,max,unique listeners,bitrate,song title&lt;/body&gt;".
 */
public class LiveStreamMetadataTask extends TrackInfoTask<String, StreamMetadata> {

	/** Receives the status on the main thread, or the url of the failed stream and an error code. */
	public interface TrackLoadListener {
		void onMetadataLoaded(StreamMetadata m);

		void onError(String url, int code);
	}

	/** No answer from the status page. */
	static final int ERROR_CONNECTION = -1;
	/** An answer that is not a status page. */
	static final int ERROR_FORMAT = -3;

	private final TrackLoadListener listener;
	private String url;
	/**
	 * Holds the HTTP status of a non-2xx answer, or else ERROR_CONNECTION or ERROR_FORMAT. HTTP
	 * codes are positive, so they never equal either constant.
	 */
	private int errorCode;

	public LiveStreamMetadataTask(TrackLoadListener listener) {
		this.listener = listener;
	}

	@Override
	protected StreamMetadata doInBackground(String... uris) {
		url = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2) {
					errorCode = connection.getResponseCode();
					return null;
				}
				return parse(read(connection.getInputStream()));
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
	}

	private StreamMetadata parse(String page) {
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		// The 6 skips the "<body>" tag. The limit of 7 keeps commas inside the title:
		// "<body>3,1,9,100,5,128,A, B</body>" yields the title "A, B".
		String[] fields = (start >= 0 && end > start) ? page.substring(start + 6, end).split(",", 7) : new String[0];
		if (fields.length < 7) {
			errorCode = ERROR_FORMAT;
			return null;
		}
		try {
			StreamMetadata m = new StreamMetadata();
			m.currentListeners = Integer.parseInt(fields[0].trim());
			m.status = Integer.parseInt(fields[1].trim());
			m.peakListeners = Integer.parseInt(fields[2].trim());
			m.maxListeners = Integer.parseInt(fields[3].trim());
			m.uniqueListeners = Integer.parseInt(fields[4].trim());
			m.bitrate = Integer.parseInt(fields[5].trim());
			m.songTitle = fields[6].trim();
			return m;
		} catch (NumberFormatException e) {
			errorCode = ERROR_FORMAT;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	@Override
	protected void onPostExecute(StreamMetadata metadata) {
		if (metadata != null) {
			listener.onMetadataLoaded(metadata);
		} else {
			listener.onError(url, errorCode);
		}
	}
}
