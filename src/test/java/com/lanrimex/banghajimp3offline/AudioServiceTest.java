package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.ArrayList;
import java.util.List;

/** AudioService's state changes and the broadcasts the screens listen for. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private AudioService service;
	private List<Intent> broadcasts;

	@Before
	public void start() throws Exception {
		Host.start();
		service = Host.service(AudioService.class);
		broadcasts = Host.record(AudioService.STATE_CHANGED, AudioService.NOW_PLAYING_TEXT_CHANGED,
				AudioService.POSITION_CHANGED, AudioService.ERROR);
		service.setPlaylist(new Playlist.PlaylistBuilder("Audio619368/p", "P").addTracks(
				new String[] {"morning_tone.mp3", "evening_tone.mp3", "missing.mp3",
						"http://localhost:8089/stream"},
				new String[] {"Morning", "Evening", "Missing", "Radio"}, new String[] {"", "", "", ""},
				new String[] {"audio", "audio", "audio", "live"}).build());
	}

	private void send(String action, int index) throws Exception {
		service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
		Host.settle(100);
	}

	private List<String> states() {
		List<String> states = new ArrayList<String>();
		for (Intent intent : broadcasts) {
			if (AudioService.STATE_CHANGED.equals(intent.getAction())) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}
		return states;
	}

	@Test
	public void playPauseResumeSeekAndStopAreBroadcast() throws Exception {
		send(AudioService.ACTION_PLAY, 1);
		assertTrue(service.isPlaying());
		assertTrue(service.isPrepared());
		assertFalse(service.isStreaming());
		assertEquals("Evening", service.getNowPlayingText());
		assertEquals(Host.TRACK_MS, service.getDuration());
		send(AudioService.ACTION_PAUSE, -1);
		assertTrue(service.isPaused());
		send(AudioService.ACTION_PLAY, -1);
		assertTrue(service.isPlaying());
		service.seekTo(5000);
		Host.settle(50);
		assertEquals(5000, Host.find(broadcasts, AudioService.POSITION_CHANGED)
				.getIntExtra(AudioService.EXTRA_SEEK_POSITION, 0));
		send(AudioService.ACTION_STOP, -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		assertEquals(-1, service.getCurrentPosition());
		assertEquals("[Preparing, Playing, Paused, Playing, Stopped]", states().toString());
		assertEquals("Evening", Host.find(broadcasts, AudioService.NOW_PLAYING_TEXT_CHANGED)
				.getStringExtra(AudioService.EXTRA_NOW_PLAYING_TEXT));
	}

	@Test
	public void theEndOfATrackFollowsTheRepeatMode() throws Exception {
		// A playlist handed over keeps its own repeat mode.
		Playlist playlist = service.getPlaylist();
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		send(AudioService.ACTION_PLAY, 0);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
		Host.settle(100);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isPlaying());

		service.setRepeatMode(Playlist.RepeatMode.OFF);
		Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MS + 100));
		Host.settle(100);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Evening", service.getNowPlayingText());
	}

	@Test
	public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
		send(AudioService.ACTION_PLAY, 2);
		assertTrue(service.isStopped());
		Intent error = Host.find(broadcasts, AudioService.ERROR);
		assertNotNull(error);
		assertTrue(error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE).contains("Missing"));
	}

	@Test
	public void nextWhileStoppedOnlyMovesAndALiveStreamStreams() throws Exception {
		send(AudioService.ACTION_NEXT, -1);
		send(AudioService.ACTION_NEXT, -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertTrue(service.isStopped());
		send(AudioService.ACTION_PLAY, 3);
		assertTrue(service.isPlaying());
		assertTrue(service.isStreaming());
		assertEquals("Radio", service.getNowPlayingText());
		send(AudioService.ACTION_PREVIOUS, -1);
		assertTrue(service.isStopped());
		assertEquals(2, service.getPlaylist().getCurrentIndex());
	}
}
