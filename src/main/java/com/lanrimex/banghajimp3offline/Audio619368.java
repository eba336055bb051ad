/*
 * Audio player screen that shows a playlist in a RecyclerView and drives playback through a bound
 * AudioService by sending it action intents. onStart binds the playback and cache services and
 * registers three local broadcast receivers, and onStop undoes all of it. Playlist loading,
 * expansion and saving go through Audio619368_PlaylistManager: the activity starts it with an
 * intent and hands the playlist over through its static current-playlist accessors, and the
 * results come back as broadcasts. Service callbacks and broadcasts then refresh the seek bar,
 * time labels, track title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences and are copied onto both this screen's playlist and the service's playlist. A
 * per-track context menu dispatches ringtone setting after permission checks, sharing, track-info
 * dialogs and cache actions.
 */
package com.lanrimex.banghajimp3offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio619368 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

    private static boolean enabled = true;


    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the current theme
     * style is "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * Resource id of the app name, -1 until onCreate resolves it; the share actions use it for the
     * fallback "listening to" text when no track text exists.
     */
    int appNameResId = -1;
    private int toolbarColor;


    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) waiting on a permission dialog, the
     * settings screen or a permission result; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track waiting alongside pendingRequestCode; onActivityResult
     * retries only when both values differ from -1.
     */
    private int pendingRequestItem = -1;

    /**
     * Last text passed to setTrackTitle. Comparing it with the no_track string tells whether a
     * real title or an error message is on screen. It is saved across recreation.
     */
    private String statusText;



    // Receivers and bound services
    private AudioService audioService;
    /**
     * True from onServiceConnected until the service disconnects or onStop unbinds.
     */
    private boolean serviceBound;
    /**
     * When set, track 0 is played once both the service and the playlist are available; it is
     * cleared after that attempt, and onCreate resets it to false.
     */
    private boolean startPlaybackPending;
    /**
     * Null until the cache connection arrives; callers that need it while it is null fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;


    /**
     * True when the track arrays must be expanded by the playlist manager. In that case the
     * playlist is loaded from and saved to the JSON file instead of being built directly from
     * resources.
     */
    private boolean playlistExpandable;
    /**
     * Set when the base class retains a configuration instance, cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action of the options menu; null until the menu is built, or when the screen has no
     * refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it later. It is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps its refresh item; this is only set for expandable playlists.
     */
    private boolean needRefreshAction;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1. It is consumed once,
     * either when the service connects or when the adapter is refreshed, whichever finds both
     * playlist and service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Reused so a new message replaces the text of the one already showing instead of stacking
     * toasts.
     */
    private Toast toast = null;
    /**
     * Tint for transport buttons and labels. The default is white at alpha 0xDF (about 87%) until
     * applyToolbarTheme replaces it.
     */
    private int normalColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; it starts equal to
     * normalColor unless the toolbar theme supplies an accent.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * Set as soon as bindService is called, before any connection arrives. onStart uses it to
     * avoid binding twice, and onStop uses it to unbind even if the connection never completed.
     */
    private boolean serviceBindRequested = false;

    /**
     * Set from the return value of bindService in onStart and again by the connection callback;
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;


    // Menu item control
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    private boolean shareActionVisible = true;

    /**
     * True while the track-info dialog (id 2) is open; it is saved so a recreated activity can
     * refill the dialog and can skip the one-day cache age on reload.
     */
    boolean showingTrackInfo;


    /**
     * Visibility that the next blinker tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread; task callbacks post dialog work through it so
     * the dialogs are touched on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Connection to AudioService. On connect it reconciles the service's playlist with this
     * screen's playlist, then plays any pending track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the result may be null, which is why
            // every later step checks audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Update the user interface in case we are connected while the service is already running
            refreshPlayerUi();

            // If the service is paused on this playlist, resume blinking the time label so the
            // paused state is visible after reconnecting.
            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing queued, so it receives this playlist without autoplay;
                // startPosition 0 means playback will start from the beginning.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // The service already holds an equivalent playlist, so its object replaces
                    // ours. The list then shows the service's live current index and state, and
                    // the adapter is pointed at that shared object.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // An explicit autoplay track takes precedence over the generic pending start; both
                // flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else {
                    if (startPlaybackPending) {
                        playTrack(0);
                        startPlaybackPending = false;
                    }
                }
            }

            // The indicators are redrawn here because the modes may fall back to service values
            // when preferences return nothing.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService itself is kept; callers still check isPlayingCurrentPlaylist before
            // using it.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used for downloads, cache progress and deletion of cached
     * files.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Points the cache service at the shared cache file first, then passes it this
            // screen's own cache file name, in that order.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Audio619368_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropped together with the connection so nothing keeps data from the old cache
            // service.
            pendingMetadata = null;
        }
    };

    private AudioCacheApi pendingMetadata;

    // Blinker to toggle the visibility of the time text
    private TitleBlinker blinker = new TitleBlinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the progress bar and time indicators
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the position from the service and moves the seek bar and label. While the service
        // reports playing it re-posts itself every 1000 ms, so the loop ends by itself once
        // playback stops.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service could not report one.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        // Unable to query position -- reset...
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Recursively update the display while the audio is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Receiver for messages sent back from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistMatch is true when the service holds the same playlist or no playlist at
                // all, and false when the service is not bound. Only in the true case is the
                // service given the new list.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null) {
                        playlistMatch = playlist.isSamePlaylist(Audio619368.this.playlist);
                    } else {
                        playlistMatch = true;
                    }
                }

                // Update the UI

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio619368_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the service's current track and state over into the loaded list
                    // before it is shown.
                    mergeCurrentPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the merged list back through the manager so the saved file reflects
                    // the current modes and index.
                    savePlaylist();

                    // Update the service
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();
                    // As in onServiceConnected, a paused service on this playlist restarts the
                    // blinking after the UI refresh.
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }

            } else if ("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file exists (missing or older than the requested maximum age),
                // so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded case, except nothing is saved here; expandPlaylist asks
                // the manager to save after expanding.
                boolean playlistMatch = false;
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    if (playlist != null) {
                        playlistMatch = playlist.isSamePlaylist(Audio619368.this.playlist);
                    } else {
                        playlistMatch = true;
                    }
                }

                // Update the UI

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio619368_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeCurrentPlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Update the service
                    if (playlistMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh animation stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus constant, otherwise valueOf throws
                // IllegalArgumentException; only ERROR_EXPANDING changes the UI.
                String statusString = intent.getStringExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles a newly loaded playlist with what the service is playing. If the service plays
     * another list, its current item is located in the new list first by item, then by URI. For
     * example, if the service's list reports index -1 and its current item sits at position 2 of
     * the new list, the new list's current index becomes 2.
     */
    private void mergeCurrentPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list is identical to the old one, the index search is skipped
                // and only the state is copied.
                if (!serviceList.isIdentical(this.playlist)) {
                    // The service plays another playlist; only continue if it matches the new one
                    if (!serviceList.isSamePlaylist(playlist)) {
                        // The service is playing an unrelated playlist, so neither the new list
                        // nor the service is changed.
                        return;
                    }

                    int index = serviceList.getCurrentIndex();
                    // The service list's own index is trusted only if the item at that index is
                    // the item the service is actually on; otherwise the item is searched for in
                    // the new list.
                    if ((index == -1) || (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves its current index
                    // untouched.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The playback state is copied so rows can show playing or paused marks for the
                // current track.
                playlist.state = audioService
                        .getState();
            }

            // Reached whenever the service and playlist exist and the early return was not taken,
            // even when the service had no list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Save the playlist to a file.
     */
    private void savePlaylist() {
        // The manager takes the playlist from its static slot, so setCurrentPlaylist must run
        // before startService.
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.SAVE",
                null, this, Audio619368_PlaylistManager.class);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619368_playlist.json");

        Audio619368_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Receiver for messages sent back from the audio service
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only interested in messages related to the current playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.STATE");
                intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState; a missing extra gives null, and
                // valueOf then throws NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again if a Stopped broadcast
                        // arrives before refreshPlayerUi has run.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Any shown title is cleared on stop; when the no_track placeholder is
                        // showing, it is left as it is.
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            // Clear the shown track title
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the pause button already and resets the bar, so the controls
                    // look active while the track loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }


                // Rows are redrawn after every state change so the playing or paused mark follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder. A non-empty text that arrives
                // while the service is stopped and a real title or error is showing is blanked
                // instead.
                if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
                    nowPlaying = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // If the service has just stopped but we're retaining an error message, don't
                        // update the display
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);

            } else if ("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lanrimex.banghajimp3offline.broadcast.ERROR".equals(action)) {
                // Error text is shown in the title area, where it stays until another state or
                // now-playing broadcast replaces it.
                String statusString = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    setTrackTitle(statusString);
                }
            }
        }
    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (3) once storage write
     * permission is held. Without it, the method either explains first or asks directly, using the
     * type as request code so onRequestPermissionsResult can resume with pendingRequestItem.
     */
    private void setRingtoneWithPermission(int type, int position) {
        // Check for external storage write permission
        pendingRequestCode = type;
        pendingRequestItem = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // The system wants an explanation first, so a confirmation dialog runs before the
            // request; declining or cancelling clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Audio619368.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    }
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingRequestItem = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                            }
                        }
                );
                return;
            }
            // The type doubles as the request code; onRequestPermissionsResult has matching cases
            // 1 to 3.
            ActivityCompat.requestPermissions(this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }

        // Maps the menu group number to the RingtoneManager type; any other value does nothing,
        // and only the pending values are cleared.
        switch (type) {
            case 1:
                startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }

    /**
     * Request permission to set the ringtone/etc. of the device.
     *
     * @param requestCode specifies which ringtone type (ringtone/notification/alarm).
     * @param itemId      specifies which audio item.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        // Opens the system screen for modifying system settings for this package. Request code 50
        // is what onActivityResult checks before retrying the stored request.
        pendingRequestCode = requestCode;
        pendingRequestItem = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanrimex.banghajimp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingRequestItem = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestItem = -1;
                    }
                }
        );
    }

    /**
     * Show the provided message in a Toast.
     *
     * @param message the text to display.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Resolves the tint colors and applies them to the control bar. -1 means no title color was
     * supplied, so it is read from the toolbar theme attribute when that theme exists.
     */
    private void applyToolbarTheme(int titleTextColor) {
        // Try to set the icon color to match the "Toolbar.Title" style
        if (titleTextColor == -1) {
            int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalColor = ThemeAttrs.getTitleColor(ThemeAttrs.getTheme(this, toolbarThemeId));
            }
        } else {
            normalColor = titleTextColor;
        }
        // The accent starts as the normal color and is replaced only when a toolbar theme can
        // supply one.
        accentColor = normalColor;

        // See if we need to apply accent colors
        int toolbarThemeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            accentColor = ThemeAttrs.getAccentColor(ThemeAttrs.getTheme(this, toolbarThemeId), normalColor);
        }

        // Apply to the appropriate items
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(normalColor);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the normal color; SEQUENTIAL, and any other
     * value, resets the icon and tints it with the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SHUFFLE:
                    ib.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    ib.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp)
                    );
                    ib.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ALL_TRACKS and OFF use the plain repeat icon.
     * Only OFF uses the accent tint, the others use the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp)
                    );
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iv.setColorFilter(
                            ThemeAttrs.resolveColor(this, R.attr.colorPrimary)
                    );
                    iv.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp)
                    );
                    iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode to the service, the playlist and the indicator, then stores it under
     * "REPEAT_MODE". getRepeatMode reads preferences first, so the stored value decides what later
     * screens show. commit writes synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Set the playlist mode.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save the new value to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Set the shuffle mode of the current playlist, including the UI indicator.
     *
     * @param mode    the new shuffle mode for the playlist. If the playlist is in "shuffle" mode, also
     *                shuffles the playlist.
     * @param message an optional message that will be toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Set the playlist mode.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffle = true;
                if (playlist != null) {
                    // The service list is reshuffled only when hasSameOrder reports that its order
                    // differs from this screen's list.
                    if (serviceList.hasSameOrder(playlist)) {
                        shuffle = false;
                    }
                }

                if (shuffle) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Save the new value to shared preferences.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Show a confirmation dialog.
     *
     * @param message   an optional message.
     * @param listener  the OnClickListener to invoke when a button is clicked.
     * @param cancelListener the listener to invoke when the dialog is canceled.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only while playing and the service
     * holds this playlist; otherwise play shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean disablePlayPause = ((!playing) || (!isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (disablePlayPause) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (disablePlayPause) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * True for a non-null value that differs from the one a stream-metadata error last recorded,
     * so a live stream that just failed is not queried again.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Receives the metadata of a live stream.
     */
    private class StreamMetadataCallback implements LiveStreamMetadataTask.TrackLoadListener {
        final AudioItem audioItem;

        StreamMetadataCallback(AudioItem item) {
            audioItem = item;
        }

        @Override
        public void onError(String html, int code) {
            // Clearing the task and item lets a later request start. The failing value is stored
            // so hasNewHtml can skip the same stream, and the progress dialog is closed on the
            // main thread.
            pendingTrackInfoItem = null;
            trackInfoTask = null;
            lastBadHtml = html;
            if (handler != null) {
                handler.post(new AudioInfoErrorRunnable());
            }
        }

        @Override
        public void onMetadataLoaded(StreamMetadata streamMetadata) {
            // showTrackInfo posts its own work to the handler, so this may be called from any
            // thread.
            showTrackInfo(audioItem, streamMetadata);
        }
    }

    /**
     * Receives the tag info of a local or remote audio file.
     */
    private class AudioInfoCallback implements TrackInfoCallback {
        final AudioItem audioItem;

        AudioInfoCallback(AudioItem item) {
            audioItem = item;
        }

        public void onInfoError(String url) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new AudioTrackRunnable(audioItem));
            }
        }

        @Override
        public void onTrackInfo(final TrackMetadata info) {
            // A null result is handled the same as an error.
            if (info == null) {
                onInfoError(null);
                return;
            }
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Closes the progress dialog (id 3) and fills the fields that
                        // onPrepareDialog reads before opening the info dialog (id 2).
                        removeDialog(3);

                        // An empty tag title falls back to the playlist title; the description
                        // always comes from the playlist item.
                        if ((info.title != null) && (info.title.length() > 0)) {
                            trackInfoTitle = info.title;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoAlbum = info.album;
                        trackInfoArtist = info.artist;
                        trackInfoYear = info.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = audioItem.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Shows the basic track info of an item whose tags could not be read.
     */
    private class AudioTrackRunnable implements Runnable {
        final AudioItem audioItem;

        AudioTrackRunnable(AudioItem item) {
            audioItem = item;
        }

        @Override
        public void run() {
            removeDialog(3);
            showTrackInfo(audioItem, StreamMetadata.empty());
        }
    }

    /**
     * Closes the waiting dialog when no track info is available.
     */
    private class AudioInfoErrorRunnable implements Runnable {
        @Override
        public void run() {
            removeDialog(3);
        }
    }


    /**
     * Fills the track-info fields and opens dialog 2 on the main thread. Stream details are added
     * only when real metadata is given, detected by an identity check against
     * StreamMetadata.empty().
     */
    void showTrackInfo(AudioItem item, StreamMetadata metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        // Generate text for the AudioItem description of a stream.
                        if (metadata.getSongTitle().length() > 0) {
                            // Example: item title "Radio One" and song title "Song" give "Radio
                            // One", two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online or offline from status being non-zero or zero,
                        // current and unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream entries never show artist, album or year, so onPrepareDialog hides
                    // those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Vertical scroll of the info dialog; it is saved in onSaveInstanceState and restored by the
     * post in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. They are filled before showDialog(2) and
     * saved in the instance state so a recreated activity can show the same dialog again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable so a recreated activity knows
     * a lookup was in progress, and cleared when the lookup ends or is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Written from task callbacks and read on the main thread; volatile makes the latest write
     * visible to those reads.
     */
    volatile String lastBadHtml;

    /**
     * Records the text in statusText even when the view is missing, so later comparisons and saved
     * state stay accurate.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }



    /**
     * Rebuilds the playlist from the resource arrays. An empty base list with the current modes
     * goes into the manager's static slot, and the EXPAND intent carries the array ids. The
     * manager saves the result to the JSON file and answers with PLAYLIST_EXPANDED or ERROR, both
     * of which stop the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio619368_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio619368/playlist_1066690_893159_619368";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        final Playlist basePlaylist = builder.build();
        Audio619368_PlaylistManager.setCurrentPlaylist(basePlaylist);

        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619368_track_files);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619368_track_titles);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619368_track_descriptions);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619368_track_types);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619368_playlist.json");
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as both click and context-menu
     * listener, or swaps in the current playlist. It then restores the scroll position and runs
     * any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio619368
            ));
        } else {
            PlaylistAdapter podcastAdapter = (PlaylistAdapter) adapter;
            if (podcastAdapter != null) {
                // Update the data underlying the playlist.
                podcastAdapter.setPlaylist(playlist);
            }
        }
        restoreListIndex();

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only if the service is stopped, or paused on a different playlist;
                // a track already paused from this list is left alone. Example: service paused on
                // this list with autoPlayTrack 3, so nothing plays, but the request is still
                // consumed.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (!playlistMatch))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (startPlaybackPending) {
                    boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && (!playlistMatch))) {
                        playTrack(0);
                    }
                }
            }
            // Cleared only when both playlist and service existed; otherwise the flag waits for
            // onServiceConnected.
            startPlaybackPending = false;
        }
    }

    /**
     * The group id selects the action and the item id is the track position, matching
     * menu.add(group, position, ...) in onCreateItemContextMenu. Unknown groups and item id -1 go
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Setting a ringtone needs the system-settings write right first; without
                        // it the user is sent to the settings screen and the request is kept
                        // pending.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4: {
                    if (shareMenuEnabled) {
                        int errorId = 0;
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String nowPlaying = buildNowPlayingText(audioItem);
                                // buildNowPlayingText returns the bare "listening to" string when
                                // the track has neither title nor URI, and in that case the app
                                // name is used instead.
                                if (nowPlaying.equals(getString(R.string.listening_to, ""))) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                errorId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorId = R.string.error_no_playlist;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        } else if (errorId != 0) {
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
                case 6: {

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            // Queue the audio item for download and start playback when download finishes.

                            int rc = RequestCodes.next();
                            String prefix = Audio619368_PlaylistManager.getPrefsName();
                            String itemTitle = audioItem.title;

                            Intent intent = new Intent("com.lanrimex.banghajimp3offline.audio.action.PLAY",
                                    null, this, AudioService.class);

                            // Get the track info from the playlist.
                            intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if ((itemTitle != null) && (!itemTitle.isEmpty())) {
                                intent.putExtra("com.lanrimex.banghajimp3offline.extra.TITLE", itemTitle);
                            }

                            // Intent that lets the playlist manager reload the playlist.
                            Intent expandIntent = Audio619368_PlaylistManager.createLoadIntent(this,
                                    "Audio619368_playlist.json");
                            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
                                    this, RequestCodes.next(),
                                    expandIntent, 0
                            ));

                            // The play intent is sent once the download is complete.
                            PendingIntent pi = PendingIntent.getService(this, rc,
                                    intent, 0);
                            if (pi != null) {

                                // A bound cache service is called directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent that carries
                                // the same PendingIntent as its autoplay action.
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri, false, true, pi);
                                } else {
                                    // Queue a download of the file and include the pending intent which will
                                    // be sent after the download completes.
                                    intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);

                                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT", pi);
                                    startService(intent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Group 12 only downloads, with autoplay off; live streams and items that are not
                // cacheable are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if ((audioItem != null) && audioItem.isCacheable() && (!audioItem.type.isLiveStream())) {
                            // Queue the audio item for download.
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                }
                // Group 13 cancels a download, and only while the cache service is bound; there is
                // no intent fallback here.
                case 13: {
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                }

                // Groups 14 and 15 both start the selected track.
                case 14:
                case 15: {
                    playTrack(itemId);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Group 16 pauses, but only when the selected row is the current track of the
                // playlist the service holds.
                case 16: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatch = playlist.isCurrentIndex(itemId);

                        if ((playlistMatch && trackMatch)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Pause the track.
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }

                // Group 17 stops under the same condition as pause.
                case 17: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatch = (playlist.isCurrentIndex(itemId));

                        if (playlistMatch && trackMatch) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Stop the track.
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Group 18 rewinds. For the current track it seeks the service to 0 and also
                // resets the cached progress; for any other track only the stored progress is
                // reset, which needs the bound cache service.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean playlistMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean trackMatch = (playlist.isCurrentIndex(itemId));

                        boolean refresh = false;
                        if (playlistMatch && trackMatch) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Rewind the track.
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                            }

                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemId), 0);

                                refresh = true;
                            }
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Group 19 deletes the cached file, directly when bound or through a DELETE intent
                // otherwise.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                        }
                    }
                    break;
                }


                default: {
                    return super.onContextItemSelected(item);
                }
            }
            // Every handled group reports the event as consumed, even when its conditions stopped
            // it from doing anything.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the share text. Title "Song" with album "Album" and artist "Artist" gives "Song
     * (Album, Artist)". A remote track appends its URI, a track without a title uses only its URI,
     * and the result is wrapped in the listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlaying = "";

        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                nowPlaying = track.title;

                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The parentheses appear only when at least one of album, artist or year exists,
                // with the parts in that fixed order and separated by commas.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";

                    if (hasAlbum) {
                        // Album name
                        nowPlaying += album;

                        if (hasArtist) {
                            // Artist name
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        // Artist name
                        nowPlaying += artist;

                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        // Year
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (track.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else if (((track.uri != null) && (track.uri.length() > 0))) {
                nowPlaying = track.uri;
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Makes the track current on this list and sends the service a play intent for that index. The
     * item is looked up through the adapter, so nothing happens before the adapter exists or while
     * the service is unbound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            serviceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Cleared so the next setTrackTitle looks the view up again.
            trackTitleView = null; // Since service has new track.

            // If the service is not bound yet, the same play intent is used to bind; the UI then
            // refreshes from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers pass only the three constants.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Checks external storage, the playlist, the index, live streams, and telephony for the
     * ringtone type, in that order, and toasts the first failure. Otherwise it starts
     * SetRingtoneService with the item, the playlist folder and the type.
     */
    private void startSetRingtone(int trackIndex, final int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Devices without a phone radio cannot take a ringtone; notification and
                        // alarm sounds are still allowed.
                        if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds the row menu. Group ids 1 to 4 and 6 match the cases in onContextItemSelected, and
     * each item id is the row position so the handler knows which track was chosen.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry appears only on devices with telephony, matching the check in
                // startSetRingtone.
                if (ringtoneMenuEnabled && hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
                }


            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position (RecyclerView reports -1 for no position) is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeMillis. The
     * answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers expansion.
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.action.LOAD",
                null, this, Audio619368_PlaylistManager.class);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619368_playlist.json");
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * A fixed preference file name, so the modes stored here are shared with anything else that
     * opens the same name. The list position instead uses getPreferences, which is tied to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Defaults to OFF when nothing is stored; a stored name that matches no constant makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(
                            "REPEAT_MODE", Playlist.RepeatMode.OFF.name()
                    )
            );
        }
        return mode;
    }

    /**
     * Defaults to SEQUENTIAL when nothing is stored, with the same valueOf rule as the repeat
     * mode.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(
                            "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()
                    )
            );
        }
        return mode;
    }

    /**
     * Preferences win. The playlist, then the service, then OFF are used only if the loader
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Try to first load the mode from the shared preferences.
        Playlist.RepeatMode mode = loadRepeatMode();

        // If unable to load from the preferences, see if the current playlist will have an opinion...
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Retrieve the saved shuffle mode for the service.
     *
     * @return the ShuffleMode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Try to first load the mode from the shared preferences.
        Playlist.ShuffleMode mode = loadShuffleMode();

        // If unable to load from the preferences, see if the current playlist will have an opinion...
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }



    /**
     * Restore the saved index of the list and re-scroll to that position.
     */
    private void restoreListIndex() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Save the list state and current playing track.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Check if the current playlist is the same one that is playing in the service.
     *
     * @return true if it is, false otherwise.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Check if the app can write settings; always true before Android M.
     *
     * @return true if the app can write to the settings, false otherwise.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Assumes telephony when the manager is unavailable; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * When the menu item exists, its action view is expanded as the animation; otherwise the
     * request is remembered in refreshAnimating until onCreateOptionsMenu runs.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Synchronises the controls with the service. If the service is absent or on another playlist,
     * everything resets to "0:00" and no_track. Otherwise the bar gets the duration as maximum and
     * the current position, the title is set when missing, and progressUpdater starts if playing.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Update the play/pause controls, if possible
        if (seekBar != null) {
            if ((audioService == null) || (!isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Set up the duration and position so that it looks like the track is currently playing
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // A title is kept if one is already shown and is not the placeholder, so an
                    // error or the last title is not overwritten.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String slidingTimeString;
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        slidingTimeString = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        slidingTimeString = "0:00";
                    }
                    setCurrentTimeText(slidingTimeString);

                    String totalTimeString = "0:00";
                    int totalTime = audioService.getDuration();
                    // A duration of -1 leaves the total as "0:00".
                    if (totalTime != -1) {
                        totalTimeString = TimeFormat.format(totalTime);
                    }
                    setTotalTimeText(totalTimeString);

                    // Recursively update the display while the audio is playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Audio is not playing, just reset the display
                    seekBar.setProgress(0);
                }

                // Detect when the user freehand changes the seekbar
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean userInitiated) {
                        // Only user drags count. The service seeks only when it plays this
                        // playlist, while the label follows the drag in either case.
                        if (userInitiated && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Unused
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Stops the blinker and leaves the time visible; nothing happens if the time view was never
     * found.
     */
    private void stopBlinking() {
        if ((blinker != null) &&
                (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens for up navigation come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Specify whether this activity is a detail activity or not.
     *
     * @return true if it is, false otherwise.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619368_activity_title);
    }

    /**
     * A swatchColor of -1 leaves the control bar background unchanged; the title color is passed
     * on to applyToolbarTheme, where -1 means read it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, int titleTextColor) {
        // A swatchColor of -1 leaves the control background as it is; the title color is applied
        // either way.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(titleTextColor);
    }

    /**
     * Inflates the controls, wires the click listeners, restores saved dialog and status state,
     * and then either starts loading the playlist or, if the manager is already loading, only
     * restores the refresh flags. It finishes with volume routing, ad banner and theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619368_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, which makes the inflated layout keep the id from its own root;
            // onToolbarSwatchReady later finds the controls by R.id.music_controls.
            stub.setInflatedId(-1);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }
        indicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // Point to the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout is expected to contain R.id.recycler; the row count does not resize the view,
        // so setHasFixedSize is allowed.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            // The keys must match those written in onSaveInstanceState, including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track-info lookup was running when the activity was destroyed.
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);



            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }




        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent has no autoplay request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        // Starts a load only if the manager is not already loading, so a recreated activity does
        // not queue a second request.
        if (!Audio619368_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio619368_track_types,
                    R.array.Audio619368_track_files
            );
            if (playlistExpandable) {
                needRefreshAction = true;

                // Determine how fresh the cache file should be depending on whether
                // track info is coming up or not.

                long cacheMillis = (((!showingTrackInfo) && (!gettingTrackInfo)) ? (24 * 60 * 60 * 1000) : 0);
                loadPlaylistFile(cacheMillis);
            } else {
                // Playlists that need no expansion are built straight from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio619368/playlist_1066690_893159_619368";
                Playlist.PlaylistBuilder resourceBuilder = builder.addTracks(this,
                        R.array.Audio619368_track_files,
                        R.array.Audio619368_track_titles,
                        R.array.Audio619368_track_descriptions,
                        R.array.Audio619368_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                final Playlist basePlaylist = resourceBuilder.build();


                playlist = basePlaylist;
                refreshAdapter();
            }
        } else {
            // While the manager is busy, a restored instance keeps its saved flags; a fresh start
            // computes whether the list is expandable.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio619368_track_types,
                        R.array.Audio619368_track_files
                );

                needRefreshAction = playlistExpandable;
            }

            // Resumes the spinner for an expansion that was already running; PLAYLIST_EXPANDED or
            // ERROR will stop it.
            if (Audio619368_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // title color.
        applyToolbarTheme(-1);

    }

    /**
     * Dialog 2 is the track-info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children; OK and cancel both clear showingTrackInfo.
     * Dialog 3 is an indeterminate "getting track info" spinner.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the running task and forgets the item. It acts only
                // when a task exists, so a spinner whose task already finished is just dismissed.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it fills the views from the trackInfo fields, hiding
     * the heading, divider and text of each empty section. For dialog 3 it starts the lookup for
     * pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    // An empty title shows the track_has_no_title string instead of a blank line.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading =  trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tv_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (tv_artist != null) {
                        tv_artist.setText(trackInfoArtist);
                        tv_artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (tv_artist != null) {
                        tv_artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading =  trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView tv_album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (tv_album != null) {
                        tv_album.setText(trackInfoAlbum);
                        tv_album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (tv_album != null) {
                        tv_album.setVisibility(View.GONE);
                    }
                }

                View yearHeading =  trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView tv_year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (tv_year != null) {
                        tv_year.setText(trackInfoYear);
                        tv_year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (tv_year != null) {
                        tv_year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =  trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView tv_shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (tv_shoutcast != null) {
                        tv_shoutcast.setText(trackInfoShoutcast);
                        tv_shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (tv_shoutcast != null) {
                        tv_shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =  trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView tv_description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (tv_description != null) {

                        tv_description.setText(trackInfoDescription);
                        tv_description.setVisibility(View.VISIBLE);

                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // before layout the saved offset could not be reached.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    // Scroll to where we left off
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (tv_description != null) {
                        tv_description.setVisibility(View.GONE);
                    }

                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingTrackInfoItem;

            if (item != null) {
                // Live streams use LiveStreamMetadataTask. A stream whose last lookup failed goes
                // straight to the basic dialog without a new request.
                if (item.type.isLiveStream()) {
                    // Only retrieve the metadata if the lastBadHtml is either
                    // null or not equal to the previous item we tried.

                    if (hasNewHtml(item.uri)) {
                        pendingTrackInfoItem = item;

                        StreamMetadataCallback callback = new StreamMetadataCallback(item);

                        LiveStreamMetadataTask liveTask = new LiveStreamMetadataTask(callback);
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[] {
                                item.uri
                        });
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Audio has custom info
                    pendingTrackInfoItem = item;

                    AudioInfoCallback callback = new AudioInfoCallback(item);
                    // Asset tracks are opened from the APK. The playlist folder is prepended when
                    // set, so folder "music" and URI "a.mp3" open "music/a.mp3".
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                filename = folder + "/" + filename;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            assetTask.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AudioTrackRunnable(item));
                            }
                        }
                    } else {
                        // Any other non-stream track is treated as remote and its tags are read
                        // from the URI.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] {
                                item.uri
                        });
                    }
                }
            } else {
                // Show some generic error information.
                if (handler != null) {
                    handler.post(new AudioInfoErrorRunnable());
                }
            }
        }
    }






    /**
     * View of dialog 2, created in onCreateDialog; it stays null until that dialog has been
     * created.
     */
    private View trackInfoView;





    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * needRefreshAction is set, and then a remembered animation is started.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;
        if (shareActionVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int modeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(modeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. success stays false for the shuffle items and for unmatched ids,
     * so those selections also reach the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean success = false;
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.refresh: {
                // The scroll position is saved before expanding, so refreshAdapter can return to
                // it once the new list arrives.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                success = true;
                break;
            }
            case R.id.goto_current_track: {

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                success = true;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                success = true;
                break;
            }
            case R.id.share: {
                String nowPlaying = "";
                // A prepared service is preferred because it may be playing another list than the
                // one on screen; otherwise the visible list's current item is used, and if both
                // give nothing the app name is used.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        // The no_track placeholder is treated as nothing playing, so the fallback
                        // app name text is used.
                        if (title.equals(getString(R.string.no_track))) {
                            // Nothing is playing
                            title = "";
                        } else {
                            title = getString(R.string.listening_to, title);
                        }
                    } else {
                        title = "";
                    }
                    nowPlaying = title;

                    // Retrieve the item reference from the audio service instead of trying to
                    // retrieve it from the current playlist because the service could be
                    // playing a *different* playlist than what's currently visible.
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += audioItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Need to check this manually since the current playlist may be different
                    // than the one currently in the audio service...
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                success = true;
                break;
            }
        }
        return success || super.onOptionsItemSelected(item);
    }





    /**
     * Request codes 1 to 3 come from setRingtoneWithPermission. Empty result arrays mean the
     * request was cancelled. The pending values are cleared afterwards whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // The result arrays are empty if the request was cancelled.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingRequestItem = -1;
    }




    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 returns from the write-settings screen. If the right is now granted, the
     * stored request is retried, which may still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // Retrieve any earlier request that was awaiting permission
            if (canWriteSettings()) {
                // Now, after getting permission to write settings, retry the previous
                // request.
                if ((pendingRequestCode != -1) && (pendingRequestItem != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestItem);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * The dialog scroll is read only while the info dialog is visible; otherwise the last stored
     * value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved so onCreate can restore a pending refresh animation before the menu exists.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }



    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task stops its callbacks from running against a destroyed activity's dialogs.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When the user comes back to an expandable playlist, an EXPANDED status triggers a new
     * expansion and a SAVED status a reload with the one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio619368_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(24 * 60 * 60 * 1000L);
            }
        }
    }


    /**
     * Transport and indicator clicks. Play sends the service this playlist with its current index,
     * or 0 without a playlist. Previous and next go to the service when it plays this list, and
     * otherwise only move the local current index and redraw.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    serviceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Determine the new shuffle mode and update the playlist container
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Determine the new repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isThemeStyle(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    /**
     * Binds the playback service once with a START intent, binds the cache service, and registers
     * the three local receivers. Each step is guarded so a repeated onStart does nothing twice,
     * and a final refreshPlayerUi shows whatever state is already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);


        if (!serviceBound) {
            if (!serviceBindRequested) {
                // Bind to the playback service
                serviceBindRequested = true;
                Intent serviceIntent = new Intent("com.lanrimex.banghajimp3offline.audio.action.START",
                        null, this, AudioService.class);
                serviceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        if (!cacheServiceBound) {
            // bindService returns true once the bind request is accepted, before the connection
            // arrives, so onStop can unbind a pending bind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED");
            filter.addAction("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lanrimex.banghajimp3offline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lanrimex.banghajimp3offline.Audio619368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        refreshPlayerUi();
    }

    /**
     * Saves expandable playlists unless a save is already running, cancels cache sync, unbinds
     * both services, unregisters the receivers and drops cached views, reversing what onStart set
     * up.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Reconnecting to a paused service in onStart starts the blinking again.
        stopBlinking();

        if (playlistExpandable &&
                (!Audio619368_PlaylistManager.isSaving(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds when only a request was made, because bindService was already called for
        // it.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);

            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }


        // These views are looked up again after the next onStart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    private CacheSyncTask cacheSyncTask;

    /**
     * Background check of cache records against the playlist. It reads everything through its
     * activity field, which must be set before execute. It clears records whose files are gone,
     * promotes downloaded files, resumes queued downloads and keeps playing or paused marks in
     * step with the service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Audio619368 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean updated = false;
            if ((activity.playlist != null) &&
                    (activity.audioCacheService != null)) {

                // Note: need to handle the state related to the audio service, if
                // an audio item in the cache is currently playing.
                boolean networkAvailable = NetworkState.isAvailable();
                // Both network checks are read once per run rather than once per item.
                boolean queuedNetworkAvailable = NetworkState.isQueuedDownloadAllowed();
                boolean playlistMatch = false;
                if (activity.audioService != null) {
                    playlistMatch = (activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()));
                    // When the service plays another list, an empty item is used as the comparison
                    // target for isSameAs.
                    AudioItem currentItem = (playlistMatch ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A completed record stays valid only with network available and
                                // an existing cache file at the recorded name; otherwise it is
                                // marked incomplete.
                                if (cacheItem.completed) {
                                    // See if the cache file still exists
                                    boolean validCache = (networkAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (!validCache) {
                                        activity.audioCacheService.setCompleted(url, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the cache file still exists
                                    boolean validCache = (networkAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (validCache) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {

                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState playerState = cacheItem.state;
                                // Queued items start downloading only when NetworkState allows
                                // queued downloads; live streams and items that are not cacheable
                                // are left queued.
                                if ((queuedNetworkAvailable) &&
                                        (playerState == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if ((playerState == CacheItem.CacheState.PLAYING) ||
                                        (playerState == CacheItem.CacheState.STREAMING)) {
                                    // If the audio item is no longer playing, reset the
                                    // state to STOPPED.
                                    if ((!playlistMatch) || (!isCurrentItem)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped service leaves its record unchanged.
                            if (playlistMatch && isCurrentItem) {
                                // Update the state of the current track in the cache
                                CacheItem.CacheState state = CacheItem.CacheState.NONE;
                                boolean updateState = true;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        state = CacheItem.CacheState.PAUSED;
                                    } else {
                                        updateState = false;
                                    }
                                }

                                if (updateState) {
                                    activity.audioCacheService.setStatus(url, state);
                                    updated = true;

                                }
                            }
                        }
                    }
                } else {
                    // Same logic as before, minus setting the play pause state
                    int n = activity.playlist.size();
                    for (int i = 0; (i < n) && (!isCancelled()); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;

                            if (activity.audioCacheService.hasCacheItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.completed) {
                                    boolean validCache = (networkAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (validCache) {
                                        // A record that is still valid is skipped, so it does not
                                        // mark the list as changed.
                                        continue;
                                    }
                                    activity.audioCacheService.setCompleted(url, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // See if the cache file still exists
                                    boolean validCache = (networkAvailable &&
                                            (activity.audioCacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0) &&
                                            (new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()));
                                    if (validCache) {
                                        activity.audioCacheService.setCompleted(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                updated = true;

                            }
                        }
                    }
                }
            }

            return updated;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updated = (Boolean) result;

            if ((!isCancelled()) && (updated)) {
                // Something was changed in the cache
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

}
