package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.Callable;

/** Audio619368's expandable playlist through its manager, Refresh, and its remote tracks. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368ListTest {
	private static final String PM = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.";
	private Screen<Audio619368> screen;
	private List<Intent> broadcasts;

	@Before
	public void open() throws Exception {
		Host.start();
		broadcasts = Host.record(PM + "PLAYLIST_LOADED", PM + "PLAYLIST_NOT_LOADED", PM + "PLAYLIST_EXPANDED",
				PM + "PLAYLIST_SAVED");
		screen = new Screen<Audio619368>(Audio619368.class);
	}

	@After
	public void close() {
		screen.close();
	}

	private Callable<Boolean> refreshSpinning(final boolean spinning) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				MenuItem refresh = shadowOf(screen.activity).getOptionsMenu().findItem(R.id.refresh);
				return refresh != null && refresh.isActionViewExpanded() == spinning;
			}
		};
	}

	@Test
	public void expandsWithTheSpinnerSavesThenLoadsTheSavedFileAndRefreshes() throws Exception {
		assertTrue(Host.until(refreshSpinning(true), 10000));
		assertTrue(screen.waitForRows(7));
		assertTrue(Host.until(refreshSpinning(false), 5000));
		assertNotNull(Host.await(broadcasts, PM + "PLAYLIST_SAVED", 5000));
		assertTrue(screen.activity.getFileStreamPath("Audio619368_playlist.json").exists());

		screen.close();
		broadcasts.clear();
		screen = new Screen<Audio619368>(Audio619368.class);
		assertNotNull(Host.await(broadcasts, PM + "PLAYLIST_LOADED", 5000));
		assertTrue(screen.waitForRows(7));
		assertNull(Host.find(broadcasts, PM + "PLAYLIST_EXPANDED"));

		screen.menu(R.id.refresh);
		assertNotNull(Host.await(broadcasts, PM + "PLAYLIST_EXPANDED", 10000));
		assertTrue(Host.until(refreshSpinning(false), 5000));
	}

	@Test
	public void theRemoteFileAndTheLiveStreamPlay() throws Exception {
		assertTrue(screen.waitForRows(7));
		screen.tapRow(3);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertTrue(screen.service.isStreaming());
		assertEquals("Remote Tone", screen.text(R.id.track_title));
		screen.tapRow(4);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Stub Radio".equals(screen.text(R.id.track_title)) && screen.service.isPlaying();
			}
		}, 5000));
		assertTrue(screen.service.getCurrentItem().type.isLiveStream());
	}
}
