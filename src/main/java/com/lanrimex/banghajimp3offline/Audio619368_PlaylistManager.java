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

/**
 * An IntentService, so intents run one at a time on a worker thread. Status is also written to
 * SharedPreferences so other components can read it through getStatus.
 */
public class Audio619368_PlaylistManager extends IntentService {

	/**
	 * Static and shared with callers; replaced only after a successful load or expansion.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker.
	 */
	private volatile PlaylistStatus status;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFileTask loader;
	private volatile boolean cancelled;	
	
	public Audio619368_PlaylistManager() {
		super(Audio619368_PlaylistManager.class.getSimpleName());
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Returns an intent for loading a specific playlist
	 */
	static Intent createLoadIntent(Context c, String filename) {
		Intent load_intent = new Intent(ACTION_LOAD_PLAYLIST, null, c, Audio619368_PlaylistManager.class);
		load_intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a file of any age; without this extra, onHandleIntent defaults to
		// one day.
		load_intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return load_intent;
	}

	/**
	 * Returns the playlist saved in the specified path
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		long lastModified, diff;
		Playlist ret = null;
		loader = new Playlist.PlaylistFileTask();
		if (loader != null) {
			try {
				// The clock is read before the file, so age is measured from the start of the
				// load.
				lastModified = System.currentTimeMillis();
				loader.read(this, filename);
				// A cancelled read returns null without changing status; onHandleIntent reports it.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					diff = (lastModified - loader.timestamp);
					// Accepted when there is no limit, or when the age is within 0..max_age
					// inclusive; a timestamp in the future counts as stale. Example: max_age
					// 86400000 and a file written 2 h earlier gives diff 7200000, so FRESH.
					if (max_age <= 0L || !(diff < 0L) && diff <= max_age) {
						ret = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}
	
	public static final String ACTION_LOAD_PLAYLIST = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_LOADED_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String EXTRA_STATUS = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS";
	/**
	 * String extra set to the full path where the playlist is stored on disk
	 */
	public static final String EXTRA_FILENAME = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME";
	/**
	 * Long extra set to the maximum age of the playlist file as time elapsed in milliseconds
	 * since last change before it is considered stale
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";	
	/**
	 * Intent action to save the current Playlist to disk
	 */
	private static final String ACTION_SAVE_PLAYLIST = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.SAVE";	
	/**
	 * Broadcaster action to broadcast after the playlist was saved to disk
	 */
	private static final String PLAYLIST_SAVED_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_EXPAND_PLAYLIST = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_EXPANDED_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcaster action to broadcast when a general PlaylistManager error has occurred
	 */
	public static final String ERROR_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.ERROR";
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * String extra set to the Playlist ID of the loaded or expanded playlist
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String CANCEL_ACTION = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.CANCEL";	
	protected static final String PREFS_NAME = "com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager";	
	/**
	 * Extra passed on to the PlaylistManager service to tell it to save the playlist
	 * after expanding to the path that is specified in EXTRA_FILENAME
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Int extra containing the resource ID of a string array containing the paths to the files of a playlist
	 */
	public static final String EXTRA_FILES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Int extra containing the resource ID of a string array containing the titles of the tracks in
	 * the playlist
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Int extra containing the resource ID of a string array containing the descriptions of the tracks in
	 * the playlist
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Int extra containing the resource ID of a string array containing the types of the tracks
	 * in the playlist
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Differs from PREFS_NAME by a trailing dot; getStatus and putStatus use PREFS_NAME without
	 * it.
	 */
	public static String getPrefsName() { return PREFS_NAME + "."; }

	private static final String PREF_STATUS = "STATUS";	

	/**
	 * Returns a PlaylistStatus enum constant identifying the
	 * current status of the playlist service
	 */	
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;	
		SharedPreferences prefs = null;		
		prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS))
			ret = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return ret;
	}

	/**
	 * Returns the currently active (loaded or expanded) Playlist
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(final ContextWrapper c) {
		PlaylistStatus s = getStatus(c);
		// EXPANDING counts as both loading and saving.
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);		
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Stores an enum constant identifying the current status of the playlist service
	 * to SharedPreferences under the given key
	 */	
	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so getStatus sees the new value before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}
	
	/**
	 * Sets the PlaylistService's current status to the specified state
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field feeds EXTRA_STATUS and onDestroy; the preference serves other components.
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastError(final String filename, final String playlist_id) {
		Intent error_broadcast_intent = new Intent();
		error_broadcast_intent.setAction(ERROR_ACTION);
		error_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);		
		error_broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			error_broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			error_broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		localBroadcastManager.sendBroadcast(error_broadcast_intent);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Before destroying the service cancels running load (unless saving)
	 * and expansion operations
	 */
	@Override
	public void onDestroy() {
		// A running save is left to finish so the file is completely written; loads are cancelled
		// through their state.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}		

	private void savePlaylist(Playlist playlist, final String full_path) {
		// A null playlist, or a null or empty path, ends in ERROR_SAVING and an error broadcast.
		if (playlist != null && full_path != null && !"".equals(full_path)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileTask(playlist);
			if (loader != null) {
				try {
					loader.write(this, full_path);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(full_path);
					// Skips the error path below.
					return;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(full_path, null);
	}	

	/**
	 * Broadcasts an intent containing the full path to the saved playlist file.
	 */
	private void broadcastSaved(final String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_ACTION);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcastIntent);		
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {		
		if (intent != null) {
			final String action = intent.getAction();
			String filename = null;
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				/* load playlist */
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day when the extra is absent.
				final long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, max_age);
					// Checked after loading, so a cancel that arrives during the read reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							Intent broadcast_intent = new Intent();
							broadcast_intent.setAction(PLAYLIST_LOADED_ACTION);
							broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(broadcast_intent);
						} else {
							Intent notfound_broadcast_intent = new Intent();
							notfound_broadcast_intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
							notfound_broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
							notfound_broadcast_intent.putExtra(EXTRA_STATUS, status.name());
							notfound_broadcast_intent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(notfound_broadcast_intent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);						
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = currentPlaylist;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {				
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlist_id = playlist.id;
					/* get the IDs for the resources with the files, titles, descriptions, and types */
					int files_id_int = intent.getIntExtra(EXTRA_FILES_RES_ID, 0), 
						titles_id_int = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0), 
						descriptions_id_int = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0), 
						track_types_id_int = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An absent filename is null, which passes this test; savePlaylist then
					// rejects the null path.
					boolean save_after_expanding_bool = !"".equals(filename);
					if (save_after_expanding_bool)
						save_after_expanding_bool = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);				
					Playlist new_playlist = null;
					/* check if cancelled before unpacking the arguments */
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							final Resources res = getResources();
							if (res != null) {
								// The expanded playlist keeps the current id and name, and the
								// metadata is copied from it.
								expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
								if (expander != null) {
									/* get the actual string arrays referred to by their IDs as added to the Intent action */									
									final String[] file_array = res.getStringArray(files_id_int),
													title_array = res.getStringArray(titles_id_int),
													descriptions_array = res.getStringArray(descriptions_id_int),
													types_array = res.getStringArray(track_types_id_int);
									
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									new_playlist = expander.addTracks(file_array, title_array, descriptions_array, types_array).build();
								}
							}
						}
					}
					// A cancelled expander wins even if a playlist was built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					} else {
						if (new_playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(new_playlist);
							if (new_playlist != null) {
								Intent broadcast_intent = new Intent();
								broadcast_intent.setAction(PLAYLIST_EXPANDED_ACTION);
								broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);							
								// Set before the broadcast so receivers get the new playlist from
								// getCurrentPlaylist.
								currentPlaylist = new_playlist;							
								broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, new_playlist.id);
								localBroadcastManager.sendBroadcast(broadcast_intent);
							}
							// The save happens after the EXPANDED broadcast, so status moves on to
							// SAVING, then SAVED or ERROR_SAVING.
							if (save_after_expanding_bool)
								savePlaylist(new_playlist, filename);						
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (CANCEL_ACTION.equals(action)) {
				/* cancelling is handled in onStartCommand */
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		/* check if the calling activity asked to cancel the loading or update process */
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			// onStartCommand runs on the main thread before the intent is queued, so work in
			// progress sees the cancel. The flag is never reset for this instance. The queued
			// CANCEL intent is ignored by onHandleIntent.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;			
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
