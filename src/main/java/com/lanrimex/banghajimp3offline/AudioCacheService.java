/*
 * Keeps a map of cached audio entries keyed by source URI, hands downloads to FileDownloader, and
 * loads or saves the map through the AudioCacheLoader and AudioCacheSaver services. Those workers
 * answer with local broadcasts. Four inner receivers, registered in onCreate, apply each answer to
 * currentCache and send AudioCache.* broadcasts to the rest of the app. Maps are also held in a
 * static registry keyed by file name, and a map is registered under its name before any save of it
 * starts. While downloads run, the service stays in the foreground. A counter tracks those
 * downloads, and when it falls to zero any unsaved changes are saved and foreground mode ends. The
 * loadingFilename and savingFilename fields stop a second load or save of the same name until the
 * first one reports back.
 */
package com.lanrimex.banghajimp3offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Registry of maps by file name, created on the first registerCache call. Being static, it is
     * shared by every instance of the service and outlives onDestroy, which clears only
     * currentCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the file whose map is currentCache; switchCache sets it. While it is empty,
     * selectCache carries the current entries over into the newly selected map instead of saving
     * them first.
     */
    private String currentFilename = "";

    /**
     * A file name to load once the running save reports back; it is cleared as soon as that name
     * is loaded.
     */
    private String queuedFilename = "";

    /**
     * Set on every status change of the current map and after each load or merge.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Set when the saver reports SAVED for savingFilename. For example, a change at 1000 and a
     * save at 1200 leave nothing unsaved, and a later change at 1300 makes the cache dirty again.
     */
    private long lastSaveTime;

    /**
     * First constructor argument of every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * URIs whose download is in flight. The set is reset to null each time its last entry is
     * removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of foreground notification starts minus the downloads that have ended. Receivers
     * clamp it at 0 and leave the foreground when it reaches 0.
     */
    private int activeDownloadCount;

    /**
     * Forwarded every status change after the broadcast, when it is non-null.
     */
    private StatusListener statusCallback;

    /**
     * Name of the load in flight. loadCache refuses to request the same name again until a LOADED,
     * CANCELLED or error result for it clears this field.
     */
    private String loadingFilename;

    /**
     * Name of the save in flight. startSaving refuses the same name until the saver reports back
     * for it.
     */
    private String savingFilename;

    /**
     * Attached to every map this service makes current. It turns a map's delete outcome into a
     * DELETED broadcast, or into an ERROR broadcast with a localized message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean result) {
            if (result) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Each change updates lastChangeTime, which marks the cache as unsaved, then broadcasts
     * STATUS_CHANGE and finally calls the optional external callback.
     */
    private StatusListener internalStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener is already set when this map is
     * built; declared below it, the map would receive null. onCreate attaches the status listener.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Assigned in onCreate. Every broadcast helper depends on it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationManager notificationManager;

    /**
     * Built once and reused, so the foreground notification and later progress updates change the
     * same builder, and any text set earlier persists until it is overwritten.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The four receivers are created and registered in onCreate, and unregistered and set to null
     * in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    public AudioCacheService() {
    }

    /**
     * Each queued download calls this once. Every call adds one to the counter and posts under the
     * same notification id, so the notification stays single while the count grows.
     */
    private void showForegroundNotification(final Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /* GENERIC UTILITIES */

    public static void registerCache(final String accountUuid, final AudioCacheMap cache) {
        // An empty or null name is ignored. A null cache unregisters the name, because
        // ConcurrentHashMap accepts no null values.
        if (accountUuid != null && accountUuid.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(accountUuid, cache);
                } else {
                    cacheMaps.remove(accountUuid);
                }
            }

        }
    }

    /**
     * Returns null for an empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(final String accountUuid) {
        AudioCacheMap cache = null;

        if (accountUuid != null && accountUuid.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(accountUuid);
        }

        return cache;
    }

    /**
     * Stores a "notfound_" plus name flag in the private "AudioCacheService" preferences, so later
     * mergeAndDeleteCache calls for that name do nothing. apply writes the change asynchronously.
     */
    private static void markFileNotFound(final Context context, final String accountUuid) {
        if (accountUuid != null && accountUuid.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + accountUuid, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * False when the name is empty or the flag was never written.
     */
    private static boolean isMarkedNotFound(final Context context, final String accountUuid) {
        boolean result = false;

        if (accountUuid != null && accountUuid.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);

            if (sharedPreferences != null) {
                result = sharedPreferences.getBoolean("notfound_" + accountUuid, false);
            }
        }

        return result;
    }

    /**
     * Starts a save of currentCache under currentFilename only when a change came after the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Tells listeners that a requested URI already has its file on disk, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs before switching away, so the outgoing map is stored and saved under the old name.
     */
    private void saveCurrentCache() {
        registerCache(currentFilename, currentCache);
        saveCache(currentFilename);
    }

    /**
     * Makes the map registered under accountUuid current and attaches this service's listeners.
     * When none is registered yet, a fresh map (holding the current entries when copyValues is
     * true) is registered and becomes current at once,
     * and its contents come later from AudioCacheLoader. When that load reports LOADED for the
     * current file, switchCache runs again with copyValues true. If the map registered under that
     * name is then a different object, the entries gathered in the meantime are merged into it.
     */
    private void switchCache(final String accountUuid, final boolean copyValues) {
        AudioCacheMap cache = getCache(accountUuid);

        if (cache == null) {
            AudioCacheMap previousCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (copyValues && previousCache != null) {
                currentCache.mergeFrom(previousCache);
            }
            currentCache.statusListener = internalStatusListener;

            registerCache(accountUuid, currentCache);
            // The new map is registered first, so if the load's LOADED result finds a different
            // map registered under this name, switchCache merges the interim entries into it.
            loadCache(accountUuid);
        } else {
            cache.deleteListener = deleteListener;
            cache.statusListener = internalStatusListener;

            if (copyValues && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }

            currentCache = cache;
        }

        // The LOADED handler accepts a plain load only when its name equals currentFilename. A
        // result for a name that is no longer selected is therefore ignored.
        currentFilename = accountUuid;
    }

    /**
     * A strict comparison: equal timestamps count as saved.
     */
    private boolean hasUnsavedChanges() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Uses the "audio_cache" channel, which onCreate creates on Android O and later. The
     * notification is ongoing, alerts only once and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            android.support.v4.app.NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);

            notificationBuilder = builder;
        }

        return notificationBuilder;
    }

    /**
     * Always saves currentCache, whatever map is registered under the given name. For example,
     * SAVE_CACHE with name "b" while "a" is current stores a's entries under "b".
     */
    private void saveCache(final String accountUuid) {
        startSaving(accountUuid, currentCache);
    }

    /**
     * Creates the set on first use, because it is set back to null whenever it empties.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(fromUri);
    }

    /**
     * Ignores an empty name and a name already being loaded. The contents arrive later, through
     * AudioCacheLoaderReceiver.
     */
    final void loadCache(final String accountUuid) {
        if (accountUuid != null && accountUuid.length() > 0 && !accountUuid.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", accountUuid);
            loadingFilename = accountUuid;
            startService(intent);

            // A name that was waiting for a save to finish needs no second load once it has been
            // requested here.
            if (accountUuid.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private void startSaving(final String accountUuid, final AudioCacheMap cache) {
        // The map is registered under the name before the saver starts. A second save of the same
        // name is refused until the first reports back.
        if (accountUuid != null && accountUuid.length() > 0 && cache != null && !accountUuid.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(accountUuid, cache);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", accountUuid);
            savingFilename = accountUuid;

            // ContextCompat starts the saver as a foreground service on Android O and later, and
            // as a plain service before that.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /* API */

    public final void setProgress(final String key, final int progress) {
        // This setter and the three below change only currentCache; after onDestroy sets it to
        // null they do nothing.
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressAndStatus(final String key, final int progress, final CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setProgressAndState(key, progress, state);
        }
    }

    public final void setStatus(final String key, final CacheItem.CacheState state) {
        if (currentCache != null) {
            currentCache.setState(key, state);
        }
    }

    public final void setCompleted(final String key, final boolean completed) {
        if (currentCache != null) {
            currentCache.setCompleted(key, completed);
        }
    }

    public final boolean queueDownload(final String fromUri, final boolean overwrite,
                                       final boolean autoPlay, final PendingIntent autoPlayIntent) {
        // A URI already in flight returns true without another request, notification or counter
        // change.
        boolean isAlreadyDownloading = isDownloadPending(fromUri);

        if (isAlreadyDownloading) {
            return true;
        }

        // Returns false for an empty URI, after onDestroy, or when nothing is cached and
        // NetworkState reports no connection.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // Without overwrite, an entry whose file still exists is marked READY and announced
            // instead of downloaded. If the file is gone, the code falls through to a fresh
            // download.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String toPath = currentCache.getPath(fromUri);
                File file = new File(toPath);

                if (file.exists()) {
                    currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            if (NetworkState.isConnected()) {
                currentCache.setState(fromUri, CacheItem.CacheState.QUEUED);

                // Creates the cache directory if it is missing; the boolean result of mkdirs is
                // not checked.
                File directory = new File(currentCache.getDirectory());
                directory.mkdirs();

                // The item records the temporary path, while the downloader is told the final path
                // in TO_PATH.
                String tempPath = currentCache.getTempPath(fromUri);
                currentCache.setTempPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", autoPlay);
                // Tags the download with the cache name, so FileDownloaderReceiver can tell later
                // whether the result belongs to the map that is then current.
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoPlayIntent != null) {
                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT", autoPlayIntent);
                }

                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.OVERWRITE", false);
                // text/html is passed to the downloader as the one unacceptable MIME type.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.lanrimex.banghajimp3offline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The counter rises before the download starts, and each download's end lowers it
                // in one of the receivers.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                // From here on, later calls for this URI return true at once, until a receiver
                // removes it.
                addPendingDownload(fromUri);

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        // Returns an empty string after onDestroy has cleared the map.
        return (currentCache != null ? currentCache.getDirectory() : "");
    }

    public final boolean downloadFile(final String fromUri) {
        // A plain download: the cached-file check applies, and there is no auto-play.
        return queueDownload(fromUri, false, false, null);
    }

    public final void cancelDownload(final String fromUri) {
        // Sends a cancel request only while the entry is QUEUED or DOWNLOADING. The state, the
        // pending set and the counter change when the downloader's CANCELLED broadcast comes back.
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = currentCache.getState(fromUri);

            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.lanrimex.banghajimp3offline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean deleteCache(final String fromUri) {
        // Returns false when NetworkState reports no connection, even though the deletion itself
        // is local.
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected()) {
            if (currentCache.isCached(fromUri)) {
                final String path = currentCache.getPath(fromUri);

                if (path != null && path.length() > 0) {
                    File file = new File(path);

                    if (file.exists()) {
                        // The task reports asynchronously. On success the entry is kept but marked
                        // not completed and READY, so the URI can be downloaded again.
                        FileDeleteTask.DeleteResultListener listener = new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onDeleteResult(final boolean result) {
                                if (result) {
                                    currentCache.setCompleted(fromUri, false);
                                    currentCache.setState(fromUri, CacheItem.CacheState.READY);

                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };

                        FileDeleteTask task = new FileDeleteTask(listener);
                        task.execute(path);
                    } else {
                        currentCache.setCompleted(fromUri, false);
                        currentCache.setState(fromUri, CacheItem.CacheState.READY);
                    }
                }

                // True means a cached entry was found. The outcome of any file deletion is
                // reported later by broadcast.
                return true;
            }
        }

        return false;
    }

    public final CacheItem getCacheItem(final String key) {
        // After onDestroy these getters fall back to CacheItem.empty(), false or an empty string.
        return (currentCache != null ? currentCache.getItem(key) : CacheItem.empty());
    }

    public final boolean hasCacheItem(final String key) {
        return (currentCache != null && currentCache.hasItem(key));
    }

    public final boolean isCached(final String key) {
        return (currentCache != null && currentCache.isCached(key));
    }

    public final String getCachePath(final String key) {
        return (currentCache != null ? currentCache.getPath(key) : "");
    }

    public final String getCacheFilename(final String key) {
        return (currentCache != null ? currentCache.getFilename(key) : "");
    }

    public final void mergeAndDeleteCache(final String fromFilename) {
        // The name must not be null. The request is skipped for the current file and for names
        // already flagged as not found. The loader's answer carries MERGE_AND_DELETE, and
        // AudioCacheLoaderReceiver handles it.
        if (fromFilename.length() > 0 && !isMarkedNotFound(this, fromFilename) && !fromFilename.equals(currentFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", fromFilename);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    public final void selectCache(final String filename) {
        // For example, with currentFilename "" selecting "a" merges the current entries into a's
        // map. With "a" current, selecting "b" saves under "a" and then switches without copying.
        // Reselecting "a" does nothing. The name must not be null.
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                // No cache file selected yet: keep the current entries in the new cache
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }

                saveCurrentCache();
            }

            // Also reached when currentCache is null after onDestroy, which makes a fresh map for
            // the name.
            switchCache(filename, false);
        }
    }

    /**
     * Sends the state as its enum name, so state must not be null.
     */
    final void broadcastStatusChange(final String key, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.STATUS", state.name());
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download, whether it came from FileDownloader or from AudioCacheUpdater.
     */
    final void broadcastDownloaded(final String key, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", key);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fromFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", fromFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fromFilename) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", fromFilename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE extra and no ERROR_MESSAGE, for failures that are not tied
     * to one entry.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String file, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloadPending(final String fromUri) {
        // False for a null URI and whenever no download is in flight, which is when the set is
        // null.
        return (pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri));
    }

    /* SERVICE OVERRIDES */

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The broadcast manager must exist before the receivers below register with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. Low importance, hidden on the lock
        // screen, and no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String notificationName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    notificationName, NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map, or one that is AudioCacheMap.EMPTY_CACHE, with a fresh one so
        // the setters have something to write into.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_CACHE) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        currentCache.statusListener = internalStatusListener;

        // Each receiver is created only if absent, so running this block again would not register
        // it twice.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Clears any leftover name that would otherwise block saves of that file.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same reset for loads.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so no broadcast reaches the service after its map
        // is detached below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before currentCache is cleared, because startSaving does nothing with a null
        // cache.
        saveIfChanged();

        // The map stays in the static registry, so its listeners are removed to stop it from
        // calling back into this destroyed service.
        if (currentCache != null) {
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }

        currentCache = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks Android to call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Every start intent must carry an action, because it is compared with equals directly.
        String action = intent.getAction();

        if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.START")) {
            // Just starting up. Nothing to do beyond initialization in onCreate()
        } else if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.LOAD_CACHE")) {
            String accountUuid = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

            // An empty FILENAME falls back to the current file. If both are empty, loadCache
            // ignores the request.
            if ((accountUuid == null || accountUuid.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                accountUuid = currentFilename;
            }

            loadCache(accountUuid);
        } else if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.SAVE_CACHE")) {
            String accountUuid = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

            if ((accountUuid == null || accountUuid.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                accountUuid = currentFilename;
            }

            // For example, with ONLY_IF_CHANGED true and lastChangeTime 500 against lastSaveTime
            // 900, no save starts. Without the flag, a save always starts, unless the same name is
            // already saving.
            if (!intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(accountUuid);
            }
        } else if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD")) {
            // The result of queueDownload is discarded here; a failed request leaves no trace
            // beyond the return value.
            queueDownload(intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.lanrimex.banghajimp3offline.AudioCache.action.DELETE")) {
            deleteCache(intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI"));
        }

        // START_NOT_STICKY: the service is not restarted after the process is killed unless new
        // start intents are waiting.
        return START_NOT_STICKY;
    }

    /* RECEIVERS */

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Results count only when their FILENAME matches savingFilename; answers for any other
            // name are ignored.
            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    // From this moment hasUnsavedChanges is false until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FILENAME", fromFilename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Every outcome here clears savingFilename so the next save of that name can
                    // start, and then loads any queued file.
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    // A cancelled save is passed on as AudioCache CANCELLED with the file name.
                    broadcastCancelled(fromFilename);
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

                if (fromFilename != null && fromFilename.equals(savingFilename)) {
                    // A failed save is passed on only as the generic ERROR, without the file name.
                    broadcastError();
                    savingFilename = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Loads come in two kinds: plain loads of the current file, and merge-and-delete loads
            // started by mergeAndDeleteCache.
            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

                if (fromFilename != null && fromFilename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {
                        boolean deleted = false;

                        // Merge the loaded cache with the current one, then delete its file
                        if (fromFilename.length() > 0 && !fromFilename.equals(currentFilename)) {
                            // Work happens only when a map is registered under the loaded name.
                            // Otherwise deleted stays false and nothing is broadcast.
                            AudioCacheMap cache = getCache(fromFilename);

                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener = deleteListener;
                                    cache.statusListener = internalStatusListener;

                                    // The current entries are merged into the loaded map, and that
                                    // map becomes current under currentFilename. It stays
                                    // registered under both names until the removal below.
                                    if (cache != currentCache && currentCache != null) {
                                        cache.mergeFrom(currentCache);
                                    }

                                    currentCache = cache;
                                    registerCache(currentFilename, currentCache);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(fromFilename);
                                String path = file.getAbsolutePath();

                                if (file.exists()) {
                                    // The outcome of deleting the merged file is ignored.
                                    FileDeleteTask.DeleteResultListener listener = new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult(final boolean result) {
                                        }
                                    };

                                    FileDeleteTask task = new FileDeleteTask(listener);
                                    task.execute(path);
                                }

                                // Flags the name so later mergeAndDeleteCache calls for it do
                                // nothing.
                                markFileNotFound(AudioCacheService.this, fromFilename);

                                if (fromFilename != null && fromFilename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fromFilename);
                                }

                                deleted = true;
                            }
                        }

                        if (deleted) {
                            // The merged map now differs from what was saved, so it is marked as
                            // unsaved.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(fromFilename);
                        }
                    } else if (fromFilename.equals(currentFilename)) {
                        // Passing true keeps entries gathered while the load ran, if the loader
                        // registered a different map under this name.
                        switchCache(fromFilename, true);

                        if (fromFilename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fromFilename);
                        // Only this plain-load path clears loadingFilename.
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");

                // Ignored unless it answers the load in flight.
                if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                    broadcastCancelled(fromFilename);
                    loadingFilename = "";
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.MERGE_AND_DELETE", false);

                // A missing merge source is only flagged, so it is not requested again. A missing
                // current file is reported as a generic ERROR.
                if (mergeAndDelete) {
                    markFileNotFound(AudioCacheService.this, fromFilename);
                } else {
                    if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped without a broadcast.
                if (!mergeAndDelete) {
                    if (fromFilename != null && fromFilename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }

    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Handles AudioCacheUpdater results. This service starts that updater for downloads
            // tagged with a cache file other than the current one.
            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.PATH");

                    // Auto-play happens here only if the request still carries AUTOPLAY true. A
                    // PendingIntent that was cancelled is skipped without error.
                    if (intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Only a download this service still counts lowers the counter. For example,
                    // with 2 active it drops to 1 and the notification stays. From 1 it drops to
                    // 0, which saves and leaves the foreground.
                    if (isDownloadPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);
                        activeDownloadCount--;

                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else if (!currentCache.hasItem(key)) {
                        // With an item in currentCache, FileDownloaderReceiver has reported it.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.KEY");

                // A cancelled or failed update gets the same bookkeeping as a finished one,
                // without a DOWNLOADED broadcast.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.KEY");

                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloadCount--;

                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }

    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // isCurrent is true only when the download was started while this same cache file was
            // current.
            String fromFilename = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = (fromFilename != null && fromFilename.equals(currentFilename));

            if ("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    // currentCache is non-null here, because onDestroy unregisters this receiver
                    // before clearing it. The update is applied if the file matches or the URI
                    // already has an entry in the current map.
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH");

                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Downloads that were not started by queueDownload also become pending
                        // here, so their end also lowers the counter.
                        addPendingDownload(fromUri);

                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }

            if ("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH");

                        // The state change goes through internalStatusListener, which marks the
                        // cache as unsaved and broadcasts STATUS_CHANGE.
                        currentCache.setCompleted(fromUri, true);
                        currentCache.setState(fromUri, CacheItem.CacheState.DOWNLOADED);

                        boolean autoPlay = intent.getBooleanExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);

                        if (autoPlay) {
                            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT");

                            if (autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Read before the removal below, which would otherwise make
                        // isDownloadPending false. For example, a pending URI from another file
                        // still lowers the counter.
                        boolean cancelNotification = (isCurrent || isDownloadPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // The broadcast is sent after the pending set is updated, so a listener
                        // that checks isDownloadPending already sees false.
                        broadcastDownloaded(fromUri, toPath);

                        if (cancelNotification) {
                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded in that file by AudioCacheUpdater
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH");

                        // Nothing is forwarded unless the cache name, the URI and the path are all
                        // non-empty.
                        if (fromFilename != null && !fromFilename.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.lanrimex.banghajimp3offline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The extras of the downloader broadcast are copied first, so
                                // AUTOPLAY and AUTOPLAY_INTENT travel with the request. The
                                // extras put afterwards overwrite any copied values of the same
                                // names.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            // A track with an item in currentCache was auto-played above already.
                            if (currentCache.hasItem(fromUri)) {
                                updateIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);
                            }

                            updateIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUDIO_CACHE_FILENAME", fromFilename);
                            updateIntent.putExtra("com.lanrimex.banghajimp3offline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PATH", toPath);

                            // Started as a foreground service through ContextCompat. Its SAVED,
                            // CANCELLED or ERROR broadcast returns to AudioCacheUpdaterReceiver
                            // with the KEY and PATH set here.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long totalBytes = intent.getLongExtra("com.lanrimex.banghajimp3offline.extra.TOTAL_BYTES", 0);
                        long progressBytes = intent.getLongExtra("com.lanrimex.banghajimp3offline.extra.PROGRESS_BYTES", 0);
                        String toPath = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.TO_PATH");

                        if (toPath == null) {
                            toPath = "";
                        }

                        // Keeps only the last path segment, trying '/' before '\\'. For example,
                        // "/music/a/song.mp3" becomes "song.mp3", and a path with neither
                        // separator is shown whole.
                        int startIndex = toPath.lastIndexOf('/');

                        if (startIndex < 0) {
                            startIndex = toPath.lastIndexOf('\\');
                        }

                        if (startIndex >= 0) {
                            startIndex++;

                            toPath = toPath.substring(startIndex);
                        }

                        NotificationCompat.Builder builder = getNotificationBuilder();
                        // The byte counts are cast to int, so sizes above Integer.MAX_VALUE do not
                        // fit and wrap.
                        Notification notification =
                                builder.setContentText(toPath)
                                        .setProgress((int) totalBytes, (int) progressBytes, false)
                                        .build();
                        // Uses the foreground notification's id, so the progress replaces the
                        // content of that same notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // The CANCELLED state also goes through internalStatusListener and marks
                        // the cache as unsaved.
                        currentCache.setState(fromUri, CacheItem.CacheState.CANCELLED);

                        // Only a download that is current or still pending lowers the counter.
                        // Others only change state.
                        boolean cancelNotification = (isCurrent || isDownloadPending(fromUri));

                        if (cancelNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.lanrimex.banghajimp3offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || currentCache.hasItem(fromUri)) {
                        // Sends the downloader's message when there is one, otherwise the generic
                        // error.
                        currentCache.setState(fromUri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.lanrimex.banghajimp3offline.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }

                        // Same counter rule as for cancellation: current or pending downloads
                        // only.
                        boolean cancelNotification = (isCurrent || isDownloadPending(fromUri));

                        if (cancelNotification) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            activeDownloadCount--;

                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }

    }
}
