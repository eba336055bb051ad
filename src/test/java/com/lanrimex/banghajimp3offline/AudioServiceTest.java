/*
 * Drives AudioService directly over a three-track playlist of bundled files, the third of which
 * cannot be opened. One test plays track 0 and advances the main looper past Host.TRACK_MS to
 * reach the end of a track, first under ONE_TRACK and then under OFF. The other plays the third
 * track and expects a stop and an ERROR broadcast that names it.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.List;

/** AudioService at the end of a track, and with a track it cannot open. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AudioService service;
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		Host.start();
		service = Host.service(AudioService.class);
		// ERROR broadcasts are recorded before any playback, so none can be missed.
		broadcasts = Host.record(AudioService.ERROR);
		// The four arrays run in parallel, one entry per track, and the third entry is
		// missing.mp3.
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio619368/p", "P").addTracks(
				new String[] {"morning_tone.mp3", "evening_tone.mp3", "missing.mp3"},
				new String[] {"Morning", "Evening", "Missing"}, new String[] {"", "", ""},
				new String[] {"audio", "audio", "audio"}).build());
	}

	private void send(String action, int index) throws Exception {
		// Calls onStartCommand directly with start id 1, then lets the services and the main
		// looper run for 100 ms so playback can begin.
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		Host.settle(100);
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
		// A playlist handed over keeps its own repeat mode.
		Playlist playlist = service.getPlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		// Host makes every track last TRACK_MS, so idling 100 ms past that reaches the end of
		// track 0.
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
		Host.settle(100);
		// Under ONE_TRACK the end of the track keeps index 0 and playback goes on.
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		// With repeat off, the end of track 0 advances to index 1, whose title is Evening.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
		Host.settle(100);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Evening", service.getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
		send(AudioService.ACTION_PLAY, 2);
		// Index 2 names missing.mp3, which cannot be opened, so the service is left stopped.
		assertTrue(service.isStopped());
		Intent error = Host.find(broadcasts, AudioService.ERROR);
		assertNotNull(error);
		// The error message must carry the track's title, Missing.
		assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Missing"));
	}
}
