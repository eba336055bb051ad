/*
 * Keeps per-uri download records (completion, file name, partial path, resume position and state)
 * in an access-ordered LinkedHashMap. Setters create a record on first use through obtain. Every
 * map access is synchronized on the map object, and status listeners are called after the lock is
 * released. write and read turn the records into a JSON array and back for the loader, saver and
 * updater services.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The download cache's entries, keyed by uri, at most `size` of them: adding one more evicts the
 * least recently used entry and deletes its file. Downloaded files live in the app's cache
 * folder "audio".
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/** A cache that holds nothing, told apart by identity. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	private final int size;
	/**
	 * The true argument selects access order, so each get or put moves an entry to the newest end,
	 * and put evicts from the oldest end.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	/** Takes in the entries of other; its entries win where both have a key. */
	public void mergeFrom(AudioCacheMap other) {
		List<CacheItem> copies;
		// The other map's values are copied under its lock, which is released before this map's
		// lock is taken, so the two are never held together.
		synchronized (other) {
			copies = new ArrayList<CacheItem>(other.items.values());
		}
		synchronized (this) {
			for (CacheItem item : copies) {
				put(item);
			}
		}
	}

	/** Stores the playback position to resume the track at. */
	public void setProgress(String key, int progress) {
		CacheItem item;
		synchronized (this) {
			item = obtain(key);
			item.progress = progress;
		}
		notifyStatus(key, item.state);
	}

	public void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
		synchronized (this) {
			CacheItem item = obtain(key);
			item.progress = progress;
			item.state = state;
		}
		notifyStatus(key, state);
	}

	public void setState(String key, CacheItem.CacheState state) {
		synchronized (this) {
			obtain(key).state = state;
		}
		notifyStatus(key, state);
	}

	public void setCompleted(String key, boolean completed) {
		CacheItem item;
		synchronized (this) {
			item = obtain(key);
			item.completed = completed;
		}
		notifyStatus(key, item.state);
	}

	public synchronized boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.completed;
	}

	/** The file of the entry; a plain file name (not a key) gives that file in the folder. */
	public synchronized String getPath(String key) {
		CacheItem item = items.get(key);
		return getDirectory() + "/" + (item != null ? item.fileName : key);
	}

	public String getDirectory() {
		Context context = NetworkState.application();
		return new File(context.getCacheDir(), "audio").getPath();
	}

	public synchronized String getTempPath(String key) {
		return getPath(key) + ".part";
	}

	public synchronized void setTempPath(String key, String path) {
		obtain(key).tempPath = path;
	}

	public synchronized CacheItem.CacheState getState(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.state : CacheItem.CacheState.NONE;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean hasItem(String key) {
		return items.containsKey(key);
	}

	public synchronized String getFilename(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.fileName : "";
	}

	/** The entry for key, made when missing, with the file name it downloads to. */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem(key);
			// The name is the text after the last slash, with every character outside letters,
			// digits, dot, underscore and hyphen turned into '_', behind the key's hash in hex.
			// For example, ".../my song.mp3" gives "<hash>_my_song.mp3". A key with no slash is
			// used whole, because lastIndexOf gives -1 and adding 1 gives 0.
			String name = key.substring(key.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
			item.fileName = Integer.toHexString(key.hashCode()) + "_" + name;
			put(item);
		}
		return item;
	}

	private void put(CacheItem item) {
		items.put(item.key, item);
		Iterator<CacheItem> eldest = items.values().iterator();
		// Removes from the least recently used end until the count is back at size. A size of 0 or
		// less therefore removes even the record just put.
		while (items.size() > size && eldest.hasNext()) {
			CacheItem evicted = eldest.next();
			eldest.remove();
			// Only completed records have their file deleted; an unfinished one is only dropped
			// from the map.
			if (evicted.completed) {
				String path = getDirectory() + "/" + evicted.fileName;
				boolean deleted = new File(path).delete();
				if (deleteListener != null) {
					deleteListener.onFileDeleted(evicted.key, path, deleted);
				}
			}
		}
	}

	private void notifyStatus(String key, CacheItem.CacheState state) {
		StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, state);
		}
	}

	/** Writes the entries as JSON. */
	synchronized void write(OutputStream out) throws IOException {
		try {
			JSONArray array = new JSONArray();
			for (CacheItem item : items.values()) {
				// JSONObject.put with a null value removes the name, so a record whose tempPath is
				// null is written without it, and read's optString then gives "".
				array.put(new JSONObject().put("key", item.key).put("completed", item.completed)
						.put("fileName", item.fileName).put("tempPath", item.tempPath)
						.put("progress", item.progress).put("state", item.state.name()));
			}
			out.write(array.toString().getBytes("UTF-8"));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/** Reads entries that write() wrote into a new map. */
	static AudioCacheMap read(InputStream in, int size) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, n);
		}
		AudioCacheMap map = new AudioCacheMap(size, null);
		try {
			// Records go straight into items, bypassing put, so a file with more records than size
			// loads whole with no eviction until the next put. Array order is kept, so the first
			// record counts as least recently used.
			JSONArray array = new JSONArray(bytes.toString("UTF-8"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				CacheItem item = new CacheItem(json.getString("key"));
				item.completed = json.getBoolean("completed");
				item.fileName = json.getString("fileName");
				item.tempPath = json.optString("tempPath");
				item.progress = json.optInt("progress");
				// An unknown state name throws IllegalArgumentException, which, like malformed
				// JSON, is reported as IOException.
				item.state = CacheItem.CacheState.valueOf(json.getString("state"));
				map.items.put(item.key, item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException("Not a cache file", e);
		}
		return map;
	}
}
