package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The playback jobs of the Audio619368 screen, through the screen as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368Test {
	private Screen<Audio619368> screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		Host.start();
		screen = new Screen<Audio619368>(Audio619368.class);
		service = screen.service;
		assertTrue(screen.waitForRows(7));
	}

	@After
	public void close() {
		screen.close();
	}

	@Test
	public void showsBundledRemoteAndExpandedTracks() {
		PlaylistAdapter adapter = (PlaylistAdapter) screen.list().getAdapter();
		String[] titles = {"Morning Tone", "Evening Tone", "Plain Tone", "Remote Tone", "Stub Radio",
				"List Tone One", "List Tone Two"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
		}
		assertEquals(screen.activity.getString(R.string.no_track), screen.text(R.id.track_title));
	}

	@Test
	public void tapPlaysPauseBlinksPlayResumesSeekAndStop() throws Exception {
		screen.tapRow(1);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertEquals("Evening Tone", screen.text(R.id.track_title));
		assertEquals("1:00", screen.text(R.id.time_total));
		assertEquals(Host.TRACK_MS, ((SeekBar) screen.activity.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.pause).getVisibility());

		screen.click(R.id.pause);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Paused));
		final View time = screen.activity.findViewById(R.id.time_current);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return time.getVisibility() == View.INVISIBLE;
			}
		}, 3000));
		assertEquals(View.VISIBLE, screen.activity.findViewById(R.id.play).getVisibility());

		screen.click(R.id.play);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) screen.activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Host.settle(50);
		assertTrue(service.getCurrentPosition() >= 30000);
		assertEquals("0:30", screen.text(R.id.time_current));

		screen.menu(R.id.stop);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Stopped));
		assertEquals(screen.activity.getString(R.string.no_track), screen.text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveToTheNeighbourPlayingOrNot() throws Exception {
		Playlist playlist = service.getPlaylist();
		screen.click(R.id.next);
		screen.click(R.id.next);
		Host.settle(50);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());

		screen.tapRow(2);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		screen.click(R.id.prev);
		Host.settle(200);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Evening Tone", service.getNowPlayingText());
		screen.click(R.id.next);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Plain Tone".equals(screen.text(R.id.track_title));
			}
		}, 5000));
	}

	@Test
	public void shuffleAndRepeatChangeToastAndAreReadBackAfterRecreation() throws Exception {
		screen.click(R.id.indicator_shuffle);
		assertEquals(screen.activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		assertEquals(screen.activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		screen.menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		screen.menu(R.id.repeat_mode_single);

		screen.close();
		screen = new Screen<Audio619368>(Audio619368.class);
		assertTrue(screen.waitForRows(7));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertNotNull(screen.activity.getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		screen.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertFalse(service.isPlaying());
	}
}
