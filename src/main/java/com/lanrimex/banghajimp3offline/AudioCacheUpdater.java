/*
 * Handles each request on the IntentService worker thread while in the foreground. It uses the map
 * registered for the file name if there is one, otherwise reads the file, or starts an empty map
 * when the file does not exist. The whole map is written back over the file. The SAVED reply
 * passes the autoplay flag and intent through unchanged.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file other than the current one: marks the item
 * completed and DOWNLOADED, writes the file back, and answers SAVED (with the autoplay request) or
 * ERROR, always with the item's KEY.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String PREFIX = "com.lanrimex.banghajimp3offline.";
	private static final String BROADCAST = PREFIX + "AudioCacheUpdater.broadcast.";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = PREFIX + "extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = PREFIX + "extra.KEY";
	private static final String EXTRA_PATH = PREFIX + "extra.PATH";
	private static final String EXTRA_AUTOPLAY = PREFIX + "extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = PREFIX + "extra.AUTOPLAY_INTENT";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		String key = intent.getStringExtra(EXTRA_KEY);
		String path = intent.getStringExtra(EXTRA_PATH);
		Intent reply;
		try {
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null) {
				map = load(filename);
			}
			// setCompleted and setState create the record when the key is new, so the getItem that
			// follows finds a real record.
			map.setCompleted(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			// The file name becomes the last segment of the given path, replacing the one obtain
			// derived from the key; for example, ".../audio/1a2b_song.mp3" gives "1a2b_song.mp3".
			map.getItem(key).fileName = new File(path).getName();
			OutputStream out = openFileOutput(filename, MODE_PRIVATE);
			try {
				map.write(out);
			} finally {
				out.close();
			}
			reply = new Intent(BROADCAST + "SAVED");
			reply.putExtra(EXTRA_PATH, path);
			reply.putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
			reply.putExtra(EXTRA_AUTOPLAY_INTENT, (Parcelable) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		} catch (IOException | RuntimeException e) {
			reply = new Intent(BROADCAST + "ERROR");
		}
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_KEY, key);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}

	private AudioCacheMap load(String filename) throws IOException {
		try {
			InputStream in = openFileInput(filename);
			try {
				return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
			} finally {
				in.close();
			}
		} catch (FileNotFoundException e) {
			// A missing file is not an error: the update starts from an empty map of the default
			// size.
			return new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		}
	}

	@Override
	public void onDestroy() {
		stopForeground(true);
		super.onDestroy();
	}
}
