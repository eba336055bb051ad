/*
 * Each request runs on the IntentService worker thread. onHandleIntent reads the item, asset
 * folder and ringtone type from the intent. store() creates the media store entry and an output
 * stream for it, and copy() fills that stream from an asset or over HTTP. Only after that is the
 * returned Uri made the system default. The result goes out as a local broadcast, so callers must
 * listen through LocalBroadcastManager.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it to shared storage,
 * registers it in the media store and sets it as the default of that type. Answers RINGTONE_SET
 * or ERROR.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Every extra and reply action starts with this prefix, which keeps its keys apart from those
	 * of other components.
	 */
	private static final String PREFIX = "com.lanrimex.banghajimp3offline.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone, which also makes store() pick
		// DIRECTORY_RINGTONES.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent reply;
		try {
			Uri uri = store(item, folder, type);
			// The default is set only after store() has copied every byte, so a failed copy never
			// leaves the default pointing at a half-written file.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			reply = new Intent(RINGTONE_SET);
		} catch (IOException | RuntimeException e) {
			reply = new Intent(ERROR);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	/**
	 * Copies the bundled or remote track into the shared folder of its type and registers it in
	 * the media store: through the store itself from Android 10, as a file before.
	 */
	private Uri store(AudioItem item, String folder, int type) throws IOException {
		// Alarm and notification have their own public folders. Every other type value,
		// TYPE_RINGTONE included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: Environment.DIRECTORY_RINGTONES;
		// The file name is the text after the last slash, so a/b/tone.mp3 gives tone.mp3. A uri
		// with no slash gives itself, because lastIndexOf returns -1 and the substring starts at
		// 0.
		String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		// For the three known types exactly one flag is true. Any other type value leaves all
		// three false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		OutputStream out;
		Uri uri;
		// From Android 10 the file is written through the content Uri that insert returns, placed
		// by RELATIVE_PATH. Before that, the file is created directly in the public folder and its
		// path is stored in DATA.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A refused insert leaves out null, and the check below turns that into an
			// IOException.
			out = uri != null ? getContentResolver().openOutputStream(uri) : null;
		} else {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Cannot create " + dir);
			}
			File file = new File(dir, name);
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			// The FileOutputStream creates the file before the insert, so the file exists on disk
			// when its row is added.
			out = new FileOutputStream(file);
			uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		}
		// Either failure stops before copying, so onHandleIntent replies ERROR and sets no
		// default.
		if (uri == null || out == null) {
			throw new IOException("The media store refused " + name);
		}
		copy(item, folder, out);
		return uri;
	}

	/** Writes the bundled or remote track to out, and closes it. */
	private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
		InputStream in = null;
		HttpURLConnection connection = null;
		try {
			// Remote items are fetched over HTTP. Other items are opened from the app's assets,
			// under folder when folder is non-empty: folder sounds with uri tone.mp3 opens
			// sounds/tone.mp3.
			if (item.isRemote()) {
				connection = (HttpURLConnection) new URL(item.uri).openConnection();
				// Integer division keeps only the status class. 200 and 206 give 2 and pass; 404
				// gives 4 and throws before any byte is written.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
				}
				in = connection.getInputStream();
			} else {
				in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
			}
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 only at end of stream, and it can fill less than the buffer, so only
			// n bytes are written each round.
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			// out is closed first and in every case, including when opening the input failed, so
			// the stream that store() opened is not left open.
			out.close();
			if (in != null) {
				in.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
