/*
 * Tests Playlist on its own, without a service or a screen. playlist(size) builds numbered tracks;
 * the tests then move the cursor, shuffle, and write and read the JSON file through
 * PlaylistFileTask. Reading a missing or broken file must throw. The last test builds from a
 * remote playlist entry served by the stub server, and builds again after a cancel.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.lanrimex.banghajimp3offline.stubs.RemoteServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** The rules the screens' playlists rest on: cursor, shuffle, a failed or cancelled build and the JSON file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Tracks are t0.mp3 to t(size-1).mp3, titled T0 and so on, with the titles reused as
	 * descriptions. Two calls with the same size therefore give playlists with equal tracks in
	 * equal order.
	 */
	private static Playlist playlist(int size) {
		String[] files = new String[size];
		String[] titles = new String[size];
		String[] types = new String[size];
		for (int i = 0; i < size; i++) {
			files[i] = "t" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "audio";
		}
		// The path's part before the slash becomes the folder, which the next test reads back as
		// "Folder".
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Folder/playlist_1", "List");
		return builder.addTracks(files, titles, titles, types).build();
	}

	@Test
	public void cursorStopsAtTheEndsUnlessRepeatingAll() {
		Playlist p = playlist(3);
		assertEquals("Folder", p.folder);
		// A new playlist has no current track, index -1 and a null item, and the first manual next
		// moves to index 0.
		assertEquals(-1, p.getCurrentIndex());
		assertNull(p.getCurrentItem());
		p.next(Playlist.PlaylistAdvance.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		// With repeat off, previous at index 0 and next at the last index both stay put. With
		// ALL_TRACKS they wrap, 2 to 0 and 0 back to 2.
		p.previous();
		assertEquals(0, p.getCurrentIndex());
		p.setCurrentIndex(2);
		p.next(Playlist.PlaylistAdvance.MANUAL);
		assertEquals(2, p.getCurrentIndex());
		p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		p.next(Playlist.PlaylistAdvance.MANUAL);
		assertEquals(0, p.getCurrentIndex());
		p.previous();
		assertEquals(2, p.getCurrentIndex());
		assertFalse(p.isValidIndex(3));
		assertNull(p.getItem(-1));
		assertEquals(1, p.indexOfUri("t1.mp3"));
		assertEquals(-1, p.indexOfUri("none"));
	}

	@Test
	public void shuffleKeepsTheTracksAndTheCurrentOne() {
		Playlist p = playlist(20);
		Playlist same = playlist(20);
		p.setCurrentIndex(5);
		AudioItem current = p.getCurrentItem();
		assertTrue(p.hasSameOrder(same));
		// With 20 tracks, a shuffle that leaves the order unchanged is very unlikely, so
		// hasSameOrder is expected false. The current track must still be the same item, wherever
		// it now sits.
		p.shuffle();
		assertFalse(p.hasSameOrder(same));
		assertTrue(current.isSameAs(p.getCurrentItem()));
		assertEquals(20, p.size());
		for (int i = 0; i < 20; i++) {
			assertTrue(p.indexOfUri("t" + i + ".mp3") >= 0);
		}
		// After a shuffle the playlist still counts as the same by isSamePlaylist but not by
		// isIdentical, and null is never the same playlist.
		assertTrue(p.isSamePlaylist(same));
		assertFalse(p.isSamePlaylist(null));
		assertFalse(p.isIdentical(same));
	}

	@Test
	public void jsonFileRoundTripKeepsTracksModesAndCursor() throws IOException {
		Playlist p = playlist(3);
		p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		p.setCurrentIndex(2);
		new Playlist.PlaylistFileTask(p).write(context, "list.json");

		Playlist.PlaylistFileTask task = new Playlist.PlaylistFileTask();
		task.read(context, "list.json");
		Playlist read = task.getPlaylist(context);
		assertFalse(task.hasFailed());
		assertTrue(read.isSamePlaylist(p));
		assertTrue(read.hasSameOrder(p));
		assertEquals("T2", read.getItem(2).title);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, read.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(2, read.getCurrentIndex());
		// The task's timestamp must equal the written file's last-modified time.
		assertEquals(context.getFileStreamPath("list.json").lastModified(), task.timestamp);
	}

	@Test
	public void readingAMissingOrBrokenFileFails() throws IOException {
		try {
			new Playlist.PlaylistFileTask().read(context, "none.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// The file opens but is not JSON, so read gets past the not-found case and fails while
		// parsing. That failure must also set hasFailed.
		FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE);
		out.write("{not json".getBytes("UTF-8"));
		out.close();
		Playlist.PlaylistFileTask task = new Playlist.PlaylistFileTask();
		try {
			task.read(context, "broken.json");
			fail();
		} catch (IOException expected) {
			assertTrue(task.hasFailed());
		}
	}

	@Test
	public void aRemotePlaylistThatCannotBeReadOrACancelBuildsNoTracks() throws IOException {
		// The stub server listens on localhost:8089, and the none.m3u entry cannot be read from
		// it, so build must return null rather than a playlist.
		RemoteServer.start();
		Playlist.PlaylistBuilder missing = new Playlist.PlaylistBuilder("Folder/p", "P").addTracks(
				new String[] {"http://localhost:8089/none.m3u"}, new String[] {"L"}, new String[] {""},
				new String[] {"playlist"});
		assertNull(missing.build());

		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("Folder/p", "P");
		// Cancelling before addTracks leaves the builder with no tracks, yet build still returns
		// an empty playlist, not null as for the failed remote read.
		cancelled.cancel();
		cancelled.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"audio"});
		assertEquals(0, cancelled.build().size());
	}
}
