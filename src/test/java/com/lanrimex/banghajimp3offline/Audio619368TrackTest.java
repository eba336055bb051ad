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

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;

/** Audio619368's track info, ringtone, share and go-to-current jobs. */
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
	public void trackInfoShowsTheTagsOfABundledAndARemoteFile() throws Exception {
		screen.contextMenu(R.string.audio_context_menu_track_info, 0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(screen.waitForDialogText(R.id.artist_text, "Lanrimex Studio"));
		assertEquals("Morning Tone", dialogText(R.id.title_text));
		assertEquals("Placeholder Tones", dialogText(R.id.album_text));
		assertEquals("2021", dialogText(R.id.year_text));
		assertEquals("A bundled tone in A.", dialogText(R.id.description_text));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(50);

		screen.contextMenu(R.string.audio_context_menu_track_info, 3);
		assertTrue(screen.waitForDialogText(R.id.artist_text, "Stub Server"));
		assertEquals("Remote Tone", dialogText(R.id.title_text));
		assertEquals("2023", dialogText(R.id.year_text));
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
	public void liveStreamInfoComesFromItsServersStatusPage() throws Exception {
		screen.contextMenu(R.string.audio_context_menu_track_info, 4);
		assertTrue(screen.waitForDialogText(R.id.shoutcast_text, "Bitrate: 32 kbps"));
		String status = dialogText(R.id.shoutcast_text);
		assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
		assertTrue(status, status.contains("Maximum listeners: 16"));
		assertTrue(dialogText(R.id.title_text).endsWith("radio_tone"));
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

	private void allowWriteSettings(boolean allowed) {
		AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** The default of the type is a stored copy of the whole track. */
	private void assertStored(int type, int size) throws Exception {
		InputStream in = activity.getContentResolver().openInputStream(
				RingtoneManager.getActualDefaultRingtoneUri(activity, type));
		int total = 0;
		while (in.read() != -1) {
			total++;
		}
		in.close();
		assertEquals(size, total);
	}

	@Test
	public void setAsRingtoneAsksForThePermissionsThenSetsEachType() throws Exception {
		List<Intent> replies = Host.record(SetRingtoneService.RINGTONE_SET, SetRingtoneService.ERROR);
		allowWriteSettings(false);
		screen.contextMenu(R.string.audio_context_menu_ringtone, 0);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle(50);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		assertEquals("package:com.lanrimex.banghajimp3offline", settings.getDataString());

		allowWriteSettings(true);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED});
		Intent set = Host.await(replies, SetRingtoneService.RINGTONE_SET, 5000);
		assertNotNull(set);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
		assertStored(RingtoneManager.TYPE_RINGTONE, 4514);

		screen.contextMenu(R.string.audio_context_menu_notification_sound, 3);
		screen.contextMenu(R.string.audio_context_menu_alarm_sound, 1);
		Host.settle(1500);
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
		assertStored(RingtoneManager.TYPE_NOTIFICATION, 4494);
		assertNull(Host.find(replies, SetRingtoneService.ERROR));
	}

	@Test
	public void ringtonesAreRefusedForALiveStreamWithoutStorageOrWithoutAPhone() throws Exception {
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.contextMenu(R.string.audio_context_menu_alarm_sound, 4);
		assertEquals(activity.getString(R.string.unable_to_set_live_stream, "alarm sound"),
				ShadowToast.getTextOfLatestToast());
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		screen.contextMenu(R.string.audio_context_menu_ringtone, 0);
		assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.contextMenu(R.string.audio_context_menu_notification_sound, 0);
		assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "notification sound"),
				ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareATrackShareNowPlayingAndGoToCurrent() throws Exception {
		screen.contextMenu(R.string.audio_context_menu_share, 0);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Morning Tone", share.getStringExtra(Intent.EXTRA_TEXT));

		screen.tapRow(3);
		assertTrue(screen.waitFor(AudioService.PlaybackState.Playing));
		screen.menu(R.id.share);
		assertEquals("Listening to Remote Tone http://localhost:8089/files/remote_tone.mp3",
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		screen.menu(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
