/*
 * Tests a playlist manager service by starting it with Intents and reading the broadcasts it sends
 * back. The cases are a load of a missing or too old file, and an expansion that a cancel sent
 * just before it stops. The before method records the manager's four broadcast actions, so a
 * broadcast stays in the list until the test clears it. The second test repeats the cancel for
 * every screen's manager, building each action and class name from the screen prefix. It then
 * reads the status that each manager keeps in shared preferences named after it.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

/** Audio619368_PlaylistManager's rules: stale or missing files, and a cancelled expansion. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The package prefix, joined with a screen name to build action strings and class names, e.g.
	 * P + "Audio619371" + "_PlaylistManager".
	 */
	private static final String P = "com.lanrimex.banghajimp3offline.";
	private static final String FILE = "Audio619368_playlist.json";
	private final Application app = RuntimeEnvironment.getApplication();
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		Host.start();
		broadcasts = Host.record(Audio619368_PlaylistManager.PLAYLIST_LOADED_ACTION,
				Audio619368_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION,
				Audio619368_PlaylistManager.PLAYLIST_EXPANDED_ACTION, Audio619368_PlaylistManager.ERROR_ACTION);
	}

	/**
	 * maxAge is in milliseconds and sets how old the file may be for a load to succeed.
	 */
	private void load(long maxAge) {
		app.startService(new Intent(Audio619368_PlaylistManager.ACTION_LOAD_PLAYLIST, null, app,
				Audio619368_PlaylistManager.class).putExtra(Audio619368_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio619368_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge));
	}

	/**
	 * The base playlist is handed to the manager through setCurrentPlaylist before the start,
	 * because the Intent carries only resource ids, the file name and the flag to save the
	 * expanded result.
	 */
	private void expand(Playlist base, int filesRes, int typesRes) {
		Audio619368_PlaylistManager.setCurrentPlaylist(base);
		app.startService(new Intent(P + "Audio619368.PlaylistManager.action.EXPAND", null, app,
				Audio619368_PlaylistManager.class)
				.putExtra(Audio619368_PlaylistManager.EXTRA_FILES_RES_ID, filesRes)
				.putExtra(Audio619368_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio619368_track_titles)
				.putExtra(Audio619368_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio619368_track_descriptions)
				.putExtra(Audio619368_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, typesRes)
				.putExtra(Audio619368_PlaylistManager.EXTRA_FILENAME, FILE)
				.putExtra(Audio619368_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
	}

	private static Playlist base() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
		builder.path = "Audio619368/playlist_1066690_893159_619368";
		return builder.build();
	}

	@Test
	public void aStaleOrMissingFileIsNotLoaded() throws Exception {
		load(1000);
		Intent missing = Host.await(broadcasts, Audio619368_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION, 5000);
		assertEquals("NOT_FOUND", missing.getStringExtra(Audio619368_PlaylistManager.EXTRA_STATUS));

		new Playlist.PlaylistFileTask(base()).write(app, FILE);
		File file = app.getFileStreamPath(FILE);
		// Two days back is 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, twice the 86,400,000 ms limit
		// passed next, so the load must report STALE. The assertion guards that the timestamp was
		// really changed.
		assertTrue(file.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
		// Cleared so the earlier NOT_FOUND broadcast, which has the same action, cannot satisfy
		// the next await.
		broadcasts.clear();
		load(24 * 60 * 60 * 1000L);
		Intent stale = Host.await(broadcasts, Audio619368_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION, 5000);
		assertEquals("STALE", stale.getStringExtra(Audio619368_PlaylistManager.EXTRA_STATUS));
		assertNull(Host.find(broadcasts, Audio619368_PlaylistManager.PLAYLIST_LOADED_ACTION));
	}

	@Test
	public void aCancelStopsTheExpansionAndTheStatusIsReadBack() throws Exception {
		// The cancel goes out before the expansion starts, yet it must still stop it: the expected
		// result is an ERROR with CANCELLED_EXPANDING, no EXPANDED broadcast and no file written.
		app.startService(new Intent(Audio619368_PlaylistManager.CANCEL_ACTION, null, app,
				Audio619368_PlaylistManager.class));
		expand(base(), R.array.Audio619368_track_files, R.array.Audio619368_track_types);
		Intent error = Host.await(broadcasts, Audio619368_PlaylistManager.ERROR_ACTION, 10000);
		assertEquals("CANCELLED_EXPANDING", error.getStringExtra(Audio619368_PlaylistManager.EXTRA_STATUS));
		assertNull(Host.find(broadcasts, Audio619368_PlaylistManager.PLAYLIST_EXPANDED_ACTION));
		assertFalse(app.getFileStreamPath(FILE).exists());

		// Every manager reports a cancelled expansion once, and its status stays CANCELLED_EXPANDING.
		Audio619371_PlaylistManager.setCurrentPlaylist(base());
		Audio619374_PlaylistManager.setCurrentPlaylist(base());
		Audio619378_PlaylistManager.setCurrentPlaylist(base());
		// Audio619379's manager takes its base playlist through setSharedPlaylist, not
		// setCurrentPlaylist.
		Audio619379_PlaylistManager.setSharedPlaylist(base());
		for (String screen : new String[] {"Audio619368", "Audio619371", "Audio619374", "Audio619378", "Audio619379"}) {
			String manager = P + screen + ".PlaylistManager";
			// A fresh recording for each screen, so errors holds only this manager's ERROR
			// broadcasts.
			List<Intent> errors = Host.record(manager + ".broadcast.ERROR");
			Class<?> type = Class.forName(P + screen + "_PlaylistManager");
			app.startService(new Intent(manager + ".action.CANCEL", null, app, type));
			app.startService(new Intent(manager + ".action.EXPAND", null, app, type));
			Host.await(errors, manager + ".broadcast.ERROR", 10000);
			// Waits after the first ERROR so that a second one, if any, has arrived before the
			// count is checked to be exactly one.
			Host.settle(300);
			assertEquals(screen, 1, errors.size());
			// The preferences file is named with the manager prefix, for example P +
			// "Audio619368.PlaylistManager", and the status is stored under the key "STATUS".
			assertEquals(screen, "CANCELLED_EXPANDING", app.getSharedPreferences(manager, 0).getString("STATUS", null));
		}

		// Expanding counts as loading and as saving; the status is kept by name in the preferences.
		app.getSharedPreferences(P + "Audio619368.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
		assertTrue(Audio619368_PlaylistManager.isLoading(app));
		assertTrue(Audio619368_PlaylistManager.isSaving(app));
		assertTrue(Audio619368_PlaylistManager.isExpanding(app));
		app.getSharedPreferences(P + "Audio619368.PlaylistManager", 0).edit().putString("STATUS", "SAVING").commit();
		assertFalse(Audio619368_PlaylistManager.isLoading(app));
		assertTrue(Audio619368_PlaylistManager.isSaving(app));
	}
}
