/*
 * Streams an HTTP response body into "<target>.part" and renames that file onto the target only
 * after a full read. Status and MIME type are checked before any byte is written. The callback
 * sets the buffer size, hears the announced length and each flushed byte count, and may stop the
 * transfer. The outer finally always disconnects, and it deletes the part file unless the rename
 * succeeded.
 */
package com.lanrimex.banghajimp3offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file over HTTP: into a temporary file beside the target, renamed onto it
 * when complete, so that no partial file is ever left at the target.
 */
public final class Downloader {

	/** Told of the download's size and progress; onProgress returning true cancels it. */
	public interface DownloadCallback {
		int getBufferSize();

		void setTotalBytes(long value);

		boolean onProgress(long downloadedBytes);
	}

	private Downloader() {
	}

	/**
	 * Throws IOException for a failure: a non-2xx answer, a refused MIME type, a broken
	 * connection. A cancel returns normally, with nothing at the target.
	 */
	public static void download(String url, File target, String acceptHeader,
			Collection<String> unacceptableMimeTypes, DownloadCallback cb) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (acceptHeader != null) {
			connection.setRequestProperty("Accept", acceptHeader);
		}
		File temp = new File(target.getPath() + ".part");
		boolean done = false;
		try {
			int code = connection.getResponseCode();
			if (code / 100 != 2) {
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + " for " + url);
			}
			String type = connection.getContentType();
			// Keeps only the lowercased media type, so "Audio/MPEG; charset=x" becomes
			// "audio/mpeg", and that is what the refused set is matched against.
			String baseType = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(baseType)) {
				throw new IOException("Refused MIME type " + baseType + " for " + url);
			}
			cb.setTotalBytes(connection.getContentLength());
			byte[] buffer = new byte[cb.getBufferSize()];
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				long total = 0;
				int filled = 0;
				int n;
				// Each read fills the buffer further, and it is written and reported only when
				// full. With 8192 bytes and a 20000-byte body, progress comes at 8192 and 16384,
				// then at 20000 after the loop.
				while ((n = in.read(buffer, filled, buffer.length - filled)) != -1) {
					filled += n;
					total += n;
					if (filled == buffer.length) {
						out.write(buffer, 0, filled);
						filled = 0;
						if (cb.onProgress(total)) {
							// Returning here leaves done false, so the outer finally deletes the
							// part file.
							return;
						}
					}
				}
				out.write(buffer, 0, filled);
				if (cb.onProgress(total)) {
					return;
				}
			} finally {
				out.close();
				in.close();
			}
			if (!temp.renameTo(target)) {
				throw new IOException("Cannot write " + target);
			}
			done = true;
		} finally {
			connection.disconnect();
			if (!done) {
				temp.delete();
			}
		}
	}
}
