package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** The playback jobs of the Audio619368 screen, through the screen as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class Audio619368Test {
	private ActivityController<Audio619368> controller;
	private Audio619368 screen;
	private AudioService service;

	@Before
	public void open() throws Exception {
		Host.start();
		service = Host.service(AudioService.class);
		controller = Robolectric.buildActivity(Audio619368.class).setup();
		screen = controller.get();
		assertTrue(Host.until(rows(7), 10000));
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	private Callable<Boolean> rows(final int count) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
				return list.getAdapter() != null && list.getAdapter().getItemCount() == count;
			}
		};
	}

	private Callable<Boolean> state(final AudioService.PlaybackState state) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return service.getState() == state;
			}
		};
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private void tapRow(int position) throws Exception {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	private void click(int id) {
		screen.findViewById(id).performClick();
	}

	@Test
	public void showsBundledRemoteAndExpandedTracks() {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
		String[] titles = {"Morning Tone", "Evening Tone", "Plain Tone", "Remote Tone", "Stub Radio",
				"List Tone One", "List Tone Two"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((AudioItem) adapter.getItem(i)).title);
		}
		assertEquals(text(R.id.track_title), screen.getString(R.string.no_track));
	}

	@Test
	public void tapPlaysPauseBlinksPlayResumesSeekAndStop() throws Exception {
		tapRow(1);
		assertTrue(Host.until(state(AudioService.PlaybackState.Playing), 5000));
		assertEquals("Evening Tone", text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals(Host.TRACK_MS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

		click(R.id.pause);
		assertTrue(Host.until(state(AudioService.PlaybackState.Paused), 5000));
		final View time = screen.findViewById(R.id.time_current);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return time.getVisibility() == View.INVISIBLE;
			}
		}, 3000));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		click(R.id.play);
		assertTrue(Host.until(state(AudioService.PlaybackState.Playing), 5000));
		assertEquals(View.VISIBLE, time.getVisibility());
		assertEquals(1, service.getPlaylist().getCurrentIndex());

		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Host.settle(50);
		assertTrue(service.getCurrentPosition() >= 30000);
		assertEquals("0:30", text(R.id.time_current));

		shadowOf(screen).clickMenuItem(R.id.stop);
		assertTrue(Host.until(state(AudioService.PlaybackState.Stopped), 5000));
		assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void nextAndPreviousMoveToTheNeighbourPlayingOrNot() throws Exception {
		Playlist playlist = service.getPlaylist();
		click(R.id.next);
		click(R.id.next);
		Host.settle(50);
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isStopped());

		tapRow(2);
		assertTrue(Host.until(state(AudioService.PlaybackState.Playing), 5000));
		click(R.id.prev);
		Host.settle(200);
		assertTrue(Host.until(state(AudioService.PlaybackState.Playing), 5000));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals("Evening Tone", service.getNowPlayingText());
		click(R.id.next);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Plain Tone".equals(text(R.id.track_title));
			}
		}, 5000));
	}

	@Test
	public void shuffleAndRepeatChangeToastAndAreReadBackAfterRecreation() throws Exception {
		click(R.id.indicator_shuffle);
		assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals(screen.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

		shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);

		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(Audio619368.class).setup();
		screen = controller.get();
		assertTrue(Host.until(rows(7), 10000));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
		assertNotNull(screen.getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		assertFalse(service.isPlaying());
	}
}
