/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and a status kept in SharedPreferences. onHandleIntent dispatches on
 * the action: LOAD reads a file through loadPlaylist, EXPAND rebuilds the shared playlist with
 * tracks from string-array resources, and SAVE writes the shared playlist through savePlaylist.
 * The static sharedPlaylist is what EXPAND and SAVE work on, so a successful LOAD or a
 * setCurrentPlaylist call must come first. Cancel requests arrive on the main thread in
 * onStartCommand and flag the running tasks, which the worker checks afterwards.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio619371_PlaylistManager extends IntentService {
	private static final String PREFIX = "com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which still fits in an int; it is used only
	 * when a LOAD intent has no max-age extra.
	 */
	private static final int DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops once its
	 * queue drains; EXPAND and SAVE read it, and LOAD and EXPAND replace it.
	 */
	private static Playlist sharedPlaylist = null;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
	 * them on the worker thread; cancelled is never reset, so once set, every later EXPAND in the
	 * same instance ends as CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistFileTask playlistStore;
	/**
	 * In-memory copy used for broadcast extras; the static status getters read the persisted copy
	 * instead.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio619371_PlaylistManager() {
		super("Audio619371_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio619371_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
		// accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the read is cancelled, fails, is stale, is missing or hits an IO error. On
	 * cancel the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistFileTask();
		if (playlistStore != null) {
			try {
				// Taken before the read, so the age is measured from when reading began.
				long readTime = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					return null;
				}
				// With a positive max age, files older than it or dated in the future are stale
				long age = readTime - playlistStore.timestamp;
				// Example: maxAge 86,400,000 and a file stamped 90,000,000 ms before readTime
				// gives age 90,000,000 > maxAge, so the result is STALE.
				if (maxAge > 0L && (age < 0L || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = playlistStore.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * The preferences name must match the one in saveStatus; valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * Only a successful write returns early; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistFileTask(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Updates both copies of the status; the persisted one is what other components read through
	 * getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is visible to getStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		// Receivers learn which failure happened from this status name.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return sharedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file task is cancelled only when no save is in progress, so a write is not cut short
		// when the service is destroyed.
		if (!(status == PlaylistStatus.SAVING || playlistStore == null)) {
			if (playlistStore.isPending() || playlistStore.isRunning()) {
				playlistStore.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			String filename;
			long maxAge;
			Playlist playlist;
			Resources resources;
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// createLoadIntent always sets this extra to 0, so the one-day default applies
				// only to intents built elsewhere.
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
			    	playlist = loadPlaylist(filename, maxAge);
					// On cancel loadPlaylist returns null and leaves the status at LOADING; this
					// check replaces it with CANCELLED_LOADING before the NOT_LOADED branch can
					// run.
					boolean interrupted = cancelled
							|| (playlistStore != null && playlistStore.isCancelled())
							|| (playlistExpander != null && playlistExpander
									.isCancelled());
					if (interrupted) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist == null) {
				    		return;
				    	}
						Intent loadedIntent = new Intent();
			    		loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			    		loadedIntent.addCategory("android.intent.category.DEFAULT");
			    		// Set before the broadcast so receivers that call getCurrentPlaylist see
			    		// the new playlist.
			    		sharedPlaylist = playlist;
			    		loadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			    		broadcastManager.sendBroadcast(loadedIntent);
			    		return;
			    	} else {
					    Intent notLoadedIntent = new Intent();
			    		notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			    		notLoadedIntent.addCategory("android.intent.category.DEFAULT");
			    		// Status tells why: STALE, NOT_FOUND or ERROR_LOADING.
			    		notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
			    		notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
			    		broadcastManager.sendBroadcast(notLoadedIntent);
			    		return;
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Snapshot of the static field, so the rest of the action works on one playlist
				// even if it is replaced meanwhile.
				Playlist source = sharedPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				playlist = null;
				String playlistId = source.id;
				// All four resource ids are required: a missing extra gives 0, which
				// getStringArray rejects with Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off, but a null filename leaves it on;
				// savePlaylist then rejects the null and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else if (source != null && (resources = getResources()) != null) {
					playlistExpander = new Playlist.PlaylistBuilder(
							source.id, source.title);
					if (playlistExpander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						// The builder starts with only the id and title, so the remaining metadata
						// is copied from the source here.
						playlistExpander.author = source.author;
						playlistExpander.description = source.description;
						playlistExpander.info = source.info;
						playlistExpander.imageUrl = source.imageUrl;
						playlist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
				    }
				}
				// Checked after building because a cancel from onStartCommand can land while
				// addTracks runs.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					setStatus(PlaylistStatus.EXPANDED);
				    AudioService.onPlaylistExpanded(playlist);
				    if (playlist != null) {
				    	Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory("android.intent.category.DEFAULT");
						// The expanded playlist replaces the shared one, so a later SAVE writes
						// the expanded version.
						sharedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
				    }
					// The save runs only after the EXPANDED broadcast, so receivers see the
					// expansion first and then the saved or error broadcast.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its input is valid, or ERROR_SAVING when it
				// is not.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect at once instead of waiting behind the current work. The intent still goes to
		// super, but onHandleIntent ignores the CANCEL action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping the service leads to onDestroy, which also cancels any task that is still
			// pending or running.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
