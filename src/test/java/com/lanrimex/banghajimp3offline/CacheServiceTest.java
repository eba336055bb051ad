/*
 * Drives AudioCacheService and FileDownloader through intents and local broadcasts, with Host
 * delivering started services and running the main looper. Each test records the cache and
 * downloader actions from the start, sends commands, and then waits with Host.await or Host.until
 * for a broadcast or a state. REMOTE points at port 8089, where the tests expect a 4494-byte file
 * once Host.start has run. The cancel test starts its own slow server.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The download cache, driven by intents as a caller would: AudioCacheService and FileDownloader. */
@RunWith(RobolectricTestRunner.class)
public class CacheServiceTest {
	/**
	 * Package prefix shared by every action and extra name the services read.
	 */
	private static final String P = "com.lanrimex.banghajimp3offline.";
	private static final String REMOTE = "http://localhost:8089/files/remote_tone.mp3";
	private final Application app = RuntimeEnvironment.getApplication();
	private AudioCacheService cache;
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		Host.start();
		cache = Host.service(AudioCacheService.class);
		// Every action is recorded before any command is sent, so early broadcasts are not missed.
		broadcasts = Host.record(P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
				P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.STATUS_CHANGE", P + "AudioCache.broadcast.SAVED",
				P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.ERROR", P + "FileDownloader.broadcast.PROGRESS",
				P + "FileDownloader.broadcast.DOWNLOADING", P + "FileDownloader.broadcast.DOWNLOADED",
				P + "FileDownloader.broadcast.ERROR");
	}

	/**
	 * Builds an explicit intent for AudioCacheService carrying the action
	 * AudioCache.action.<action> and the url in extra.FROM_URI. Host delivers it on its next
	 * round.
	 */
	private void send(String action, String uri) {
		app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(P + "extra.FROM_URI", uri));
	}

	@Test
	public void downloadsIntoTheCacheOnceThenDeletes() throws Exception {
		send("DOWNLOAD", REMOTE);
		// The first PROGRESS broadcast recorded already reports all 4494 bytes.
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.DOWNLOADED", 10000));
		assertEquals(4494, Host.find(broadcasts, P + "FileDownloader.broadcast.PROGRESS")
				.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
		// The download ran in the foreground under the download notification id and left the
		// foreground when it finished.
		assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
		assertTrue(shadowOf(cache).isForegroundStopped());
		assertTrue(cache.getCacheItem(REMOTE).completed);
		File file = new File(cache.getCachePath(REMOTE));
		assertEquals(4494, file.length());
		// The first file selected takes over what was cached before it.
		cache.selectCache("audio_cache.dat");
		assertTrue(cache.getCacheItem(REMOTE).completed);

		// A second request for a completed file is answered with ALREADY_IN_CACHE and also leaves
		// the foreground stopped.
		send("DOWNLOAD", REMOTE);
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.ALREADY_IN_CACHE", 5000));
		assertTrue(shadowOf(cache).isForegroundStopped());

		send("DELETE", REMOTE);
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.DELETED", 5000));
		// DELETE removes the file from disk and clears the item's completed flag.
		assertFalse(file.exists());
		assertFalse(cache.getCacheItem(REMOTE).completed);
	}

	@Test
	public void aCancelledDownloadLeavesNoFile() throws Exception {
		// The handler declares 3 << 20 bytes and sends them as 48 chunks of 64 KB (48 × 65536 =
		// 3145728) with 40 ms pauses. That takes about two seconds, which leaves time to cancel
		// mid-download.
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 4);
		slow.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) {
				try {
					exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
					exchange.sendResponseHeaders(200, 3 << 20);
					OutputStream out = exchange.getResponseBody();
					for (int i = 0; i < 48; i++) {
						out.write(new byte[65536]);
						Thread.sleep(40);
					}
				} catch (Exception clientLeft) {
					// The download was cancelled.
				} finally {
					// The exchange closes in every case, including when the client drops the
					// connection after a cancel.
					exchange.close();
				}
			}
		});
		slow.start();
		try {
			String url = "http://localhost:" + slow.getAddress().getPort() + "/big.mp3";
			String queued = "http://localhost:" + slow.getAddress().getPort() + "/queued.mp3";
			// Both urls hit the same slow handler, and the second is sent after the first.
			send("DOWNLOAD", url);
			send("DOWNLOAD", queued);
			// Cancelling waits until the first download has announced that it started.
			assertNotNull(Host.await(broadcasts, P + "FileDownloader.broadcast.DOWNLOADING", 5000));
			// The queued download is cancelled before it starts, then the running one.
			cache.cancelDownload(queued);
			cache.cancelDownload(url);
			// Both items must reach CANCELLED within 10 s. The return value is ignored, so the
			// asserts below report a timeout.
			Host.until(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return cache.getCacheItem(queued).state == CacheItem.CacheState.CANCELLED
							&& cache.getCacheItem(url).state == CacheItem.CacheState.CANCELLED;
				}
			}, 10000);
			assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(url).state);
			assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(queued).state);
			assertFalse(new File(cache.getCachePath(url)).exists());
			// The cache directory is empty, so neither cancelled url left a partial file.
			assertEquals(0, new File(cache.getCacheDirectory()).list().length);
			// No download completed, so the cache never broadcast DOWNLOADED.
			assertNull(Host.find(broadcasts, P + "AudioCache.broadcast.DOWNLOADED"));
		} finally {
			slow.stop(0);
		}
	}

	@Test
	public void theCacheIsSavedReadBackAndAScreensFileIsMergedAndDeleted() throws Exception {
		// With audio_cache.dat selected first, the download's completion is saved to that file and
		// answered with SAVED.
		cache.selectCache("audio_cache.dat");
		send("DOWNLOAD", REMOTE);
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.SAVED", 10000));

		// A screen's own cache file, from before the files were shared.
		AudioCacheMap old = new AudioCacheMap(10, null);
		// Records a progress of 1234 bytes for another url, then writes it with
		// AudioCacheMap.write into private storage under the screen's file name.
		old.setProgress("http://localhost:8089/files/list_tone_1.mp3", 1234);
		OutputStream out = app.openFileOutput("Audio619368_cache.dat", Context.MODE_PRIVATE);
		old.write(out);
		out.close();

		// The first service is destroyed and a new one is built directly rather than through Host.
		// It must therefore read REMOTE's state back from audio_cache.dat.
		cache.onDestroy();
		AudioCacheService.registerCache("audio_cache.dat", null);
		// Clearing the list makes the next await match only the new service's LOADED.
		broadcasts.clear();
		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
		fresh.selectCache("audio_cache.dat");
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.LOADED", 5000));
		assertTrue(fresh.getCacheItem(REMOTE).completed);
		assertTrue(fresh.isCached(REMOTE));

		broadcasts.clear();
		// Merging adds the old file's entry with its 1234 bytes, keeps REMOTE completed and
		// deletes the old file. settle lets work that follows LOADED finish before the checks.
		fresh.mergeAndDeleteCache("Audio619368_cache.dat");
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.LOADED", 5000));
		Host.settle(200);
		assertEquals(1234, fresh.getCacheItem("http://localhost:8089/files/list_tone_1.mp3").progress);
		assertTrue(fresh.getCacheItem(REMOTE).completed);
		assertFalse(app.getFileStreamPath("Audio619368_cache.dat").exists());
	}

	@Test
	public void noNetworkOrAMissingCacheFileIsRefused() throws Exception {
		// Loading a cache file that does not exist must answer ERROR.
		app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
				.putExtra(P + "extra.FILENAME", "none.dat"));
		assertNotNull(Host.await(broadcasts, P + "AudioCache.broadcast.ERROR", 5000));

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, queueDownload refuses at once and returns false. Nothing starts
		// downloading, and the foreground notification id stays 0.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(cache.queueDownload(REMOTE, false, false, null));
		Host.settle(300);
		assertNull(Host.find(broadcasts, P + "FileDownloader.broadcast.DOWNLOADING"));
		assertEquals(0, shadowOf(cache).getLastForegroundNotificationId());
	}

	@Test
	public void fileDownloaderFetchesIntoAFolderAndRefusesErrorsAndHtml() throws Exception {
		// FileDownloader runs on its own into a private folder, with text/html on its refusal
		// list.
		File folder = new File(app.getCacheDir(), "alone");
		assertTrue(folder.mkdirs());
		ArrayList<String> refused = new ArrayList<String>();
		refused.add("text/html");
		// The three urls are one good file, one url the server answers with 404, and one page
		// served as HTML.
		String[] urls = {REMOTE, "http://localhost:8089/files/none.mp3", "http://localhost:8089/7.html"};
		for (String url : urls) {
			app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url)
					.putExtra(P + "extra.TO_PATH", folder.getPath())
					.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES", refused));
		}
		Intent done = Host.await(broadcasts, P + "FileDownloader.broadcast.DOWNLOADED", 5000);
		// The good file is saved under its url's last path segment and holds all 4494 bytes.
		assertEquals(new File(folder, "remote_tone.mp3").getPath(), done.getStringExtra(P + "extra.TO_PATH"));
		assertEquals(4494, new File(folder, "remote_tone.mp3").length());
		final List<String> errors = new ArrayList<String>();
		// Errors are recounted from every broadcast on each round until exactly two are seen. The
		// asserts expect them in the order the urls were sent.
		assertTrue(Host.until(() -> {
			errors.clear();
			for (Intent intent : broadcasts) {
				if ((P + "FileDownloader.broadcast.ERROR").equals(intent.getAction())) {
					errors.add(intent.getStringExtra(P + "extra.ERROR_MESSAGE"));
				}
			}
			return errors.size() == 2;
		}, 10000));
		assertTrue(errors.get(0), errors.get(0).startsWith("HTTP 404"));
		assertTrue(errors.get(1), errors.get(1).startsWith("Refused MIME type text/html"));
		// Only the good file exists in the folder, so neither refused download left a file.
		assertEquals(1, folder.list().length);
	}
}
