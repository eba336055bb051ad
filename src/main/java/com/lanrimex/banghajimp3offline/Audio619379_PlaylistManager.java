/*
 * Runs playlist work on an IntentService worker thread: it loads a playlist file, expands the
 * shared playlist with track arrays taken from resources, or saves it, depending on the intent's
 * action. Every step records a PlaylistStatus in the volatile field and also in private
 * SharedPreferences, so other components can query progress through the static readStatus helpers.
 * Results go out as local broadcasts. A loaded or expanded playlist is also kept in the static
 * sharedPlaylist, which expand and save read, so a load or setSharedPlaylist must come first.
 * Cancel intents are acted on in onStartCommand, ahead of the queue, by flagging the running file
 * task and builder.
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

public class Audio619379_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives a single service instance within the process; load and expand write
     * it, while expand and save read it.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Volatile so that a cancel arriving on the main thread reaches the task that the worker
     * thread is currently running.
     */
    private volatile Playlist.PlaylistFileTask fileTask;
    private volatile Playlist.PlaylistBuilder builder;

    /**
     * Only ever set to true, by a cancel intent, so once set it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Prefix for action and broadcast names, which receivers must match exactly.
     */
    private final static String PREFIX = "com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.";
    // Intent extras use a key prefix without the "Audio619379." part
    private final static String EXTRA_PREFIX = "com.lanrimex.banghajimp3offline.PlaylistManager.";

    private static final String ACTION_LOAD  = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =  EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =  EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =  EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_PLAYLIST_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Name of the private preferences file holding the persisted status under the STATUS key.
     */
    private static final String PREFERENCES_NAME = "com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * The name passed to super names the worker thread, and status starts as UNKNOWN until the
     * first intent sets it.
     */
    public Audio619379_PlaylistManager() {
        super("Audio619379_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
        
    }
    
    /**
     * Puts a maximum age of 0, which loadPlaylist treats as accepting any age, so the one-day
     * default in onHandleIntent applies only to intents built without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio619379_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null if the read was cancelled, failed, was too old or threw. On cancel the status is
     * left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        fileTask = new Playlist.PlaylistFileTask();
        if(fileTask != null) {
            try {

                // Taken before the read, so the age counts from when the load began; a file
                // stamped 7,200,000 ms earlier passes the one-day limit of 86,400,000.
                long timestamp = System.currentTimeMillis();
                fileTask.read(this, filename);

                if(fileTask.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                // A cancelled read returns null without touching the status, leaving
                // onHandleIntent to record CANCELLED_LOADING.
                if(fileTask.isCancelled() || fileTask.hasFailed()) {
                    return playlist;
                }

                // A file timestamp later than the clock gives a negative age, which fails the
                // range test below and yields STALE unless the limit is non-positive.
                long playlistAge = timestamp - fileTask.timestamp;

                // A non-positive maximum age accepts a playlist of any age
                if(maxAgeMilliseconds <= 0L || playlistAge >= 0L && playlistAge <= maxAgeMilliseconds) {
                    playlist = fileTask.getPlaylist(this) ;
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent stores it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else {
                    setStatus(PlaylistStatus.STALE);
                }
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
     * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = cw.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(settings != null) {
            if (settings.contains(PREFERENCE_STATUS)) {
                String value = settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(value);
            }
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    /**
     * Lets another component seed the playlist that EXPAND and SAVE operate on.
     */
    static void setSharedPlaylist(Playlist playlist) {
        Audio619379_PlaylistManager.sharedPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, reports ERROR_SAVING with an error broadcast;
     * otherwise the write ends in SAVED or ERROR_SAVING, each followed by a broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null) || (("").equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            fileTask = new Playlist.PlaylistFileTask(playlist);
            if(fileTask == null) {
                return;
            }
            try {
                fileTask.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and then persists it, so the static helpers in other components see each
     * transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFERENCE_STATUS, status);
    }

    private void broadcastSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses commit, which writes synchronously, so the persisted status is current when setStatus
     * returns.
     */
    private void writeStatus(String key, PlaylistStatus status) {

        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if(settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so callers must call setStatus before this to tell receivers
     * which step failed.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Reads only the persisted value, so it reports the last recorded status even after the
     * service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Counts SAVING and EXPANDING, the states that rewrite the playlist.
     */
    static boolean isBusy(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // An in-flight read is marked cancelled, but not while SAVING, so a write in progress is
        // left to finish.
        if(status != PlaylistStatus.SAVING && fileTask != null) {
            if(fileTask.isPending() || fileTask.isRunning()) {
                fileTask.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
            }
        }

        if(builder != null) {
            if(builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if(intent != null) {

            final String action = intent.getAction();

            // Load path: validate the filename, read, then broadcast loaded, not-loaded or
            // cancelled.
            if(ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 is one day in milliseconds (24 × 60 × 60 × 1000), used only when the
                // extra is absent.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_PLAYLIST_AGE_MILLISECS, 86400000L);

                if ((filename == null) || (("").equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

                // Checked before the playlist, so a playlist read just before a cancel is
                // discarded and reported as CANCELLED_LOADING.
                if (cancelled || (fileTask != null && fileTask.isCancelled()) || (builder != null && builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast, so receivers that call getSharedPlaylist
                        // already see the new playlist.
                        sharedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    errorIntent.putExtra(EXTRA_STATUS, status.name());
                    errorIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(errorIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Copied to a local, so a concurrent setSharedPlaylist cannot swap the source
                // midway through the expansion.
                Playlist refPlaylist = sharedPlaylist;

                if(refPlaylist != null) {

                    int expandedPlaylistTitleId, expandedPlaylistDescriptionId, expandedPlaylistTrackTypesId;
                    // Each id defaults to 0 and must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for an id that does not.
                    int expandedPlaylistFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    expandedPlaylistTitleId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    expandedPlaylistDescriptionId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    expandedPlaylistTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String expandedPlaylistPath = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;

                    // Only a non-empty path allows saving; a null path also passes this test, and
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!("").equals(expandedPlaylistPath)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    Playlist result = null;

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                        return;
                    } else if (refPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expanded playlist keeps the source's id and title, and the lines
                            // below copy its other metadata.
                            builder = new Playlist.PlaylistBuilder(refPlaylist.id, refPlaylist.title);

                            if (builder != null) {

                                String[] files = resources.getStringArray(expandedPlaylistFilesId);
                                String[] titles = resources.getStringArray(expandedPlaylistTitleId);
                                String[] descriptions = resources.getStringArray(expandedPlaylistDescriptionId);
                                String[] trackTypes = resources.getStringArray(expandedPlaylistTrackTypesId);

                                builder.description = refPlaylist.description;
                                builder.author = refPlaylist.author;
                                builder.category = refPlaylist.category;
                                builder.imageUrl = refPlaylist.imageUrl;

                                result = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during building is detected only after build returns, and it
                    // discards the result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                        return;
                    }

                    if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Replacing the shared playlist means a later SAVE writes the expanded
                            // version.
                            sharedPlaylist = result;
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Saving happens within the same intent, so SAVING and then SAVED or
                        // ERROR_SAVING follow EXPANDED.
                        if(saveAfterExpanding) {
                            savePlaylist(result, expandedPlaylistPath);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, refPlaylist.id);
                    }
                } else {
                    // With no shared playlist there is nothing to expand, so the error broadcast
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds at this moment, whether it was loaded,
                // expanded or set from outside.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sharedPlaylist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as soon as the intent arrives, while the worker is still
            // busy, so it can flag the running task instead of waiting in the queue.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if(fileTask != null) {
                    fileTask.state = Playlist.PlaylistFileTask.PlaylistLoaderState.CANCELLED;
                }

                if(builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent is still queued, cancel included; onHandleIntent then ignores the cancel
        // action.
        return super.onStartCommand(intent, flags, startId);
    }
}
