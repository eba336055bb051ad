/*
 * Moves itself to the foreground on every start command, before the request is queued, using the
 * notification built here, and leaves the foreground when destroyed. It writes only maps that are
 * already registered; a file name with no registered map is answered with ERROR and nothing is
 * written. The reply carries the file name back.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under a file's name to that private file, in
 * the foreground, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST = "com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The notification that the cache's helper services show while they work. */
	static Notification notification(Context context) {
		// Uses channel id "audio_cache" with the system download icon; AudioCacheUpdater shows the
		// same notification under the same id.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
		AudioCacheMap map = AudioCacheService.getCache(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				// MODE_PRIVATE replaces the file's earlier content.
				OutputStream out = openFileOutput(filename, MODE_PRIVATE);
				try {
					map.write(out);
				} finally {
					out.close();
				}
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(AudioCacheLoader.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
