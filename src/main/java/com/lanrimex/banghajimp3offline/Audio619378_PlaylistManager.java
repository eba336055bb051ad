/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one queued intent
 * at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * intent action. Load reads a file through a PlaylistFileTask and may reject it as stale, expand
 * rebuilds the current playlist with tracks from string-array resources, and save writes the
 * current playlist to a file. Load, expand and save each record their PlaylistStatus in a volatile
 * field and in shared preferences, so static helpers such as isLoading can report progress to any
 * component. The static current playlist is shared state: a successful load or expand replaces it,
 * and save writes it. Cancel intents are acted on in onStartCommand on the main thread, so they
 * reach work that is already running.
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

public class Audio619378_PlaylistManager extends IntentService {
	// Name used when persisting this service's state information
	private static final String PREF_NAME =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager";

	// Intent actions
	private static final String ACTION_SAVE =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.SAVE";
	private static final String ACTION_LOAD =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.CANCEL";

	// Outgoing broadcast constants
	private static final String BROADCAST_ACTION_ERROR =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
			"com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Extra fields for Intents
	private static final String EXTRA_FILENAME = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long, where zero or less turns off the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS";
	/**
	 * The four *_RES_ID extras are string-array resource ids for the expand action, passed to
	 * addTracks as files, titles, descriptions and track types, in that order.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when the filename extra is not the empty string; the expanded playlist is then
	 * written to that file.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Holds the most recently loaded playlist object */
	private static Playlist currentPlaylist;

	// Loads and saves the playlist
	private volatile Playlist.PlaylistFileTask loader;

	// Adds items to the playlist
	private volatile Playlist.PlaylistBuilder expander;

	// Indicates whether a load/expand operation is cancelled
	private volatile boolean cancelled;

	// The status of the object's current operation
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Used for inter-component communication on the local device
	private LocalBroadcastManager broadcastManager;

	/**
	 * Creates the service with the name of its worker thread.
	 *
	 */
	public Audio619378_PlaylistManager() {
		super("Audio619378_PlaylistManager");
	}

	/**
	 * Creates an intent that makes this service load the given file with no age limit.
	 *
	 * @param context
	 * @param filename
	 * @see IntentService
	 */
	static Intent loadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio619378_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the stale check in loadPlaylist, unlike the one-day default that
		// onHandleIntent uses when this extra is absent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Loads a playlist from persistent storage unless it is older than the given age.
	 *
	 * @param filename   the name of the file to load
	 * @param maxAgeMillis the oldest that a playlist may be, in milliseconds; if it is older,
	 *         return null; zero or less means no limit
	 * @return the loaded playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		// Stays null for a stale, missing, failed or cancelled read, and onHandleIntent treats
		// null as not loaded.
		Playlist playlist = null;
		loader = new Playlist.PlaylistFileTask();

		if (loader != null) {
			try {
				// Captured before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.read(this, filename);

				// A cancelled read sets no status here and returns null; onHandleIntent then sees
				// loader.isCancelled and reports CANCELLED_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long modifiedMillis = now - loader.timestamp;

					// A negative age means the stored timestamp is ahead of the clock, which also
					// counts as stale. Example: with maxAgeMillis 86400000 and a file saved
					// 172800000 ms before now, modifiedMillis is 172800000, so the status becomes
					// STALE and null is returned.
					if (maxAgeMillis > 0L &&
							(modifiedMillis < 0L || modifiedMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told here, before onHandleIntent checks for cancellation
						// and publishes the playlist.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ie) {
				ie.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the status that setStatus last stored, or UNKNOWN if none has been stored yet.
	 * Taking a ContextWrapper lets an activity or service call it without an instance of this
	 * service.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(
						prefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name()));
			}
		}

		return status;
	}

	public static String getPrefsName() {
		return "com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that save writes and expand extends.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException from write all fall through to
	 * ERROR_SAVING and an error broadcast. Only a completed write returns early with SAVED.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFileTask(playlist);

			if (loader == null) {
				return;
			}

			try {
				loader.write(this, filename);

				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException ie) {
				ie.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Each change is persisted as well, so readStatus in another component sees the same value as
	 * this field.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;

		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is updated before
	 * the handler's next step.
	 */
	private void putStatus(final String key, final PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefsEdit = prefs.edit();

			if (prefsEdit != null) {
				prefsEdit.putString(key,
						newStatus.name());

				prefsEdit.commit();
			}
		}
	}

	/**
	 * Carries the current status name, so receivers can tell which operation failed and how.
	 * Filename and playlist id are added only when known.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent =
				new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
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
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method uses this manager, so each relies on onCreate having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Runs on the main thread while the worker may still hold these objects. A loader whose
		// status is SAVING is left untouched; a pending or running load or expand is cancelled.
		if (status != PlaylistStatus.SAVING && loader != null &&
				(loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * IntentService calls this from a worker thread.
	 *
	 * @param intent
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so readers see a load under
				// way even when it fails at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra gives a one-day limit (86400000 ms), while loadIntent passes 0
				// for no limit.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked first, so a playlist read before a cancel arrived is
					// reported as CANCELLED_LOADING and never becomes current.
					if (cancelled || (loader != null && loader.isCancelled()) ||
							(expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The loaded playlist becomes the shared current playlist before
							// receivers are told its id.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty filename never reaches loadPlaylist and is reported as
					// ERROR_LOADING.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Needs a playlist set by an earlier load, expand or setCurrentPlaylist; without
				// one the intent ends as ERROR_EXPANDING with no ids.
				Playlist playlist = getCurrentPlaylist();

				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// getStringExtra returns null for a missing extra, and !"".equals(null) is
					// true, so save can be set with a null filename, which savePlaylist then
					// reports as ERROR_SAVING.
					boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;

					// A cancel that arrived before this intent ran stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							// Built from the current playlist's id and title. Copying tag, track
							// index, pause time and file position below keeps playback state
							// across the rebuild.
							expander = new Playlist.PlaylistBuilder(
									playlist.id,
									playlist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.tag =
										playlist.tag;
								expander.currentTrackIndex =
										playlist.currentTrackIndex;
								expander.currentPauseTime =
										playlist.currentPauseTime;
								expander.currentFilePosition =
										playlist.currentFilePosition;
								// expander is a field, so onStartCommand and onDestroy can cancel
								// it while addTracks runs on this thread.
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// Checked before the result, so a playlist built by a builder that was
					// cancelled is discarded and never becomes current.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expanded playlist before it becomes the shared
						// current playlist and before any save.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						// Runs after EXPANDED is stored and broadcast, so the status then moves on
						// to SAVING and then SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves the shared current playlist; if none has been set, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Handles cancel requests at once, before queued work reaches the worker thread.
	 *
	 * @param intent
	 * @param flags
	 * @param startId
	 * @return the result of IntentService's onStartCommand
	 * @see IntentService
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// Runs on the main thread while the worker may be busy. The running load or expand
				// sees this flag and the cancel calls through the volatile fields.
				cancelled = true;

				if (loader != null) {
					loader.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(
				intent, flags, startId);
	}

}
