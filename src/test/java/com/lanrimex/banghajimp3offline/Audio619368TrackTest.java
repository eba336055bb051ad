package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/** Track info error paths on Audio619368: a track without tags, a failing status page. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368TrackTest {
	private Screen<Audio619368> screen;
	private Activity activity;

	@Before
	public void open() throws Exception {
		Host.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = new Screen<Audio619368>(Audio619368.class);
		activity = screen.activity;
		assertTrue(screen.waitForRows(7));
	}

	@After
	public void close() {
		screen.close();
	}

	private String dialogText(int id) {
		return Screen.dialogText(id);
	}

	@Test
	public void aTrackWithoutTagsShowsItsTitleAndDescriptionOnly() throws Exception {
		screen.contextMenu(R.string.audio_context_menu_track_info, 2);
		assertTrue(screen.waitForDialogText(R.id.description_text, "without tags"));
		assertEquals("Plain Tone", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void aStatusPageThatFailsIsReportedWithTheStreamUrl() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws java.io.IOException {
				byte[] body = "<html><body>no status here</body></html>".getBytes("UTF-8");
				exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/7.html") ? 200 : 404, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				exchange.close();
			}
		});
		server.start();
		try {
			final String[] error = new String[2];
			LiveStreamMetadataTask.TrackLoadListener listener = new LiveStreamMetadataTask.TrackLoadListener() {
				@Override
				public void onMetadataLoaded(StreamMetadata m) {
					error[0] = "loaded";
				}

				@Override
				public void onError(String url, int code) {
					error[0] = url;
					error[1] = String.valueOf(code);
				}
			};
			String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
			new LiveStreamMetadataTask(listener).execute(url);
			Host.until(() -> error[0] != null, 5000);
			assertEquals(url, error[0]);
			assertEquals("-3", error[1]);
			server.stop(0);
			error[0] = null;
			new LiveStreamMetadataTask(listener).execute(url);
			Host.until(() -> error[0] != null, 5000);
			assertEquals("-1", error[1]);
		} finally {
			server.stop(0);
		}
	}



}
