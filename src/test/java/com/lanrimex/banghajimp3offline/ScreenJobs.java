/*
 * Shared test body for every player screen. A subclass names the activity type and the first
 * track's details, and may override the bundled count and whether track info shows tags. Each test
 * opens a fresh Screen in open and closes it in close. Rows are indexed from the bundled count:
 * remote() is the first row after the bundled tracks, live() the next, and two more come from the
 * remote playlist, so a ready list has bundled() + 4 rows. Tests tap and pick menus, then wait on
 * broadcasts, service state, dialogs or toasts, and some reopen the screen to check what it kept.
 */
package com.lanrimex.banghajimp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The jobs of a player screen, run through that screen's own code as the app joins it. Its
 * playlist: bundled tracks, then the remote file, the live stream and the two tracks of the
 * remote playlist.
 */
public abstract class ScreenJobs<T extends Activity> {
	private static final String P = "com.lanrimex.banghajimp3offline.";
	Screen<T> screen;
	T activity;

	/**
	 * The screen class. Its simple name also builds the manager's broadcast names and the asset
	 * folder of its tracks.
	 */
	abstract Class<T> type();

	/** The first bundled track's title, artist and year, then the second track's title. */
	abstract String[] firstTrack();

	/** The number of bundled tracks. */
	int bundled() {
		// The default is two bundled tracks, and every row index moves with it: with 3 bundled
		// tracks, remote() is 3, live() is 4, and the list has 7 rows.
		return 2;
	}

	/** Whether track info shows a file's tags, or its title and description only. */
	boolean showsFileTags() {
		return true;
	}

	int remote() {
		return bundled();
	}

	int live() {
		return bundled() + 1;
	}

	@Before
	public void open() throws Exception {
		Host.start();
		// Storage is reported mounted at the start of every test. The refusal test switches it to
		// removed to get the no-storage toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = new Screen<T>(type());
		activity = screen.activity;
	}

	@After
	public void close() {
		screen.close();
	}

	private String manager(String broadcast) {
		// For a type named Audio619371 and "PLAYLIST_SAVED", this gives
		// com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_SAVED.
		return P + type().getSimpleName() + ".PlaylistManager.broadcast." + broadcast;
	}

	private Callable<Boolean> refreshSpinning(final boolean spinning) {
		return new Callable<Boolean>() {
			@Override
			public Boolean call() {
				MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
				// The refresh item's expanded action view is read as the spinner. A missing item
				// matches neither state, so the wait keeps polling.
				return refresh != null && refresh.isActionViewExpanded() == spinning;
			}
		};
	}

	@Test
	public void theListIsExpandedWithTheSpinnerSavedThenLoadedAndRefreshed() throws Exception {
		List<Intent> broadcasts = Host.record(manager("PLAYLIST_LOADED"), manager("PLAYLIST_EXPANDED"),
				manager("PLAYLIST_SAVED"));
		// The first open expands the playlist: the spinner shows, the rows fill in, the spinner
		// stops, and the result is saved.
		assertTrue(Host.until(refreshSpinning(true), 10000));
		assertTrue(screen.waitForRows(bundled() + 4));
		assertTrue(Host.until(refreshSpinning(false), 5000));
		assertNotNull(Host.await(broadcasts, manager("PLAYLIST_SAVED"), 5000));
		PlaylistAdapter adapter = (PlaylistAdapter) screen.list().getAdapter();
		assertEquals(firstTrack()[0], ((AudioItem) adapter.getItem(0)).title);
		assertEquals("List Tone Two", ((AudioItem) adapter.getItem(bundled() + 3)).title);

		screen.close();
		broadcasts.clear();
		// The reopened screen finds the saved file, so it sends PLAYLIST_LOADED and no
		// PLAYLIST_EXPANDED.
		screen = new Screen<T>(type());
		activity = screen.activity;
		assertNotNull(Host.await(broadcasts, manager("PLAYLIST_LOADED"), 5000));
		assertTrue(screen.waitForRows(bundled() + 4));
		assertNull(Host.find(broadcasts, manager("PLAYLIST_EXPANDED")));

		// Refresh forces another expansion even though a saved playlist was just loaded.
		screen.menu(R.id.refresh);
		assertNotNull(Host.await(broadcasts, manager("PLAYLIST_EXPANDED"), 10000));
		assertTrue(Host.until(refreshSpinning(false), 5000));
	}

	@Test
	public void tracksPlayPauseSkipSeekAndStop() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		// With nothing playing, next only moves the cursor from -1 to 0 and leaves the service
		// stopped.
		screen.click(R.id.next);
		Host.settle(50);
		assertEquals(0, screen.service.getPlaylist().getCurrentIndex());
		assertTrue(screen.service.isStopped());

		// Row 1 is the second bundled track, so its title is firstTrack()[3] and its length reads
		// 1:00.
		screen.tapRow(1);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertEquals(firstTrack()[3], screen.text(R.id.track_title));
		assertEquals("1:00", screen.text(R.id.time_total));
		screen.click(R.id.pause);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Paused));
		// While playback is paused, the test waits up to three seconds for the elapsed-time label
		// to be hidden.
		final View time = activity.findViewById(R.id.time_current);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return time.getVisibility() == View.INVISIBLE;
			}
		}, 3000));
		screen.click(R.id.play);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		// Prev from the second track goes back to the first, and playback must continue.
		screen.click(R.id.prev);
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return firstTrack()[0].equals(screen.text(R.id.track_title)) && screen.service.isPlaying();
			}
		}, 5000));

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called as if the user dragged to 30000 ms. The service position must
		// reach at least that, and the label shows it as minutes and seconds, 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		Host.settle(50);
		assertTrue(screen.service.getCurrentPosition() >= 30000);
		assertEquals("0:30", screen.text(R.id.time_current));

		screen.menu(R.id.stop);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Stopped));
	}

	@Test
	public void shuffleAndRepeatChangeAndAreRemembered() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		// Each indicator tap steps its mode and shows a toast: shuffle turns on, then repeat goes
		// to the current track. The menu then sets repeat to all tracks.
		screen.click(R.id.indicator_shuffle);
		assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.click(R.id.indicator_repeat);
		assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		screen.menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getRepeatMode());

		screen.close();
		// The reopened screen's playlist must come back with repeat all and shuffle on.
		screen = new Screen<T>(type());
		activity = screen.activity;
		assertTrue(screen.waitForRows(bundled() + 4));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.service.getPlaylist().repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.service.getPlaylist().shuffleMode);
		screen.menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, screen.service.getPlaylist().shuffleMode);
	}

	@Test
	public void theRemoteFileAndTheLiveStreamPlay() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		// The remote file plays as a stream titled "Remote Tone", and the live row's title comes
		// back as "Stub Radio".
		screen.tapRow(remote());
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		assertTrue(screen.service.isStreaming());
		assertEquals("Remote Tone", screen.text(R.id.track_title));
		screen.tapRow(live());
		assertTrue(Host.until(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return "Stub Radio".equals(screen.text(R.id.track_title)) && screen.service.isPlaying();
			}
		}, 5000));
	}

	@Test
	public void trackInfoOfABundledTrackTheRemoteFileAndTheLiveStream() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		screen.contextMenu(R.string.audio_context_menu_track_info, 0);
		// The lookup first shows a progress dialog; the info dialog replaces it when the lookup
		// replies.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// Screens with file tags show the tag artist and year from firstTrack(). The others show
		// the title and no artist view.
		if (showsFileTags()) {
			assertTrue(screen.waitForDialogText(R.id.artist_text, firstTrack()[1]));
			assertEquals(firstTrack()[2], Screen.dialogText(R.id.year_text));
		} else {
			assertTrue(screen.waitForDialogText(R.id.title_text, firstTrack()[0]));
			assertNull(Screen.dialogText(R.id.artist_text));
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(50);

		screen.contextMenu(R.string.audio_context_menu_track_info, remote());
		assertTrue(screen.waitForDialogText(R.id.title_text, "Remote Tone"));
		if (showsFileTags()) {
			assertEquals("Stub Server", Screen.dialogText(R.id.artist_text));
		}

		screen.contextMenu(R.string.audio_context_menu_track_info, live());
		// For the live stream the dialog shows the status page's bitrate line, and that text
		// starts with the online status string.
		assertTrue(screen.waitForDialogText(R.id.shoutcast_text, "Bitrate: 32 kbps"));
		assertTrue(Screen.dialogText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
	}

	@Test
	public void aTrackInfoLookupUnderWayWhenTheScreenIsRecreatedEnds() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		screen.contextMenu(R.string.audio_context_menu_track_info, 0);
		// Recreated before the lookup replies: the progress dialog comes back before the playlist.
		screen.controller.recreate();
		activity = screen.controller.get();
		// Android restores the managed progress dialog here, creating and preparing it again;
		// Robolectric keeps its own list of managed dialogs and restores none.
		activity.showDialog(3);
		assertTrue(Host.until(() -> shadowOf(activity).getDialogById(3) == null, 5000));
	}

	/**
	 * For the screens whose code shows a toast when a live stream's status page fails: with the
	 * live stream at {@code url}, the lookup ends with dialog 3 removed, the toast shown and
	 * {@code lookupCleared} true.
	 */
	void aFailedLiveLookupEndsWithAToast(String url, Callable<Boolean> lookupCleared) throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		// The live item's uri in the service's playlist is replaced before the lookup, so the
		// lookup uses the caller's url.
		screen.service.getPlaylist().getItem(live()).uri = url;
		screen.contextMenu(R.string.audio_context_menu_track_info, live());
		assertTrue(Host.until(() -> activity.getString(R.string.unable_to_get_track_info)
				.equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertNull(shadowOf(activity).getDialogById(3));
		assertTrue(lookupCleared.call());
	}

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void setAsRingtoneAsksForThePermissionsThenSetsEachType() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		List<Intent> replies = Host.record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
		// Write-settings is denied first, so confirming the ringtone dialog opens the system
		// write-settings screen for this package.
		allowWriteSettings(false);
		screen.contextMenu(R.string.audio_context_menu_ringtone, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(50);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.lanrimex.banghajimp3offline", settings.getDataString());

		allowWriteSettings(true);
		// The return from settings, now allowed, leads to a storage permission request. The test
		// grants it and answers with the request code the screen asked with.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		int request = shadowOf(activity).getLastRequestedPermission().requestCode;
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		assertNotNull(Host.await(replies, SetRingtoneService.RINGTONE_SET, 5000));
		// The default ringtone is a stored copy of the whole track.
		InputStream copy = activity.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		// Counts the stored copy byte by byte, and the count must equal the available() length the
		// test reads from the track's asset.
		int size = 0;
		while (copy.read() != -1) {
			size++;
		}
		copy.close();
		// Bundled tracks sit in an assets folder named after the screen class, at the playlist's
		// uri for row 0.
		InputStream track = activity.getAssets().open(type().getSimpleName() + "/" + screen.service.getPlaylist().getUri(0));
		assertEquals(track.available(), size);
		track.close();

		// With both permissions now held, the notification and alarm types are set with no dialog
		// to confirm, from the remote file and the second bundled track.
		screen.contextMenu(R.string.audio_context_menu_notification_sound, remote());
		screen.contextMenu(R.string.audio_context_menu_alarm_sound, 1);
		assertTrue(Host.until(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null
				&& RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null, 10000));
		assertNull(Host.find(replies, SetRingtoneService.ERROR));
	}

	@Test
	public void ringtonesAreRefusedForALiveStreamWithoutStorageOrWithoutAPhone() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A live stream cannot be stored as an alarm sound, so a toast naming the type is shown
		// instead.
		screen.contextMenu(R.string.audio_context_menu_alarm_sound, live());
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"),
				ShadowToast.getTextOfLatestToast());

		// The ringtone item is taken while the device still reports a phone type, because after
		// PHONE_TYPE_NONE the menu no longer offers it. Selecting the kept item must still give
		// the wifi toast.
		MenuItem ringtone = screen.contextItem(R.string.audio_context_menu_ringtone, 0);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(screen.contextItem(R.string.audio_context_menu_ringtone, 0));
		activity.onContextItemSelected(ringtone);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());

		// With storage removed, the notification sound is refused, and the message names the type.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.contextMenu(R.string.audio_context_menu_notification_sound, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackShareNowPlayingAndGoToCurrent() throws Exception {
		assertTrue(screen.waitForRows(bundled() + 4));
		screen.contextMenu(R.string.audio_context_menu_share, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + firstTrack()[0], share.getStringExtra(Intent.EXTRA_TEXT));

		// Sharing what is playing adds the remote file's url after its title.
		screen.tapRow(remote());
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		screen.menu(R.id.share);
		assertEquals("Listening to Remote Tone http://localhost:8089/files/remote_tone.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		screen.menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
