/*
 * Holds an ordered list of AudioItems with a cursor and display metadata, plus two helpers.
 * PlaylistBuilder turns a screen's parallel resource arrays into items, fetching and parsing M3U
 * lists over HTTP for entries of type "playlist". PlaylistFileTask saves a Playlist to a JSON file
 * in private storage and restores it, tracking its progress in a volatile state. The cursor,
 * currentIndex, is -1 until set and moves through previous, next and shuffle.
 */
package com.lanrimex.banghajimp3offline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, in playing order, with a cursor on the current track. Its id is the
 * screen's playlist path ("Audio619368/playlist_…"), whose first part is the assets folder of its
 * bundled tracks.
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum PlaylistLoadMode { AUTOMATIC }

	public enum PlaylistAdvance { MANUAL }

	/** The types array names a remote playlist file (an M3U list) this way. */
	static final String PLAYLIST_TYPE = "playlist";

	public String id;
	public String title;
	public String folder;
	public String author;
	public String description;
	public String imageUrl;
	public String category;
	public String copyright;
	public String info;
	public String tag;
	/**
	 * currentTrackIndex, currentPauseTime and currentFilePosition are copied in by the builder.
	 * They are separate from currentIndex, which the cursor methods use.
	 */
	public int currentTrackIndex;
	public long currentPauseTime;
	public long currentFilePosition;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * -1 means there is no current track, and getCurrentItem then returns null.
	 */
	private int currentIndex = -1;

	Playlist(String id, String title) {
		this.id = id;
		this.title = title;
		// folder is the part of the id before its first '/', so "Audio619368/playlist_a" gives
		// "Audio619368". An id that is null, has no '/' or starts with '/' gives an empty folder.
		this.folder = (id != null && id.indexOf('/') > 0) ? id.substring(0, id.indexOf('/')) : "";
	}

	public int size() {
		return items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// There is no range check here. An out-of-range value makes getCurrentItem null and
		// isCurrentIndex false.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/** Puts the tracks in a random order; the current track stays current. */
	public void shuffle() {
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		if (current != null) {
			// The remembered item is looked up again after shuffling, so the cursor keeps pointing
			// at the same track. With no current track the cursor keeps its old value.
			currentIndex = items.indexOf(current);
		}
	}

	/** The same tracks in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < size(); i++) {
			// Compares position by position with AudioItem.isSameAs, so the same tracks in another
			// order differ.
			if (!items.get(i).isSameAs(other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/** Moves the cursor back; from the first track to the last only when repeating all. */
	public void previous() {
		if (currentIndex > 0) {
			currentIndex--;
		} else if (!items.isEmpty()) {
			// At the first track, or with no cursor (-1), the cursor goes to the last track under
			// ALL_TRACKS and to the first otherwise. An empty list leaves it untouched.
			currentIndex = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : 0;
		}
	}

	/** Moves the cursor on; from the last track to the first only when repeating all. */
	public void next(PlaylistAdvance advance) {
		// On the last track without ALL_TRACKS the cursor stays put. With 3 items at index 2, OFF
		// keeps 2 while ALL_TRACKS gives 0.
		if (currentIndex < items.size() - 1) {
			currentIndex++;
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
		}
	}

	/** The same logical playlist: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	public boolean isIdentical(Object other) {
		return this == other;
	}

	/** Called before playlists are compared; identity and id comparisons need no preparation. */
	public static void prepare() {
	}

	/** True when the types array names a remote playlist, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
		for (String type : context.getResources().getStringArray(typesArrayRes)) {
			if (PLAYLIST_TYPE.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a playlist from the four arrays of a screen. Remote playlist entries are expanded
	 * into their tracks, which takes the network; cancel() stops that between tracks.
	 */
	public static class PlaylistBuilder {
		private final Context context;
		private final String id;
		private final String title;
		public String path;
		public PlaylistLoadMode loadMode;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String author;
		public String description;
		public String imageUrl;
		public String category;
		public String copyright;
		public String info;
		public String tag;
		public int currentTrackIndex;
		public long currentPauseTime;
		public long currentFilePosition;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * These are volatile so that a cancel or a status query from another thread sees the
		 * latest value while addTracks runs.
		 */
		private volatile boolean running;
		private volatile boolean started;
		private volatile boolean cancelled;
		/**
		 * Set when an M3U list cannot be fetched or parsed. build then returns null, even if
		 * tracks were added before the failure.
		 */
		private boolean failed;

		public PlaylistBuilder(Context context) {
			this.context = context;
			// With this constructor, build takes the id from path and, since there is no title,
			// uses the app name.
			this.id = null;
			this.title = null;
		}

		public PlaylistBuilder(String id, String title) {
			this.context = null;
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		/**
		 * The four arrays are read in parallel by the files index, so titles, descriptions and
		 * types need at least files.length entries. Each call appends to the tracks of earlier
		 * calls.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// started is never reset, so isPending stays false after the first call. running is
			// true only while this loop runs.
			started = true;
			running = true;
			try {
				// cancelled is checked before each entry, so a cancel stops at the next entry and
				// keeps what was already added. An IOException ends the loop too.
				for (int i = 0; i < files.length && !cancelled; i++) {
					if (PLAYLIST_TYPE.equals(types[i])) {
						expand(files[i], descriptions[i]);
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromName(types[i])));
					}
				}
			} catch (IOException e) {
				failed = true;
			} finally {
				running = false;
			}
			return this;
		}

		/** Adds the tracks an M3U list names ("#EXTINF:seconds,title" before each uri). */
		private void expand(String listUri, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(listUri).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + listUri);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				String title = null;
				String line;
				// Cancel is checked between lines, so a long list stops mid-read and keeps the
				// tracks read so far.
				while ((line = reader.readLine()) != null && !cancelled) {
					line = line.trim();
					// "#EXTINF:123,Artist - Song" gives the title "Artist - Song". Without a
					// comma, indexOf is -1 and the whole line, "#EXTINF:123", becomes the title.
					if (line.startsWith("#EXTINF:")) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.length() > 0 && !line.startsWith("#")) {
						String uri = new URL(new URL(listUri), line).toString();
						if (title == null) {
							// With no #EXTINF line before it, the title is the last path segment,
							// "a.mp3" above. The title is cleared after each uri, so it applies
							// only to the uri that follows it.
							title = uri.substring(uri.lastIndexOf('/') + 1);
						}
						items.add(new AudioItem(uri, title, description, AudioItem.Type.FILE));
						title = null;
					}
				}
			} finally {
				connection.disconnect();
			}
		}

		/** The playlist, or null when a remote playlist could not be read. */
		public Playlist build() {
			if (failed) {
				return null;
			}
			// An explicit id wins over path. The title stays null unless the Context constructor
			// supplies the app name below.
			Playlist playlist = new Playlist(id != null ? id : path, title);
			if (title == null && context != null) {
				playlist.title = context.getString(R.string.app_name);
			}
			playlist.items.addAll(items);
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.author = author;
			playlist.description = description;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.copyright = copyright;
			playlist.info = info;
			playlist.tag = tag;
			playlist.currentTrackIndex = currentTrackIndex;
			playlist.currentPauseTime = currentPauseTime;
			playlist.currentFilePosition = currentFilePosition;
			// Shuffling happens with the cursor at -1, so it only randomises the order and makes
			// no track current.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}

	/** Reads and writes a playlist as a JSON file in the app's private files. */
	public static class PlaylistFileTask {
		public enum PlaylistLoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Goes from PENDING to RUNNING, then DONE or FAILED, on each read or write. The code here
		 * never sets CANCELLED; read checks for it before parsing.
		 */
		public volatile PlaylistLoaderState state = PlaylistLoaderState.PENDING;
		/** When the file was written, ms. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistFileTask() {
		}

		public PlaylistFileTask(Playlist playlist) {
			this.playlist = playlist;
		}

		/** Reads the file; FileNotFoundException when there is none. */
		public void read(Context context, String file) throws IOException {
			state = PlaylistLoaderState.RUNNING;
			File path = context.getFileStreamPath(file);
			try {
				StringBuilder text = new StringBuilder();
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				} finally {
					reader.close();
				}
				timestamp = path.lastModified();
				// A cancel that arrives during the read returns without parsing, so state stays
				// CANCELLED and playlist keeps its old value. timestamp is still updated.
				if (state == PlaylistLoaderState.CANCELLED) {
					return;
				}
				playlist = fromJson(new JSONObject(text.toString()));
				state = PlaylistLoaderState.DONE;
			} catch (JSONException e) {
				// Bad JSON or a missing required key becomes an IOException, after state is set to
				// FAILED.
				state = PlaylistLoaderState.FAILED;
				throw new IOException("Not a playlist file: " + file, e);
			} catch (IOException e) {
				state = PlaylistLoaderState.FAILED;
				throw e;
			}
		}

		public void write(Context context, String file) throws IOException {
			state = PlaylistLoaderState.RUNNING;
			try {
				Writer writer = new OutputStreamWriter(context.openFileOutput(file, Context.MODE_PRIVATE), "UTF-8");
				try {
					writer.write(toJson(playlist).toString());
				} finally {
					writer.close();
				}
				timestamp = context.getFileStreamPath(file).lastModified();
				state = PlaylistLoaderState.DONE;
			} catch (JSONException e) {
				state = PlaylistLoaderState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = PlaylistLoaderState.FAILED;
				throw e;
			}
		}

		public Playlist getPlaylist(Context context) {
			return playlist;
		}

		public boolean isCancelled() {
			return state == PlaylistLoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == PlaylistLoaderState.FAILED;
		}

		public boolean isPending() {
			return state == PlaylistLoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == PlaylistLoaderState.RUNNING;
		}

		private static JSONObject toJson(Playlist p) throws JSONException {
			JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, so unset fields are simply absent from the
			// file.
			json.put("id", p.id).put("title", p.title).put("author", p.author).put("description", p.description)
					.put("imageUrl", p.imageUrl).put("category", p.category).put("copyright", p.copyright)
					.put("info", p.info).put("tag", p.tag).put("shuffleMode", p.shuffleMode.name())
					.put("repeatMode", p.repeatMode.name()).put("currentIndex", p.currentIndex);
			// Of the cursor state only currentIndex is written. state, folder, currentTrackIndex,
			// currentPauseTime and currentFilePosition are not.
			JSONArray tracks = new JSONArray();
			for (AudioItem item : p.items) {
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("type", item.type.name())
						.put("album", item.album).put("artist", item.artist).put("year", item.year)
						.put("genre", item.genre));
			}
			return json.put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			// id, shuffleMode, repeatMode and tracks are required. The constructor derives folder
			// from the id.
			Playlist p = new Playlist(json.getString("id"), json.optString("title", null));
			p.author = json.optString("author", null);
			p.description = json.optString("description", null);
			p.imageUrl = json.optString("imageUrl", null);
			p.category = json.optString("category", null);
			p.copyright = json.optString("copyright", null);
			p.info = json.optString("info", null);
			p.tag = json.optString("tag", null);
			// The stored names must match a constant exactly, as written by name().
			p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray tracks = json.getJSONArray("tracks");
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject t = tracks.getJSONObject(i);
				// A track needs uri and type. Title, description, album, artist, year and genre
				// are read with optString's default, so a null that was written out does not come
				// back as null.
				AudioItem item = new AudioItem(t.getString("uri"), t.optString("title"), t.optString("description"),
						AudioItem.Type.valueOf(t.getString("type")));
				item.album = t.optString("album");
				item.artist = t.optString("artist");
				item.year = t.optString("year");
				item.genre = t.optString("genre");
				p.items.add(item);
			}
			p.currentIndex = json.optInt("currentIndex", -1);
			return p;
		}
	}
}
