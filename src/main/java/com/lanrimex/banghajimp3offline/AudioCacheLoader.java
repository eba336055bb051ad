/*
 * Works on the IntentService worker thread, one request at a time. The reply action is the
 * broadcast prefix plus the result word. The reply carries back the request's file name and its
 * merge-and-delete flag (false when absent), so the receiver can tell which request it answers and
 * what to do next.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's private files into a new map, registers it with
 * AudioCacheService under the file's name and answers LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String EXTRA_FILENAME = "com.lanrimex.banghajimp3offline.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.lanrimex.banghajimp3offline.extra.MERGE_AND_DELETE";
	private static final String BROADCAST = "com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			InputStream in = openFileInput(filename);
			try {
				// The map is registered only after the whole file parses. A parse failure arrives
				// as IOException and leaves nothing registered, and the stream is closed either
				// way.
				AudioCacheService.registerCache(filename, AudioCacheMap.read(in, AudioCacheService.defaultCacheSize()));
			} finally {
				in.close();
			}
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		Intent reply = new Intent(BROADCAST + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA_FILENAME, filename);
		reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
