/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll progress through
 * the static getStatus, isLoading, isSaving and isExpanding methods. The static currentPlaylist is
 * shared across service instances: a load or setCurrentPlaylist must fill it before expand or save
 * have anything to work on, and successful loads and expansions replace it. A cancel intent is
 * acted on in onStartCommand on the main thread, where it flips flags and worker state that the
 * worker thread checks after each step.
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

public class Audio619374_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.lanrimex.banghajimp3offline.";
    private static final String SHARED_PREFS_NAME = PACKAGE_NAME + "Audio619374.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Default maximum playlist age when a load intent carries no age extra: 24 * 60 * 60 * 1000 =
     * 86400000 ms.
     */
    private static final long MILLISECS_PER_DAY = 86400000L;

    /**
     * Request actions matched in onHandleIntent, and for CANCEL also in onStartCommand.
     */
    private static final String ACTION_LOAD = PACKAGE_NAME + "Audio619374.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = PACKAGE_NAME + "Audio619374.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = PACKAGE_NAME + "Audio619374.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = PACKAGE_NAME + "Audio619374.PlaylistManager.action.CANCEL";

    /**
     * Outcome broadcasts; the error broadcast is not listed here but is built in broadcastError
     * from getActionPrefix(), so it shares the same prefix.
     */
    private static final String ACTION_PLAYLIST_LOADED = PACKAGE_NAME + "Audio619374.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "Audio619374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_NAME + "Audio619374.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_NAME + "Audio619374.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Extra keys lack the "Audio619374." segment that the actions have, so senders and receivers
     * must use these exact constants.
     */
    private static final String EXTRA_FILENAME = PACKAGE_NAME + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = PACKAGE_NAME + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance and is visible to the static accessors
     * while the process lives.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistFileTask playlistWorker;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio619374_PlaylistManager() {
        super("Audio619374_PlaylistManager");
        // Only the in-memory status starts as UNKNOWN; the persisted value is left alone until the
        // first setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio619374_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns off the staleness test in loadPlaylist, because that test
        // requires maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Playlist does not expire
        return intent;
    }

    /**
     * Reads the persisted status rather than the field, so callers get the last status written by
     * any instance; without the key it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Receivers can match every action and broadcast of this service, including ERROR, by this
     * prefix.
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + "Audio619374.PlaylistManager.";
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Keeps the field, which error and not-loaded broadcasts and onDestroy read, in step with the
     * stored value that the static queries read.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * A null playlist or a null or empty filename skips the write and goes straight to
     * ERROR_SAVING plus an error broadcast; an IOException from the write ends the same way.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistWorker = new Playlist.PlaylistFileTask(playlist);
            if (playlistWorker == null) {
                return;
            }
            try {
                // Writes synchronously on the worker thread, so SAVED and the broadcast follow
                // only after the write returns.
                playlistWorker.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the file is not found, is stale, fails with IOException, or the worker is
     * cancelled or reports an error. When cancelled the status stays LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        playlistWorker = new Playlist.PlaylistFileTask();
        if (playlistWorker != null) {
            try {
                // The time is taken before the read, so a slow read does not add to the playlist's
                // measured age.
                final long now = System.currentTimeMillis();
                playlistWorker.read(this, filename);
                if (!playlistWorker.isCancelled() && !playlistWorker.hasFailed()) {
                    // Example: now 100000000 and timestamp 20000000 give an age of 80000000, under
                    // the one-day default, so the playlist is fresh; a timestamp later than now
                    // gives a negative age, which counts as stale.
                    final long lastModified = now - playlistWorker.timestamp;
                    if (maxAgeMillis > 0 && (lastModified < 0 || lastModified > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistWorker.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation and
                        // broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistWorker.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with an earlier intent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set flag so computations in onHandleIntent can be skipped
                cancelled = true;
                // Terminate the background threads immediately
                if (playlistWorker != null) {
                    // Marking the worker CANCELLED makes its isCancelled() true, which
                    // onHandleIntent checks after loadPlaylist returns.
                    playlistWorker.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Kill this (IntentService)
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // If a background worker exists and has not completed, then interrupt it
        if (status != PlaylistStatus.SAVING && playlistWorker != null && (playlistWorker.isPending() || playlistWorker.isRunning())) {
            playlistWorker.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        // Let the service do its job of killing itself, properly cleaning up
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // IntentService delivers intents here one after another, so load, expand and save never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sets it to 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_PER_DAY);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins even if a playlist was read, so no loaded broadcast goes
                    // out and currentPlaylist is not replaced.
                    if (cancelled || (playlistWorker != null && playlistWorker.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastLoaded(playlist, filename);
                    } else {
                        broadcastNotLoaded(filename);
                    }
                    return;
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshots the static field so that a concurrent setCurrentPlaylist does not
                // change the playlist partway through.
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a filename of "" disables saving; a null filename passes this test,
                    // and savePlaylist then ends in ERROR_SAVING after EXPANDED has already been
                    // broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field so that onStartCommand and onDestroy can cancel
                            // it while the build runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = expander;
                                // Carry the playlist's own properties over to the expanded playlist
                                builder.description = playlist.description;
                                builder.copyright = playlist.copyright;
                                builder.author = playlist.author;
                                builder.imageUrl = playlist.imageUrl;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build is only seen after build() returns,
                    // and it takes precedence over a built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // currentPlaylist becomes the expanded one in broadcastExpanded.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastExpanded(expandedPlaylist);
                        // The save runs after the expanded broadcast, so listeners see EXPANDED
                        // before the status moves to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                        return;
                    }
                }
                // Reached when there is no current playlist or the build produced nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this moment, which is the latest loaded,
                // expanded or set playlist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void saveStatus(final String statusKey, final PlaylistStatus status) {
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString(statusKey, status.name());
                // commit() writes synchronously, so a receiver that calls getStatus on a following
                // broadcast already sees the new status.
                settingsEditor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(ACTION_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistSavedIntent);
    }

    private void broadcastExpanded(final Playlist playlist) {
        if (playlist != null) {
            final Intent playlistExpandedIntent = new Intent();
            playlistExpandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before sending, so receivers that call getCurrentPlaylist get
            // the expanded playlist.
            currentPlaylist = playlist;
            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(playlistExpandedIntent);
        }
    }

    /**
     * The status extra comes from the field at call time; load and save errors pass a filename and
     * expand errors pass a playlist id, and a null value leaves that extra out.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(errorIntent);
    }

    private void broadcastNotLoaded(final String filename) {
        final Intent playlistNotLoadedIntent = new Intent();
        playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here can be NOT_FOUND, STALE or ERROR_LOADING.
        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(playlistNotLoadedIntent);
    }

    private void broadcastLoaded(final Playlist playlist, final String filename) {
        if (playlist != null) {
            final Intent playlistLoadedIntent = new Intent();
            playlistLoadedIntent.setAction(ACTION_PLAYLIST_LOADED);
            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with expansion, currentPlaylist is replaced before receivers are notified.
            currentPlaylist = playlist;
            playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(playlistLoadedIntent);
        }
    }
}
