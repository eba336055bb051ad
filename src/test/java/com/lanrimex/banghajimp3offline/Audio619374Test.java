/*
 * Runs the shared ScreenJobs checks on Audio619374, plus two failed live-stream lookups. The first
 * targets a port where nothing listens. The second targets a local HTTP server that answers 200
 * with a page holding no status.
 */
package com.lanrimex.banghajimp3offline;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Audio619374's jobs, and its own listener for a failed live-stream lookup. */
@RunWith(RobolectricTestRunner.class)
public class Audio619374Test extends ScreenJobs<Audio619374> {
	@Override
	Class<Audio619374> type() {
		return Audio619374.class;
	}

	@Override
	String[] firstTrack() {
		return new String[] {"First Tone", "Lanrimex Studio", "2021", "Second Tone"};
	}

	@Test
	public void aLiveStreamWhoseStatusPageFailsEndsTheLookupWithAToast() throws Exception {
		// Port 1 on localhost refuses the connection, so the lookup fails quickly. It counts as
		// ended once both trackInfoTask and gettingTrackInfo are null.
		aFailedLiveLookupEndsWithAToast("http://localhost:1/stream", () -> activity.trackInfoTask == null && activity.gettingTrackInfo == null);
	}

	@Test
	public void aLiveStreamWithoutAStatusPageIsRememberedAsBad() throws Exception {
		// Port 0 lets the system pick a free port. The server is bound to loopback only, with a
		// backlog of 4.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		server.createContext("/", exchange -> {
			// The fetch succeeds with 200 and a full body, but the page carries no status.
			byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
			// This case passes only when the screen has stored this exact url in lastBadHtml.
			aFailedLiveLookupEndsWithAToast(url, () -> url.equals(activity.lastBadHtml));
		} finally {
			// The server stops in finally, so a failing assertion does not leave the port bound.
			server.stop(0);
		}
	}
}
