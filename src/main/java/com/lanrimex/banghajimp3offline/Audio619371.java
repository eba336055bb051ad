/*
 * Shows a list of audio tracks, drives playback through a bound AudioService, and keeps the
 * transport buttons, seek bar, time labels and title text in step with local broadcasts from that
 * service. The playlist is built straight from resource arrays, or, when Playlist.isExpandable
 * says so, it comes from Audio619371_PlaylistManager: that service loads, expands and saves a JSON
 * file and reports back to PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes each of these and saves the playlist.
 * Per-track context menu items carry the action in the group id and the track index in the item
 * id. Setting a system sound may first pass through the WRITE_SETTINGS screen and the storage
 * permission request, with pendingRequestCode and pendingTrackIndex carrying the choice across
 * those asynchronous steps. Shuffle and repeat modes are stored in shared preferences and pushed
 * into both the local playlist and the service's playlist.
 */
package com.lanrimex.banghajimp3offline;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.Color;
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

/**
 * The activity is its own click listener for the transport buttons. It also receives the row click
 * and row context-menu callbacks from PlaylistAdapter, which is built in refreshList with this
 * activity passed as both listeners.
 */
public class Audio619371 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener
{

    /**
     * The refresh action item, or null until onCreateOptionsMenu finds it, and also null when the
     * refresh action was removed because needRefresh is false. startRefreshProgress and
     * stopRefreshProgress expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that progress was asked for before refreshItem existed, so that onCreateOptionsMenu
     * can start it later. It is saved in the instance state under StartProgressWhenActionReady.
     */
    private boolean refreshProgressActive;
    /**
     * Decides in onCreateOptionsMenu whether the refresh action stays in the menu. onCreate sets
     * it from playlistExpandable, so only expandable playlists offer a refresh.
     */
    private boolean needRefresh;
    /**
     * True from showTrackInfo until the track info dialog is confirmed or cancelled.
     * onPrepareDialog fills the dialog only while it is true, and onCreate uses it to choose a max
     * age of 0 for loadPlaylist.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. PlaylistManagerReceiver replaces it with the manager's
     * current playlist. onServiceConnected replaces it with the service's own object when both
     * describe the same playlist, so that later index and order changes made here are seen by the
     * service.
     */
    private Playlist playlist;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Most playback actions
     * check it for null and do nothing when the service is not connected yet.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so that onStart does not bind a second time while a
     * connection is still pending, and so that onStop unbinds even a binding that never connected.
     */
    private boolean bindRequested = false;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Shared by all instances; isParentReachable asks it whether the current theme style is
     * "material".
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    private static boolean enabled = true;

    private boolean playFirstPending;
    private boolean retainingInstance;
    /**
     * Builds the string at runtime: "Audio" lower-cased gives "audio", and appending "_event"
     * gives "audio_event".
     */
    private static String getEventName() { return "Audio".toLowerCase() + "_event"; }
    /**
     * Track index read from the AutoPlayTrack intent extra, with -1 meaning none. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it once
     * and sets it back to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Used by restoreListPosition and saveListPosition to scroll to, and to read back, the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * A single reused Toast. A quick series of mode changes then replaces the visible text instead
     * of queuing one toast per tap.
     */
    private Toast toast = null;

    /**
     * The resource id of the app name, looked up once in onCreate. Both share paths use it to
     * build the fallback text "listening to <app name>" when no track text is available.
     */
    int defaultTitleRes = -1;
    /**
     * Non-null exactly while the receiver is registered with localBroadcastManager. onStart
     * registers it only when it is null, and onStop unregisters it and nulls it.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Created during construction on the main thread, so its posted runnables run on the UI
     * thread. Metadata callbacks use it to show or remove dialogs.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Ignores null and empty messages. Otherwise it creates the shared toast once, with empty
     * text, and then swaps in each new message before showing it.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The default for both colors is white with alpha 0xDF, about 87% opaque. applyThemeColors
     * overwrites both from the toolbar theme.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * The dark swatch color from onToolbarSwatchReady, used as the background of the music
     * controls bar.
     */
    private int toolbarColor;

    /**
     * Looked up lazily by setCurrentTime. The title blinker toggles this view, not the title text,
     * to signal the paused state.
     */
    private TextView currentTimeView;

    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop null it, so that the next call looks
     * it up again in the current layout.
     */
    private TextView trackTitleView;
    /**
     * The last text passed to setTrackTitle, kept even when the view is missing. Other methods
     * compare it with the no_track string to decide whether they may replace the title. It is
     * saved under StatusText.
     */
    private String statusText;

    private boolean titleBlinkOn = false;
    /**
     * Each tick of the blinker runs this runnable. It shows the current-time view when
     * titleBlinkOn is true, otherwise hides it, and then flips the flag. For example, starting
     * from false, the ticks give hidden, visible, hidden, and so on.
     */
    private TitleBlinker titleBlinker = new TitleBlinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops the blinker and forces the time view visible, so that a blink stopped half way through
     * never leaves the time hidden. It does nothing while currentTimeView has not been looked up
     * yet.
     */
    private void resetTitleBlink()
    {
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set in cacheConnection.onServiceConnected. When it is null, the context menu actions fall
     * back to starting AudioCacheService with explicit intents.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the return value of bindService in onStart and cleared by onStop or on disconnect.
     * onStart binds again only while it is false.
     */
    private boolean cacheBound;
    /**
     * onStop cancels it and clears it, so that the background loop stops at its next isCancelled
     * check.
     */
    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound, the same
     * numbers as the context menu groups. The pending fields are written first because the
     * permission answer arrives later, in onRequestPermissionsResult, which reads
     * pendingTrackIndex. If the storage permission is already granted, the sound is set at once
     * and the pending fields are cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale is due, a confirm dialog explains the request
            // first. Only its OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Reads the field rather than the parameter. At this point the
                                // field still holds requestCode unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio619371.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            }

                            // Cancel, and any other button value, drops the pending request, so a
                            // later permission result cannot act on a stale track.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Dismissing the dialog with back or an outside touch is treated like
                        // Cancel.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // A code other than 1, 2 or 3 sets nothing, but the pending fields below are still
            // cleared.
            switch (requestCode)
            {
                case 1:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3:
                {
                    setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the PlaylistManager service, through its LOAD action, to read
     * Audio619371_playlist.json, passing maxAgeMillis along as MAX_AGE_MILLISECS. Callers pass
     * 86400000 (24 × 60 × 60 × 1000, one day) or 0. The outcome comes back as a broadcast that
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.action.LOAD", null, this,
                Audio619371_PlaylistManager.class);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619371_playlist.json");
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Created first thing in onCreate. onStart and onStop use it without a null check, so it must
     * exist before either of them runs.
     */
    private LocalBroadcastManager localBroadcastManager;


    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;


    /**
     * These flags gate both the context menu items in onCreateItemContextMenu and their handlers
     * in onContextItemSelected, so turning one off removes the action from both places.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /*
        Show the share menu item as an action bar item
    */
    private boolean showShareAction = true;
    /**
     * The content view of the TRACK_INFO dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    View trackInfoView;

    /**
     * Saved scroll offset of the track info text. onPrepareDialog restores it by posting scrollTo,
     * so the scroll runs after layout, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The info fields hold the text shown in the track info dialog. They are saved in and restored
     * from the instance state so that a recreated dialog shows the same content. showTrackInfo
     * blanks artist, album and year, which hides those rows.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * The item whose info is being fetched. onContextItemSelected sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. It is parcelled into the
     * instance state, so a recreated activity resumes the fetch.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed, and it is cleared when a result or an error arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds a stream URL for which a live metadata query ended with code -1 or -3. isNewHtml
     * compares against it so that such a stream is not queried again. It is volatile because it is
     * written from the error callback and read on the UI thread.
     */
    volatile String lastHtml;

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty. For example, title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A remote item gets its
     * URI appended after a space. With no title the URI alone is used, and with neither the text
     * is empty. The result is always passed through the listening_to format string, including when
     * the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlayingText = "";

        if (audioItem != null)
        {
            String title = audioItem.title;
            if (title != null && title.length() > 0)
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of artist, album or year is
                // present, so a bare title stays as it is. For example, album "B" alone gives
                // "Song (B)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // Remote items also carry their address. For example, "Song (A)" with URI u
                // becomes "Song (A) u".
                if (audioItem.isRemote())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }

                nowPlayingText = title;
            }
            else
            {
                String source = audioItem.uri;
                if (source != null && source.length() > 0)
                {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private ImageButton playButton;
    private ImageButton pauseButton;


    @Override
    protected void onToolbarSwatchReady(int darkColor, int color)
    {
        if (darkColor != -1)
        {
            toolbarColor = darkColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(color);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * The playing argument is downgraded to false when the service is playing some other playlist,
     * so this screen then offers Play. Exactly one of the two buttons is visible whenever both are
     * found; both are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing)
        {
            playing = isPlayingThisPlaylist();
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Called when an item in the list has been clicked.
     *
     * @param index index of the button that was clicked
     */
    @Override
    public void onItemClick(final int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when an item's context menu is opening.
     *
     * @param menu  context menu
     * @param index index of the button that was clicked
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist == null || !playlist.isValidIndex(index))
        {
            return;
        }

        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null)
        {
            // Set the context menu header

            menu.setHeaderTitle(audioItem.title);

            // Add the track info item to the context menu

            menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Set the fallback context menu header

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add the context menu items

        if (ringtoneEnabled)
        {
            // The ringtone entry is offered only on devices that report a phone type. setRingtone
            // checks the same condition again for ringtones.
            if (hasCellularService())
            {
                menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled)
        {
            menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled)
        {
            menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Hands this playlist to the service and starts its PLAY action at the playlist's
                // current index, or at 0 when there is no playlist. startPosition 0 makes playback
                // begin at the start of the track.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When the service is on this playlist, it moves to the previous track itself.
                // Otherwise only the local cursor moves and the list is redrawn to show the new
                // current row; nothing plays.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Mirrors the previous-track branch. The local advance is tagged MANUAL so that
                // the playlist can tell a user skip from an automatic advance.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Shuffle has two states here. Any mode other than SEQUENTIAL counts as on, so a
                // tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast naming the new mode.
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK:
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Handle the user's choice of a context menu item.
     *
     * @param item the context menu item that was selected
     * @return true if item processed
     */

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean processed = true;

        // Context-menu items encode the track index as the item id and the action as the group id.
        // This is how onCreateItemContextMenu adds them, for example group 2 with item id 5 sets track 5
        // as the notification sound.
        int trackIndex = item.getItemId();
        if (trackIndex != -1)
        {
            switch (item.getGroupId())
            {
                // Stores the item before calling showDialog, because onPrepareDialog for
                // GETTING_TRACK_INFO reads pendingItem to start the metadata fetch.
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            pendingItem = audioItem;
                            showDialog(Dialogs.GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }

                // Writing a system sound needs the WRITE_SETTINGS grant first on API 23 and later.
                // Without it, requestWriteSettingsPermission opens the system page, and
                // onActivityResult resumes with setSoundWithPermission using the same code and
                // index.
                case 1:
                {
                    if (ringtoneEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                }

                case 2:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                }

                case 3:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                }

                // Shares plain text through ACTION_SEND. A missing playlist or item shows a toast
                // and sends nothing.
                case 4:
                {
                    if (shareEnabled)
                    {
                        Intent messageIntent = null;

                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null)
                            {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                // An empty text falls back to the app name, for example "listening
                                // to <app name>".
                                if (nowPlayingText.length() == 0)
                                {
                                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                                }
                                messageIntent = new Intent(Intent.ACTION_SEND);
                                messageIntent.setType("text/plain");
                                messageIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (messageIntent != null)
                        {
                            startActivity(messageIntent);
                        }
                    }
                    break;
                }

                // Queues a download that starts playback of this track when it completes. Live
                // streams and items that are not cacheable are skipped. The play request is
                // wrapped in a PendingIntent that goes either to the bound cache service or, when
                // that is not connected, with a DOWNLOAD intent.
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(). With flags 0, an existing PendingIntent
                            // that matches the same intent and request code is returned with its
                            // old extras, which would replay an earlier track index.
                            int requestCode = RequestCodes.next();

                            String title = audioItem.title;

                            // An explicit PLAY intent for AudioService that carries the track
                            // index, the playlist id, the manager prefix and, when there is one,
                            // the title. These extras let the service find the track without this
                            // activity.
                            Intent startPlayingIntent = new Intent("com.lanrimex.banghajimp3offline.audio.action.PLAY", null, this, AudioService.class);
                            startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
                            startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
                            if (playlist != null)
                            {
                                startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_ID", playlist.id);
                            }
                            startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio619371_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TITLE", title);
                            }
                            // A PendingIntent for the manager's load intent for the same JSON file
                            // travels with the play intent under PLAYLIST_LOAD_INTENT. It takes
                            // its own request code.
                            Intent loadIntent = Audio619371_PlaylistManager.createLoadIntent(this, "Audio619371_playlist.json");
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            startPlayingIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                            PendingIntent playTrackIntent = PendingIntent.getService(this, requestCode, startPlayingIntent, 0);

                            if (playTrackIntent != null)
                            {
                                // With the cache service bound, the download is queued by a direct
                                // call. Otherwise the DOWNLOAD intent carries the same URI with
                                // AUTOPLAY set to true and the play PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.queueDownload(audioItem.uri, false, true, playTrackIntent);
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    Intent queueIntent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    queueIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                    queueIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", true);
                                    queueIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT", playTrackIntent);
                                    startService(queueIntent);
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads the track for offline use without playing it. It goes through the
                // bound service, or through a DOWNLOAD intent with AUTOPLAY false when the service
                // is not bound.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                        {
                            Intent cacheIntent;

                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri);
                            }
                            else
                            {
                                cacheIntent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs the bound cache service; with no binding this action does
                // nothing.
                case 13:
                {
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Both groups simply play the chosen track.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pauses only when the chosen track is the current track of the playlist the
                // service is using. autoPlay is turned off and startPosition reset before the
                // PAUSE action is sent.
                case 16:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Same guard as pause, but sends the STOP action.
                case 17:
                {
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                // Rewinds a track. If it is the service's current track, the player seeks to 0.
                // With the cache bound, the stored progress for the track's URI is also set to 0.
                // The list is redrawn when either of these happened.
                case 18:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean clickedCurrentIndex = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex));
                        if (clickedCurrentIndex)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                        }

                        boolean refreshList = clickedCurrentIndex;

                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                            refreshList = true;
                        }

                        if (refreshList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy of the track, through the bound service or through a
                // DELETE intent with the URI.
                case 19:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null)
                        {
                            Intent cacheIntent;

                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                cacheIntent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                }

                default:
                {
                    processed = super.onContextItemSelected(item);
                    break;
                }
            }
        }
        else
        {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    /**
     * Moves the local cursor first, so the adapter highlights the row even when the service is
     * missing. With a service, it hands over the playlist and sends PLAY for the index. If the
     * service is not bound, it binds with the same intent, and onServiceConnected then refreshes
     * the UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter rather than the playlist. If the adapter is missing or
        // has no item at that index, nothing is sent to the service.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so that the next setTrackTitle looks the view up again.
            trackTitleView = null;

            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingSession;

    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Polls the service once a second and copies the position into the seek bar and the time
     * label, with "0:00" when the position is -1. It posts itself again only while the service is
     * playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable positionUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int msecs = audioService.getCurrentPosition();
                if (msecs != -1)
                {
                    seekBar.setProgress(msecs);
                    setCurrentTime(TimeFormat.format(msecs));
                }
                else
                {
                    seekBar.setProgress(msecs);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(positionUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Looks the label up lazily and skips silently when the layout has no such view.
     */
    private void setTotalTime(String totalTime)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * -1 in either field means no pending sound request. Every path that finishes or abandons a
     * request sets both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Handles the binding started in onStart or playTrack. The binder is a ServiceBinder whose
     * serviceRef yields the service instance. The callback first refreshes the UI and then syncs
     * playlists. After that it consumes any pending auto-play request and finally redraws the mode
     * indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service that is already paused on this playlist when the screen connects gets the
            // blinking time display straight away.
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                    {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                {
                    // When both describe the same playlist, this screen adopts the service's
                    // object and gives it to the adapter. The current index and shuffle order then
                    // live in one place.
                    if (playlist.isSamePlaylist(audioServicePlaylist))
                    {
                        playlist = audioServicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack wins over playFirstPending. Both are cleared so that
                // neither fires again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending)
                {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // With serviceBound false, the next playTrack binds again.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service. On connect, it selects the shared cache file audio_cache.dat and
     * then merges this screen's file Audio619371_cache.dat into it and deletes that file, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Audio619371_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The pending session belongs to the lost connection, so it is dropped.
            pendingSession = null;
        }
    };

    private boolean playlistExpandable;
    /**
     * True whenever the service's playlist is the same as this one, whether it is playing, paused
     * or stopped. Callers check the playback state separately.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Sets activeColor and inactiveColor and tints the controls with them. onCreate passes -1,
     * which equals Color.WHITE (0xFFFFFFFF as an int), so the title color of the toolbar theme is
     * used. If no toolbar theme is defined, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color)
    {
        if (color == Color.WHITE)
        {
            int toolbarThemeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0)
            {
                color = ThemeAttrs.getTitleColor(ThemeAttrs.getTheme(this, toolbarThemeRes));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }
        // inactiveColor starts equal to activeColor and becomes the accent color of the toolbar
        // theme when one exists. getAccentColor receives activeColor as its fallback.
        inactiveColor = activeColor;

        int toolbarThemeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0)
        {
            inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getTheme(this, toolbarThemeRes), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat get the inactive tint here. updateShuffleIndicator and
        // updateRepeatIndicator later retint them to match the current mode.
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Before API 23 the WRITE_SETTINGS grant is not checked at runtime, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Stores the pending request and asks the user for confirmation. OK opens this package's page
     * in the system WRITE_SETTINGS screen with request code 50, which onActivityResult recognises.
     * Cancel or dismissal drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lanrimex.banghajimp3offline"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * The same listener serves OK and Cancel and tells them apart by the which argument. The
     * cancel listener covers a dialog closed without a button.
     */
    private void showConfirmDialog(final String title,
                                   final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this).setMessage(title)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * For request code 50, the result is decided by calling canWriteSettings again; resultCode is
     * not used. If the grant is now present, the pending sound request continues into the storage
     * permission step; otherwise it is dropped. Other codes go only to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 set the matching sound for pendingTrackIndex when the first result is a
     * grant. An empty result array, which a cancelled request gives, counts as a denial. The
     * pending fields are cleared afterwards for every code, the default included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Ask the ringtone service to set the track as the given sound.
     *
     * @param index      index of the track
     * @param soundType  ringtone type
     */

    private void setRingtone(int index, int soundType)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Notification and alarm sounds pass without a phone type; only
                        // TYPE_RINGTONE requires one.
                        if (hasCellularService() || soundType != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Defaults to true when no TelephonyManager is available, and is false only when the reported
     * phone type is PHONE_TYPE_NONE.
     */
    private boolean hasCellularService()
    {
        boolean hasCellularService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null)
        {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasCellularService = false;
            }
        }
        return hasCellularService;
    }

    /**
     * Maps the three RingtoneManager types to display names used in the error toasts. Any other
     * value throws IllegalArgumentException, and setRingtone is only ever called here with those
     * three constants.
     */
    private String getRingtoneTypeName(int soundType)
    {
        int key;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                key = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                key = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                key = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }

        return getString(key);
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private int displayRotation = -1;

    /**
     * Expanding the refresh item's action view shows the progress. If the menu item does not exist
     * yet, the request is remembered in refreshProgressActive and replayed by onCreateOptionsMenu.
     */
    private void startRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressActive = false;
        }
        else
        {
            // The menu item isn't ready yet; start once it is.
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred request, so that a
     * later menu rebuild does not restart the progress.
     */
    private void stopRefreshProgress()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Reads PLAYLIST_MODE from the shared preferences, defaulting to SEQUENTIAL when the key is
     * missing, so the result is null only when no preferences object is available. valueOf throws
     * if the stored string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with activeColor. SEQUENTIAL resets the
     * shuffle drawable and tints it with inactiveColor. Any other mode also resets the drawable
     * and returns early with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            Resources res = getResources();
            int color = inactiveColor;
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case SHUFFLE:
                {
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(res.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist, reshuffling it when shuffle is turned on, and then
     * to the service's playlist. It then updates the indicator, stores PLAYLIST_MODE with commit,
     * which writes synchronously, and shows the optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null)
        {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shuffle = true;
                // The service's list is not shuffled a second time when hasSameOrder says it
                // already matches the freshly shuffled local order, which keeps the two in the
                // same sequence.
                if (playlist != null && audioServicePlaylist.hasSameOrder(playlist))
                {
                    shuffle = false;
                }
                if (shuffle)
                {
                    audioServicePlaylist.shuffle();
                }
            }

        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as the default, so the result is null only without a preferences
     * object. An unknown stored name makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, and OFF and ALL_TRACKS use the plain repeat
     * drawable. OFF is tinted with inactiveColor and the other two with activeColor by the final
     * setColorFilter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            Resources res = getResources();
            int color = inactiveColor;
            switch (repeatMode)
            {
                case OFF:
                {
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The colorPrimary filter set in this case is replaced by the SRC_IN tint at
                    // the end of the method, so the final tint for ALL_TRACKS is activeColor.
                    color = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    imageView.setColorFilter(color);
                    color = activeColor;
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(res.getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the indicator, stores
     * REPEAT_MODE with a synchronous commit, and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps in the current playlist, then
     * restores the saved scroll position. After that it consumes any pending auto-play, but only
     * when both the playlist and the service exist.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619371));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so a session already running is not interrupted. For example, with the
                // service playing another playlist, nothing plays, yet autoPlayTrack is still
                // reset to -1.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                playFirstPending = false;
            }
            else if (playFirstPending)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist))
                {
                    playTrack(0);
                }

                playFirstPending = false;
            }
        }
    }

    /**
     * A named preferences file for the shuffle and repeat modes. It is separate from the
     * per-activity getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference comes first. The playlist, then the service, then SEQUENTIAL are used
     * only when no preferences object exists.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same order of sources as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Scrolls to the index saved under listIndex, or to row 0 when nothing was saved.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when none is fully visible (NO_POSITION). With a
     * playlist it also stores its state name and current index, all in one synchronous commit.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstIndex == RecyclerView.NO_POSITION)
            {
                firstIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static current-playlist slot, so that slot is set
     * before the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.action.SAVE",
                null,
                this,
                Audio619371_PlaylistManager.class);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619371_playlist.json");
        Audio619371_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Places an empty playlist, with path, modes and owner but no tracks, in the manager's current
     * slot. It then sends the EXPAND action with the resource array ids for files, titles,
     * descriptions and types, asking for a save afterwards. The refresh progress stays on until
     * EXPANDED, ERROR_EXPANDING or onStop.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio619371_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio619371/playlist_1066690_893159_619371";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio619371_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619371_track_files);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619371_track_titles);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619371_track_descriptions);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619371_track_types);
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619371_playlist.json");
        intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();

    }

    /**
     * Hand the newly loaded playlist to the audio service, keeping the service's
     * current track when it is playing the same playlist.
     */
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                // Called on Playlist itself before the lists are compared.
                Playlist.prepare();

                // Callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new list. When they are identical, the
                // index-matching step is skipped.
                if (!serviceList.isIdentical(playlist))
                {
                    // The service is playing some other playlist, so it keeps that list and its
                    // state. The new playlist is not attached and startPosition is left alone.
                    if (!serviceList.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the service on the track it is playing. If its list's current index
                    // does not point at the service's current item, the item is searched in the
                    // new list, first as an item and then by URI. For example, URI X at index 3 of
                    // the old list and index 5 of the new list makes 5 the new current index.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index as
                    // it was.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state.
                newPlaylist.state = audioService.getState();
            }
            // startPosition is reset to 0 after every hand-over, the same as at every other place
            // that calls setPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }


    /**
     * Receives the manager's results. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the stored modes and hand it to the service. NOT_LOADED falls back to
     * expanding from resources, and ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean playlistHandled = false;
                if (audioService != null)
                {
                    // Computed before playlist is replaced, so it compares the service's list with
                    // the previous playlist. It is true only when the service has no list or was
                    // on that playlist, and it stays false without a service, which also guards
                    // the audioService use below.
                    playlistHandled = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioServicePlaylist = Audio619371_PlaylistManager.getCurrentPlaylist();
                if (audioServicePlaylist != null)
                {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is written back to the JSON file at once.
                    savePlaylist();

                    if (playlistHandled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (titleBlinker != null)
                            {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A missing or too old saved file leads to a rebuild from the resource arrays.
                expandPlaylist();
            }
            else if ("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as LOADED, without savePlaylist or the playback UI refresh,
                // because the expansion was requested with SAVE_AFTER_EXPANDING.
                boolean playlistHandled = false;
                if (audioService != null)
                {
                    playlistHandled = (audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist audioServicePlaylist = Audio619371_PlaylistManager.getCurrentPlaylist();
                if (audioServicePlaylist != null)
                {
                    playlist = audioServicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playlistHandled)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The progress stops even when the manager had no playlist to hand over.
                stopRefreshProgress();
            }
            else if ("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws if the status string is not a PlaylistStatus name. Only
                    // ERROR_EXPANDING has a reaction.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                        {
                            stopRefreshProgress();
                            break;
                        }

                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from the service's broadcasts. Every broadcast is ignored while the
     * service is on another playlist, so playback started from another screen does not change this
     * one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.STATE");
                intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and zeroes the position.
                // Playing refreshes the whole UI, which also restarts the position poller. Paused
                // starts the blinking time. Stopped zeroes everything and clears the title unless
                // it already reads "no track". Each state then redraws the list rows.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        // The title is blanked only when it shows something other than the
                        // no_track text, so "no track" survives a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED".equals(action))
            {
                // A position broadcast arriving before the seek bar has been looked up is dropped.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormat.format(progress));
                }
            }
            else if ("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.NOW_PLAYING_TEXT");
                // An empty text becomes "no track". While stopped, any other text is blanked
                // unless the title already reads "no track", matching the Stopped case above.
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lanrimex.banghajimp3offline.broadcast.ERROR".equals(action))
            {
                // A service error replaces the title with its message; a null message is ignored.
                String message = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Stores the text even when the view cannot be found, so later comparisons and the saved state
     * still see it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the control state from the service. With this playlist active, the seek bar is
     * enabled and, once the player is prepared, takes the duration, position, total time and, when
     * there is none yet, the title. Otherwise everything resets to the idle "no track" state. The
     * seek bar is looked up again on every call.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title was set yet or it
                    // reads "no track", so an error message shown earlier stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentPositionString = "";
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        currentPositionString = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        currentPositionString = "0:00";
                    }

                    setCurrentTime(currentPositionString);

                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // The poller is scheduled only while playing and stops itself once playback
                    // stops.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int currentPosition, boolean fromUser)
                    {
                        // Only user drags seek, and the service seeks only when it is on this
                        // playlist. The time label follows the drag either way.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlayingThisPlaylist())
                                {
                                    audioService.seekTo(currentPosition);
                                }
                                setCurrentTime(TimeFormat.format(currentPosition));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when the activity is restarted,
     * even before it becomes visible.
     */

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.reset();

            PlaylistStatus status = Audio619371_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

    }

    /**
     * Called when the activity is no longer visible.
     */

    @Override
    public void onStop()
    {
        super.onStop();
        // Reconnecting to a paused service in onStart starts the blinking again.
        resetTitleBlink();

        if (playlistExpandable)
        {
            if (Audio619371_PlaylistManager.isSaving(this) == false)
            {
                savePlaylist();
            }
        }

        // cancel(true) makes the background loop stop at its next isCancelled check, and
        // onPostExecute then skips the redraw.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding in onStop pairs with binding in onStart, also one still connecting. Both flags
        // are reset so the next onStart binds again.
        if (serviceBound || bindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // cacheBound is true only when bindService succeeded, so unbinding here matches a real
        // binding.
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    /**
     * Called when the activity has become visible.
     */

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent("com.lanrimex.banghajimp3offline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            // The flag takes bindService's return value, so a failed bind leaves it false and the
            // next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619371.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // With the service not yet connected, this shows the idle "no track" state until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

    /**
     * Reconciles the cache records with the files on disk and with the playback state, in the
     * background. activity must be assigned before execute, because doInBackground uses it without
     * a null check. It returns whether any record changed, and onPostExecute redraws the list in
     * that case.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio619371 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The result is always a Boolean from doInBackground; the list is redrawn only when
            // something changed and the task was not cancelled.
            boolean saveItems = (Boolean) result;

            if (!isCancelled())
            {
                if (saveItems)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            // Becomes true whenever a record's status or completion flag is written, which tells
            // onPostExecute to redraw.
            boolean saveItems = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean isWiFi = NetworkState.isAvailable();
                boolean isMobile = NetworkState.isQueuedDownloadAllowed();

                if (activity.audioService != null)
                {
                    // On another playlist, the current item becomes AudioItem.empty() as a
                    // placeholder, so no real row counts as current.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // The cancel flag is checked before each item, so onStop ends the loop early.
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String from = audioItem.uri;

                            boolean isCurrentItem = audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasCacheItem(from))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                                // A record marked completed stays so only while isWiFi holds and
                                // its file name is set and exists under the cache path; otherwise
                                // it is marked not completed.
                                if (cacheItem.completed)
                                {
                                    boolean result = isWiFi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!result)
                                    {
                                        activity.cacheService.setCompleted(from, false);
                                        saveItems = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean result = isWiFi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (result)
                                    {
                                        activity.cacheService.setCompleted(from, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    saveItems = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued downloads are started here when isMobile allows it,
                                // skipping live streams and items that are not cacheable.
                                if (isMobile && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                    {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isSamePlaylist || !isCurrentItem)
                                    {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.STOPPED);
                                        saveItems = true;
                                    }
                                }
                            }

                            // The service's current track gets STREAMING or PLAYING while playing
                            // and PAUSED while paused. For example, with track 1 streaming, track
                            // 1 becomes STREAMING and a stale PLAYING mark on track 0 becomes
                            // STOPPED.
                            if (isSamePlaylist && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.cacheService.setStatus(from,
                                            activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    saveItems = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(from, CacheItem.CacheState.PAUSED);
                                    saveItems = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service, only the file checks run; playback marks are left alone.
                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String from = audioItem.uri;

                            if (activity.cacheService.hasCacheItem(from))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(from);
                                if (cacheItem.completed)
                                {
                                    boolean result = isWiFi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!result)
                                    {
                                        activity.cacheService.setCompleted(from, false);
                                        saveItems = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean result = isWiFi &&
                                            activity.cacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (result)
                                    {
                                        activity.cacheService.setCompleted(from, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(from, CacheItem.CacheState.NONE);
                                    }
                                    saveItems = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null && activity.cacheService == null)
            {
            }

            return saveItems;
        }
    }


    /**
     * May be called from a metadata task's callback, so the UI work is posted to uiHandler. It
     * clears the task and pending item, fills the info fields and shows TRACK_INFO, whose
     * onPrepareDialog reads them.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metaData)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(Dialogs.GETTING_TRACK_INFO);

                    String shoutcastInfo = "";

                    // For live metadata with a song title, the title becomes item title, two line
                    // breaks, then the song title. For example, "Station" and "Tune" give
                    // "Station", an empty line, "Tune". The stream block lists status (online when
                    // status is non-zero), current and unique listeners, peak, maximum and bitrate
                    // on separate lines.
                    if (metaData != null && metaData != StreamMetadata.empty())
                    {
                        String lineSep = System.getProperty("line.separator");

                        infoTitle = metaData.getSongTitle().length() > 0 ?
                            (audioItem.title + lineSep + lineSep + metaData.getSongTitle()) :
                            audioItem.title;

                        shoutcastInfo = getString(metaData.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners, metaData.peakListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners, metaData.maxListeners);
                        shoutcastInfo += lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    else
                    {
                        infoTitle = audioItem.title;
                    }

                    infoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides their rows.
                    infoArtist = "";
                    infoAlbum = "";
                    infoYear = "";

                    infoDescription = audioItem.description;

                    trackInfoScrollY = 0;
                    // Set before showDialog, because onPrepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(Dialogs.TRACK_INFO);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastHtml. A stream whose last query ended
     * with code -1 or -3 therefore returns false and is not queried again.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastHtml));
    }

    /**
     * Builds the two managed dialogs on first use. The platform keeps each one until removeDialog,
     * and onPrepareDialog refreshes it on every show. TRACK_INFO inflates its own content view;
     * GETTING_TRACK_INFO is an indeterminate progress dialog whose cancel aborts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case Dialogs.TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Clearing the flag on OK or cancel stops the dialog from
                                        // being refilled and from being saved as open.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener()
                                {
                                    @Override
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                });
                dialog = builder.create();
                break;
            }

            case Dialogs.GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Only a running task is cancelled. Removing the dialog makes the next
                        // info request build a fresh progress dialog.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(Dialogs.GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Runs on every showDialog, also when managed dialogs are restored after recreation. For
     * TRACK_INFO, it shows each heading, line and text only when that field is non-empty. For
     * GETTING_TRACK_INFO, it starts the fetch for pendingItem, or removes the dialog when there is
     * nothing to fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == Dialogs.TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textView = null;
                View headingView = null;
                View lineView = null;

                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    textView.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
                }

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (infoYear != null && infoYear.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null)
                    {
                        textView.setText(infoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Posted so the saved offset is applied after the dialog's content has
                            // been laid out.
                            scrollview.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null)
                    {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null)
                    {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == Dialogs.GETTING_TRACK_INFO)
        {
            final AudioItem audioItem = pendingItem;
            if (audioItem != null)
            {
                // Live streams use LiveStreamMetadataTask for a URL not seen failing before. A URL
                // already in lastHtml skips the network query and goes straight to the dialog with
                // empty metadata.
                if (audioItem.type.isLiveStream())
                {
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingItem = audioItem;

                        LiveStreamMetadataTask.TrackLoadListener streamListener = new LiveStreamMetadataTask.TrackLoadListener()
                        {
                            @Override
                            public void onMetadataLoaded(StreamMetadata result)
                            {
                                showTrackInfo(audioItem, result);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                // Codes -3 and -1 keep the stream in lastHtml, so it is not queried
                                // again.
                                if (code == -3 || code == -1)
                                {
                                    lastHtml = url;
                                }

                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(Dialogs.GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };

                        LiveStreamMetadataTask liveStreamTask = new LiveStreamMetadataTask(streamListener);
                        trackInfoTask = liveStreamTask;
                        liveStreamTask.execute(new String[]{ audioItem.uri });
                    }
                    else
                    {
                        showTrackInfo(audioItem, StreamMetadata.empty());
                    }
                }
                else
                {
                    pendingItem = audioItem;

                    // The non-live callbacks ignore the loaded metadata: on success, showTrackInfo
                    // gets null, so the dialog shows only the item's title and description.
                    TrackInfoCallback metadataListener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackMetadata result)
                        {
                            showTrackInfo(audioItem, null);
                        }

                        public void onTrackInfoFailed()
                        {
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(Dialogs.GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };

                    // Asset tracks are opened from the APK assets, prefixed with the playlist
                    // folder when there is one. For example, folder "tracks" and URI "a.mp3" open
                    // "tracks/a.mp3". Other tracks are fetched by RemoteMetadataTask from their
                    // URI.
                    if (audioItem.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                        trackInfoTask = assetTask;
                        try
                        {
                            String source = audioItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                source = folder + "/" + source;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(source);
                            assetTask.execute(new AssetFileDescriptor[]{ afd });
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the fetch state and removes the progress
                            // dialog, so the user is not left waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(Dialogs.GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{ audioItem.uri });
                    }
                }
            }
            else
            {
                // No pending item, for example after a recreation without one, removes the
                // progress dialog; removeDialog is posted so it runs after the current show
                // finishes.
                if (uiHandler != null)
                {
                    uiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(Dialogs.GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * The two dialog ids handled by onCreateDialog and onPrepareDialog; any other id goes to the
     * superclass.
     */
    class Dialogs
    {
        public static final int TRACK_INFO = 2;
        public static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Called when the activity is about to be destroyed by the system.
     */

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();

    }

    /**
     * The share item is forced into the toolbar when showShareAction is set. The refresh item is
     * kept only when needRefresh is set, and progress asked for earlier is started now that the
     * item exists. The superclass overload receives the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the shuffle and repeat sub-menu items that match the current modes on each menu show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the user's choice of a menu item.
     *
     * @param item the item that was selected
     * @return true if item processed
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This item always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            }

            case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                else
                {
                    processed = false;
                }
                break;
            }

            case R.id.share:
            {
                String nowPlayingText = "";
                // A prepared service supplies the text even when it is playing another playlist; a
                // remote current item gets its URI appended. Without one, the local current item
                // is formatted by buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // No text from either source falls back to the app name.
                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleRes));
                }
                Intent messageIntent = new Intent(Intent.ACTION_SEND);
                messageIntent.setType("text/plain");
                messageIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(messageIntent);
                processed = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;
            }

            default:
            {
                processed = false;
                break;
            }
        }

        // The superclass is consulted only when the item was not processed here.
        return processed || super.onOptionsItemSelected(item);
    }


    /**
     * The toolbar title string, used as the title reported for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio619371_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent screen counts as reachable only under the "material" theme style.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.isThemeStyle(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come first, because onStart registers receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio619371_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the ids from the music_controls
            // layout.
            viewStub.setInflatedId(-1);

            View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton;

        prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton;

        nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton;

        shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton;

        repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1)
        {
            defaultTitleRes = AppInfo.getAppNameResId(this);
        }

        boolean trackInfoDialogShowing = false;

        if (savedInstanceState != null)
        {
            // The saved dialog state is restored before the playlist is loaded, because it decides
            // the max age passed to loadPlaylist below.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoDialogShowing = showingTrackInfo;

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still pending counts as an open info dialog for that choice.
            if (trackInfoDialogShowing == false)
            {
                trackInfoDialogShowing = (pendingItem != null);
            }

            infoTitle = savedInstanceState.getString("TrackInfoTitle");

            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");

            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

            infoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        if (Audio619371_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio619371_track_types,
                    R.array.Audio619371_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // With an info dialog open or pending, max age 0 is passed; otherwise 86400000 ms,
                // one day.
                loadPlaylist(showingTrackInfo || trackInfoDialogShowing ? 0L : 86400000L);
            }
            else
            {
                // A playlist that is not expandable is built straight from the four resource
                // arrays and shown; no manager round trip is needed.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Audio619371/playlist_1066690_893159_619371";
                builder = builder.addTracks(this,
                        R.array.Audio619371_track_files,
                        R.array.Audio619371_track_titles,
                        R.array.Audio619371_track_descriptions,
                        R.array.Audio619371_track_types);
                builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else
        {
            // While the manager is still loading, the expandable flag is recomputed only on a
            // fresh start, because a recreated activity restored it from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio619371_track_types,
                        R.array.Audio619371_track_files);
                needRefresh = playlistExpandable;
            }
            // A running expansion shows the refresh progress again, deferred until the menu exists
            // if necessary.
            if (Audio619371_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        int rgb = -1;
        // -1 equals Color.WHITE, so applyThemeColors uses the toolbar theme's title color.
        applyThemeColors(rgb);
    }


    /**
     * Called to save the state of the activity before it is stopped.
     *
     * @param state bundle in which to save the instance's state
     */

    @Override
    public void onSaveInstanceState(Bundle state)
    {
        super.onSaveInstanceState(state);

        if (pendingItem != null)
        {
            state.putParcelable("GettingTrackInfo", pendingItem);
        }
        state.putString("LastBad7Html", lastHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", infoTitle);

        state.putString("TrackInfoAlbum", infoAlbum);
        state.putString("TrackInfoArtist", infoArtist);
        state.putString("TrackInfoYear", infoYear);

        state.putString("TrackInfoShoutcast", infoShoutcast);

        state.putString("TrackInfoDescription", infoDescription);

        state.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);

        state.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the activity is going into the background.
     */

    @Override
    public void onPause()
    {
        // The scroll position is saved on every pause, so it survives leaving the screen as well
        // as recreation.
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Loads the banner into the same ad container that onCreate filled.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies the audio_main layout to the superclass.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }



    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

}
