/*
 * Shows a playlist of audio tracks in a RecyclerView with play, pause, previous, next, shuffle and
 * repeat controls. Playback is handled by a bound AudioService, and download caching by a bound
 * AudioCacheService. A static playlist is built straight from resource arrays; an expandable one
 * is loaded or expanded by the Audio619374_PlaylistManager service, which reports back through
 * local broadcasts to PlaylistManagerReceiver. AudioServiceReceiver copies the service's playback
 * state into the seek bar, the times and the title. onStart binds both services and registers
 * three receivers, and onStop saves, unbinds and unregisters, so the two must stay paired. Row
 * context menus lead to play, cache, delete, share, Track Info dialogs, or setting a track as a
 * ringtone, notification or alarm sound after permission steps.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * Clicks on the transport buttons and indicators arrive through View.OnClickListener in onClick.
 * Taps and context menus on playlist rows arrive from PlaylistAdapter through onItemClick and
 * onCreateItemContextMenu. The activity sends intents and direct calls to the bound AudioService,
 * and the UI follows the state that service broadcasts back.
 */
public class Audio619374 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter
    .ItemClickListener, PlaylistAdapter.ItemContextListener {
  // UI id's
  protected RecyclerView recyclerView;
  /**
   * Kept in a field so saveListState and restoreListScroll can store the first fully visible row
   * under the "listIndex" preference and scroll back to it.
   */
  protected LinearLayoutManager layoutManager;

  // The resource id of the app's name (-1 = not read yet)
  int appNameResId = -1;

  // Permission request codes
  private static final int REQUEST_RINGTONE = 1;
  private static final int REQUEST_NOTIFICATION = 2;
  private static final int REQUEST_ALARM = 3;
  /**
   * REQUEST_SETTINGS is the startActivityForResult code for the system write-settings screen,
   * which onActivityResult matches. The values 1 to 3 above serve as permission request codes and
   * as pendingRequestType, so onRequestPermissionsResult can switch on them directly.
   */
  private static final int REQUEST_SETTINGS = 50;

  // Sound types passed to the ringtone service
  private static final int SOUND_TYPE_RINGTONE = 1;
  private static final int SOUND_TYPE_NOTIFICATION = 2;
  /**
   * Passed to SetRingtoneService as the RINGTONE_TYPE extra and mapped to a label by
   * getSoundTypeName, which throws for any other value.
   */
  private static final int SOUND_TYPE_ALARM = 4;

  // Pending request parameters
  private int pendingRequestType = -1;
  /**
   * -1 in both fields means no request is pending. requestRingtonePermission and
   * requestSettingsPermission set both fields together, and they are cleared together on Cancel,
   * on dismissal, or once a result has been handled.
   */
  private int pendingRequestTrack = -1;

  // The playlist
  private Playlist playlist;

  // Audio service instance
  private AudioService audioService;

  // Whether we're bound to the service
  private boolean serviceBinding = false;
  /**
   * serviceBinding is set when bindService is called and serviceBound when onServiceConnected
   * runs. onStart checks both so it does not bind twice while a connection is still arriving, and
   * onStop unbinds if either is set.
   */
  private boolean serviceBound = false;

  // Broadcast receiver
  private AudioServiceReceiver serviceReceiver;

  // Player type
  private PlayerType playerType = PlayerType.STREAM;

  // For showing toast messages
  private Toast toast = null;

  // For starting and stopping the refresh progress indicator
  private MenuItem refreshItem;

  // For controlling display of the refresh menu item
  private boolean refreshNeeded;

  // For saving the auto-play track
  private int autoPlayTrack = -1;
  /**
   * Set false in onCreate. When set, refreshAdapter or onServiceConnected starts the first row,
   * with the same rules they apply to autoPlayTrack.
   */
  private boolean autoPlayPending;

  // When the activity is re-created due to a configuration change, this is true.
  private boolean retainingInstance;

  // Cleared when the cache service disconnects
  private AudioCacheApi playlistLoadTask;

  // Cache service
  private AudioCacheService cacheService;
  /**
   * Holds the return value of bindService, so a failed bind is tried again at the next onStart.
   */
  private boolean cacheBound;
  /**
   * Registered in onStart and unregistered in onStop, like the other two receivers.
   */
  private PlaylistManagerReceiver playlistReceiver;

  // Ringtone service receiver
  private SetRingtoneReceiver ringtoneReceiver;

  // Cache state synchronization task
  private CacheSyncTask cacheSyncTask;

  /**
   * Set when showRefreshAction runs before the options menu exists; onCreateOptionsMenu then
   * starts the refresh indicator. The flag is saved across recreation.
   */
  private boolean startProgressWhenReady;

  // Status text
  private String statusText;

  // Context menu and options menu switches
  private boolean ringtoneEnabled = true;
  /**
   * These switches gate the matching context-menu entries in onCreateItemContextMenu and the
   * handlers in onContextItemSelected. The share option switch decides whether the toolbar share
   * item is kept.
   */
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareOptionVisible = true;

  /*
   * Define menu group ID's
   */
  private static final int GROUP_RINGTONE = 1;
  /**
   * Group IDs identify the action of a context-menu entry. The item ID of the same entry carries
   * the row position.
   */
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE = 4;
  private static final int GROUP_TRACK_INFO = 6;

  private static final int GROUP_CACHE_AND_PLAY = 11;
  private static final int GROUP_DOWNLOAD = 12;
  private static final int GROUP_CANCEL_DOWNLOAD = 13;
  private static final int GROUP_PLAY = 14;
  private static final int GROUP_RESUME = 15;
  private static final int GROUP_PAUSE = 16;
  private static final int GROUP_STOP = 17;
  private static final int GROUP_RESTART = 18;
  private static final int GROUP_DELETE = 19;

  // Standard dialog ID's
  static final int DIALOG_TRACK_INFO = 2;
  /**
   * Used with showDialog, removeDialog, onCreateDialog and onPrepareDialog. The progress dialog
   * starts the retrieval, and the info dialog shows its result.
   */
  static final int DIALOG_TRACK_INFO_PROGRESS = 3;

  // These are the current track information fields
  String trackTitle;
  /**
   * Text for the Track Info dialog. setTrackInfoText fills these fields, onPrepareDialog reads
   * them, and onSaveInstanceState saves them so the dialog can be rebuilt after rotation.
   */
  String trackAlbum;
  String trackArtist;
  String trackYear;
  String trackShoutcast;
  String trackDescription;

  // This is whether we are showing the Track Info dialog
  boolean showingTrackInfo;

  // This is used to know what channel the Track Info dialog is about.
  AudioItem gettingTrackInfo;

  // This is the last known bad track info HTML
  volatile String lastBadHtml;

  // Track Info dialog scroll position
  int trackInfoScrollY;

  // For doing background track/metadata info retrieval.
  TrackInfoTask trackInfoTask;

  /**
   * Shared theme helper that isParentReachable uses to test for the "material" style.
   */
  private static AndromoActivity.ThemeHelper sAndromoHelper = new AndromoActivity.ThemeHelper();

  private static boolean sFlag = true;

  /*
   * For serializing/deserializing
   */
  public static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  /**
   * Keys for the instance-state Bundle. onSaveInstanceState writes them and onCreate reads them
   * back, so both sides must use these same constants.
   */
  public static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
  public static final String SAVED_STATE_LAST_BAD_HTML = "LastBad7Html";
  public static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  public static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  public static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  public static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  public static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  public static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  public static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  public static final String SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
  public static final String SAVED_STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
  public static final String SAVED_STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
  /**
   * The title text. The receiver and updatePlaybackUi compare it with no_track.
   */
  public static final String SAVED_STATE_STATUS_TEXT = "StatusText";

  /*
   * Used to register and unregister the receivers
   */
  private LocalBroadcastManager localBroadcastManager;

  /*
   * Handler for posting to the UI thread
   */
  private final Handler handler = new Handler();

  /*
   * Current display rotation
   */
  private int displayRotation = -1;

  /*
   * Return the sound type name for a given type
   * 
   * @param type The sound type
   * 
   * @return The name given to the sound type
   */
  private String getSoundTypeName(int type) {
    String name = "";
    int nameResId = 0;

    /*
     * Get the ID's for the various types of sounds
     */
    switch (type) {
      /*
       * Ringtone
       */
      case SOUND_TYPE_RINGTONE:
          nameResId = R.string.ringtone;

      break;

      /*
       * Notification sound
       */
      case SOUND_TYPE_NOTIFICATION:
          nameResId = R.string.notification_sound;

      break;

      /*
       * Alarm sound
       */
      case SOUND_TYPE_ALARM:
          nameResId = R.string.alarm_sound;

      break;

      /*
       * Invalid type
       */
      default:
          // Only the three SOUND_TYPE constants are accepted; any other value throws
          // IllegalArgumentException. setAsSound and onRequestPermissionsResult pass only those
          // constants.
          throw new IllegalArgumentException("Invalid type: " + type);
    }

    // The resolved label fills the "unable to set" toasts in setAsSound, for example when external
    // storage is missing or the item is a live stream.
    name = getString(nameResId);

    return (name);
  }

  /*
   * Builds the "listening to" text for an item
   * 
   * @param item The item
   * 
   * @return The "listening to" string
   */
  private String getNowPlayingText(AudioItem item) {
    String nowPlayingText = "";

    if (item != null) {
      // A titled item becomes its title plus an optional bracketed list of album, year and artist,
      // joined in that order with ", " and skipping empty parts. Example: title "Song", no album,
      // year "1999" and artist "Band" give "Song (1999, Band)". With none of the three, the text
      // stays "Song".
      if ((item.title != null) && (item.title.length() > 0)) {
        String album = item.album;
        String year = item.year;
        String artist = item.artist;
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        boolean hasArtist = (artist != null) && (artist.length() > 0);

        nowPlayingText = item.title;

        if (hasAlbum || hasYear || hasArtist) {
          nowPlayingText += " (";

          if (hasAlbum) {
            nowPlayingText += album;

            if (hasYear) {
              nowPlayingText += ", " + year;
            }

            if (hasArtist) {
              nowPlayingText += ", " + artist;
            }
          }
          else if (hasYear) {
            nowPlayingText += year;

            if (hasArtist) {
              nowPlayingText += ", " + artist;
            }
          }
          else if (hasArtist) {
            nowPlayingText += artist;
          }

          nowPlayingText += ")";
        }

        // Remote items also get their URI appended after a space, so shared text such as "Song
        // (Band)" is followed by the item's uri.
        if (item.isRemote()) {
          String uri = item.uri;

          if (nowPlayingText.length() > 0) {
            nowPlayingText += " ";
          }

          nowPlayingText += uri;
        }
      }
      else {
        // Without a title the URI alone is used. An item with neither a title nor a URI leaves the
        // text empty.
        String uri = item.uri;

        if ((uri != null) && (uri.length() > 0)) {
          nowPlayingText = item.uri;
        }
      }
    }

    // Whatever was built, including an empty string for a null item, becomes the argument of the
    // listening_to format string. The result is that resource's text, not the bare title.
    nowPlayingText = getString(R.string.listening_to, nowPlayingText);

    return (nowPlayingText);
  }

  /*
   * Request write external storage permission
   * 
   * @param type The requested sound
   * 
   * @param track The track to set as a sound
   */
  private void requestRingtonePermission(int requestType, int requestTrack) {
    // The request is kept in fields because the rationale dialog and the system permission
    // callback answer later. Those callbacks read these fields, not the arguments.
    pendingRequestType = requestType;
    pendingRequestTrack = requestTrack;

    int permissionCheck = ContextCompat.checkSelfPermission(this,
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Without storage permission, the request code given to the system is the REQUEST_* value
    // itself, so onRequestPermissionsResult can tell ringtone, notification and alarm requests
    // apart. When a rationale is due, a confirm dialog comes first, and only OK goes on to the
    // system prompt.
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                                              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        DialogInterface.OnClickListener clickListener
            = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                  // Reads pendingRequestType, not the parameter, because this listener runs after
                  // the user answers the dialog.
                  ActivityCompat.requestPermissions(Audio619374.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestType);

              break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                  // Cancel, and any button other than OK, drops the pending request so a later
                  // permission result has no track to act on.
                  pendingRequestType = -1;
                  pendingRequestTrack = -1;

              break;
            }
          }
        };

        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Dismissing with the back key or a touch outside the dialog is handled like Cancel.
            pendingRequestType = -1;
            pendingRequestTrack = -1;
          }
        };

        showConfirmDialog(getString(R.string.file_save_permission_request),
                          clickListener,
                          cancelListener);
      }
      else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          requestType);
      }
    }
    else {
      /*
       * Ringtone
       */
      switch (requestType) {
        // The permission is already held, so the sound is set at once. Each REQUEST_* code maps to
        // the matching SOUND_TYPE_* value.
        case REQUEST_RINGTONE:
            setAsSound(requestTrack, SOUND_TYPE_RINGTONE);

        break;

        case REQUEST_NOTIFICATION:
            setAsSound(requestTrack, SOUND_TYPE_NOTIFICATION);

        break;

        case REQUEST_ALARM:
            setAsSound(requestTrack, SOUND_TYPE_ALARM);

        break;

        // An unknown request type sets nothing, but the pending fields are still cleared below.
        default:
        break;
      }

      /*
       * Clear pending request
       */
      pendingRequestType = -1;
      // Cleared here because no permission callback follows when nothing had to be requested.
      pendingRequestTrack = -1;
    }
  }

  /*
   * Load the playlist for the activity
   * 
   * @param maxAge The maximum number of milliseconds since the last time the playlist was updated
   */
  private void loadPlaylist(long maxAge) {
    /*
     * Create an intent to load the playlist
     */
    Intent intent =
        new Intent("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.action.LOAD",
                   null,
                   this,
                   Audio619374_PlaylistManager.class);

    /*
     * Set where the playlist file will be loaded from
     */
    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME",
                    "Audio619374_playlist.json");

    /*
     * Set the maximum age for the playlist
     */
    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    /*
     * Now call the playlist manager service to load the playlist
     */
    startService(intent);
  }

  /**
   * Defers entirely to the base class.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Fills the track* fields that onPrepareDialog reads. Album, artist and year are left as empty
   * strings on both paths, so those dialog sections are hidden. Only the title, the statistics
   * text in trackShoutcast and the item's description can appear.
   */
  private void setTrackInfoText(final AudioItem item, final StreamMetadata metadata) {
    String title = null;
    String album = "";
    String artist = "";
    String year = "";
    String shoutcast = null;

    // The reference comparison treats the StreamMetadata.empty() instance as no metadata, the same
    // as null.
    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
      String lineSeparator = System.getProperty("line.separator");

      /*
       * Set title
       */
      if (metadata.getSongTitle().length() > 0) {
        // With a song title, the dialog title becomes the item title, two line separators, then
        // the song. For example, item "Station" and song "Tune" give "Station", a blank line, then
        // "Tune".
        title = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
      }
      else {
        title = item.title;
      }

      // Format shoutcast statistics
      int activeString = metadata.status != 0 ? R.string.metadata_status_online
          : R.string.metadata_status_offline;

      // A non-zero status reads as online. The listener counts, peak, maximum and bitrate
      // follow, one per line.
      shoutcast =
          getString(activeString) + lineSeparator +
              getString(R.string.metadata_current_listeners,
                        metadata.currentListeners,
                        metadata.uniqueListeners)
              + lineSeparator +
              getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator +
              getString(R.string.metadata_max_listeners, metadata.maxListeners)
              + lineSeparator +
              getString(R.string.metadata_bitrate, metadata.bitrate);

    }
    else {
      // With no usable metadata, the plain item title is used with an empty statistics text, which
      // onPrepareDialog hides.
      title = item.title;
      shoutcast = "";
    }

    trackTitle = title;
    trackAlbum = album;
    trackArtist = artist;
    trackYear = year;
    trackShoutcast = shoutcast;
    trackDescription = item.description;
  }

  /**
   * Clears the running task and the in-progress item first, so a later onSaveInstanceState no
   * longer records a retrieval as pending. The dialog work is posted to handler, which was created
   * with the activity on the main thread, so this method can be called from another thread.
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    trackInfoTask = null;
    gettingTrackInfo = null;

    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // The progress dialog is removed, not only dismissed, so onCreateDialog builds a fresh one
        // for the next request.
        removeDialog(DIALOG_TRACK_INFO_PROGRESS);

        setTrackInfoText(item, metadata);

        // A new result opens scrolled to the top; onPrepareDialog posts the scroll to
        // trackInfoScrollY.
        trackInfoScrollY = 0;
        showingTrackInfo = true;

        showDialog(DIALOG_TRACK_INFO);

        isNewHtml(item.uri);
      }
    };

    if (handler != null) {
      handler.post(runnable);
    }
  }

  /**
   * Tint colours for the controls until applyThemeColors replaces both. primaryColor tints buttons
   * and text, and activeColor tints the shuffle and repeat indicators in their plain state.
   */
  private int primaryColor = 0xDFFFFFFF;
  private int activeColor = 0xDFFFFFFF;

  /**
   * SEQUENTIAL and any unexpected mode reset the shuffle drawable and tint it with activeColor.
   * SHUFFLE keeps the current drawable and switches to primaryColor, so the two states differ only
   * by tint.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleIndicator =
        (ImageButton) findViewById(R.id.indicator_shuffle);

    if (shuffleIndicator != null) {
      switch (shuffleMode) {
        case SEQUENTIAL:
            shuffleIndicator.setImageDrawable(getResources()
                .getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        break;

        case SHUFFLE:
            shuffleIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        break;

        default:
            shuffleIndicator.setImageDrawable(getResources()
                .getDrawable(
                    R.drawable.ic_shuffle_black_24dp));
          shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**
   * Applies a shuffle mode everywhere it is held: the activity's playlist, the service's playlist,
   * the indicator, and the "PLAYLIST_MODE" preference that getShuffleMode reads first. onClick
   * passes a toast message; the options menu passes null and shows none.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    /*
     * Set the UI indicator
     */
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Choosing SHUFFLE reshuffles the local order each time, even if the list was already
        // shuffled.
        playlist.shuffle();
      }
    }

    Playlist audioServicePlaylist = null;

    if (audioService != null) {
      audioServicePlaylist = audioService.getPlaylist();
    }

    if (audioServicePlaylist != null) {
      audioServicePlaylist.shuffleMode = shuffleMode;

      /*
       * If we're currently shuffling, make sure we have a new shuffle list.
       */
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // When both copies already share an order, the service copy is left alone so the playing
          // order matches the list. Otherwise the service copy is reshuffled on its own.
          if (!audioServicePlaylist.hasSameOrder(playlist)) {
            audioServicePlaylist.shuffle();
          }
        }
        else {
          audioServicePlaylist.shuffle();
        }
      }
    }

    /*
     * Set the shuffle toggle indicator
     */
    updateShuffleIndicator(shuffleMode);

    /*
     * Try to set the shared preferences
     */
    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        // Stored as the enum name so getSavedShuffleMode can rebuild it with valueOf. commit
        // writes synchronously before the toast appears.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    /*
     * Show a toast message
     */
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * OFF and unexpected values show the plain repeat icon in activeColor. ONE_TRACK shows the
   * repeat-one icon and ALL_TRACKS the plain icon, both in primaryColor, so OFF and ALL_TRACKS
   * differ only by tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatIndicator =
        (ImageView) findViewById(R.id.indicator_repeat);

    if (repeatIndicator != null) {
      switch (repeatMode) {
        case OFF:
            repeatIndicator.setImageDrawable(getResources()
                .getDrawable(
                    R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        break;

        case ONE_TRACK:
            repeatIndicator.setImageDrawable(getResources()
                .getDrawable(
                    R.drawable.ic_repeat_one_black_24dp));

          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        break;

        case ALL_TRACKS:
            repeatIndicator.setImageDrawable(getResources()
                .getDrawable(
                    R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          repeatIndicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        break;

        default:
            repeatIndicator.setImageDrawable(getResources()
               .getDrawable(
                   R.drawable.ic_repeat_black_24dp));

          repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
         break;
      }
    }

  }

  /**
   * Works like setShuffleMode but for repeat. The service is told first through setRepeatMode,
   * then the local playlist, the indicator and the "REPEAT_MODE" preference are updated. Nothing
   * is reordered.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    /*
     * Set the service
     */
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    /*
     * Set the repeat toggle indicator
     */
    updateRepeatIndicator(repeatMode);

    /*
     * Try to set the shared preferences
     */
    SharedPreferences prefs = getAudioPreferences();

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    /*
     * Show a toast message
     */
    if ((toastMessage != null) && (toastMessage.length() > 0)) {
      showToast(toastMessage);
    }
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument. The
   * cancel listener covers the back key and outside touches, so each way of leaving the dialog
   * reaches one of the two listeners.
   */
  private void showConfirmDialog(String message,
                                 DialogInterface.OnClickListener clickListener,
                                 DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, clickListener)
        .setNegativeButton(android.R.string.cancel, clickListener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Shows one of play and pause. Pause is visible only when the caller reports playing and the
   * service is playing this activity's playlist. For example, a service playing another playlist
   * leaves play visible even while audio runs.
   */
  private void updatePlayPauseButtons(boolean wasPlaying) {
    boolean isPlaying;

    if (wasPlaying && isPlayingThisPlaylist()) {
      isPlaying = true;
    }
    else {
      isPlaying = false;
    }

    // Buttons are looked up lazily and cached in fields, since onCreate may already have found
    // them.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /*
   * Check if the file for a URI is present
   * 
   * @param uri The URI to check for
   * 
   * @return <b>true</b> if the file is present; <b>false</b> if not
   */
  private boolean isCacheFilePresent(String uri) {
    // Asks the cache service for the file path of the given key and checks that the file exists on
    // disk. It returns false when no cache service is bound or the key is null or empty;
    // CacheSyncTask treats that like a missing file.
    boolean present = false;

    if ((cacheService != null) && (uri != null) && (uri.length() > 0)) {
      String filename = cacheService.getCachePath(uri);
      File file = new File(filename);

      present = file.exists();
    }

    return (present);
  }

  /**
   * A URI counts as new when it is non-null and differs from lastBadHtml. While lastBadHtml is
   * null, any non-null URI is new. onPrepareDialog uses this to decide whether to fetch
   * live-stream metadata.
   */
  private boolean isNewHtml(String html) {
    if ((html != null) && (!html.equals(lastBadHtml))) {
      return (true);
    }

    return (false);
  }

  /*
   * Request write settings permission
   * 
   * @param type The requested sound
   * 
   * @param track The track to set as a sound
   */
  private void requestSettingsPermission(int requestType, int requestTrack) {
    /*
     * Save the request parameters
     */
    pendingRequestType = requestType;
    // The write-settings step comes before the storage step. OK opens the system screen for this
    // package, and onActivityResult continues with requestRingtonePermission when the user
    // returns.
    pendingRequestTrack = requestTrack;

    DialogInterface.OnClickListener clickListener
        = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
              // The package: URI limits the system settings screen to this app.
              String uri = "package:" + getPackageName();

              Intent intent =
                  new Intent(
                      Settings.ACTION_MANAGE_WRITE_SETTINGS);

            intent.setData(Uri.parse(uri));
            // REQUEST_SETTINGS lets onActivityResult recognise the return from this screen.
            startActivityForResult(intent, REQUEST_SETTINGS);

          break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
              pendingRequestType = -1;
            pendingRequestTrack = -1;
         break;
        }
      }
    };

    DialogInterface.OnCancelListener cancelListener
        = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingRequestType = -1;
        pendingRequestTrack = -1;
      }
    };

    /*
     * Show a confirmation dialog
     */
    showConfirmDialog(getString(R.string.write_settings_permission_request),
                      clickListener,
                      cancelListener);
  }

  /*
   * Merge the passed-in playlist with the current playing playlist. The merge involves copying a
   * few variables from the current playlist to the passed-in playlist.
   * 
   * @param fromPlaylist The newly loaded playlist
   */
  private void mergePlaylist(Playlist fromPlaylist) {
    // Both receivers call this with the field playlist itself, so fromPlaylist and playlist are
    // the same object here. Without a service nothing happens.
    if ((audioService != null) && (fromPlaylist != null)) {
      Playlist mergeToPlaylist = audioService.getPlaylist();

      if (mergeToPlaylist != null) {
        Playlist.prepare();

        /*
         * See if we need to update the new playlist's current track
         */
        if (!mergeToPlaylist.isIdentical(playlist)) {
          if (!mergeToPlaylist.isSamePlaylist(fromPlaylist)) {
            return;
          }

          /*
           * Use the service playlist's current position if it still points at the playing item,
           * otherwise look the playing item up in the new playlist.
           */
          int updateTrackPosition = mergeToPlaylist.getCurrentIndex();

          if ((updateTrackPosition == -1)
              || !AudioItem.areSame(mergeToPlaylist.getItem(updateTrackPosition),
                                    audioService.getCurrentItem())) {
            AudioItem audioItem = audioService.getCurrentItem();

            if (audioItem != null) {
              updateTrackPosition = fromPlaylist.indexOf(audioItem);

              if (updateTrackPosition == -1) {
                updateTrackPosition = fromPlaylist.indexOfUri(audioItem.uri);
              }
            }
            else {
              updateTrackPosition = -1;
            }
          }

          /*
           * Make the new playlist's position live
           */
          if (fromPlaylist.isValidIndex(updateTrackPosition)) {
            fromPlaylist.setCurrentIndex(updateTrackPosition);
          }
        }

        // The new list takes over the service's current playback state.
        fromPlaylist.state = audioService.getState();
      }

      // Also reached when the service had no playlist, in which case the new one is simply handed
      // over; startPosition is reset to 0 on each hand-over.
      audioService.setPlaylist(fromPlaylist);
      audioService.startPosition = 0;
    }
  }

  /*
   * Show a toast message
   * 
   * @param message The message to show
   */
  private void showToast(String message) {
    // One Toast is created lazily and reused, so a new message replaces the one on screen instead
    // of waiting behind it. Null or empty messages are ignored.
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

  /*
   * Set the given audio track as a sound
   * 
   * @param track The track number in the list
   * 
   * @param type The type of sound (ringtone, notification, or alarm)
   */
  private void setAsSound(int track, int type) {
    /*
     * The sound file is copied to external storage
     */
    if (!isExternalStorageMounted()) {
      // Checks run in this order: storage mounted, playlist present, valid index, not a live
      // stream, and ringtones only on a phone. The first failed check shows a long toast giving
      // the reason and sets nothing.
      Toast.makeText(this,
                     getString(R.string.unable_to_set_no_external_storage,
                               getSoundTypeName(type)),
                     Toast.LENGTH_LONG)
          .show();

      return;
    }

    if (playlist != null) {
      AudioItem item = null;

      // An invalid index leaves item null and ends in the could-not-get-selected-item toast.
      if (playlist.isValidIndex(track)) {
        item = playlist.getItem(track);
      }

      if (item != null) {
        /*
         * Don't allow attempts to set live streams
         */
        if (item.type.isLiveStream()) {
          // Live-stream items are refused with a toast naming the sound type. SetRingtoneService
          // is started only for other items and receives the item, the playlist folder and the
          // sound type.
          String text = getString(R.string.unable_to_set_live_stream,
                                  getSoundTypeName(type));

          Toast.makeText(this,
                         text,
                         Toast.LENGTH_LONG)
              .show();
        }
        else {

          /*
           * Make sure ringtones are only set on a phone
           */
          if (!isCellularPhone() && (type == SOUND_TYPE_RINGTONE)) {
            String text =
                getString(R.string.unable_to_set_ringtone_on_wifi);

            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
          }
          else {
            /*
             * Create an intent to set the ringtone
             */
            Intent ringtoneIntent =
                new Intent(this,
                           SetRingtoneService.class);

            /*
             * Put the audioItem in the intent
             */
            ringtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_ITEM", item);

            /*
             * Put the current folder location in the intent
             */
            ringtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);

            /*
             * Put the sound type in the intent
             */
            ringtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_TYPE", type);

            /*
             * Start the ringtone service
             */
            startService(ringtoneIntent);
          }
        }
      }
      else {
        Toast.makeText(this,
                       R.string.error_could_not_get_selected_item,
                       Toast.LENGTH_LONG)
            .show();
      }
    }
    else {
      Toast.makeText(this,
                     R.string.error_no_playlist,
                     Toast.LENGTH_LONG)
          .show();
    }
  }

  /**
   * Caches the total-time view after the first lookup. onStop does not clear this field, unlike
   * trackTitleView and seekBar.
   */
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView =
          (TextView) findViewById(R.id.time_total);
    }

    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * -1 means take the colour from the toolbar theme's title colour. onCreate passes 0xFFFFFFFF,
   * which equals -1 as a Java int, so it takes this path. If the theme attribute is missing,
   * primaryColor keeps its previous value.
   */
  private void applyThemeColors(int color) {
    if (color == -1) {
      int toolbarthemeId = ThemeAttrs.resolveResourceId(this,
                                                             R.attr.toolbar_theme);

      if (toolbarthemeId != 0) {
        /*
         * Get the activity's primary color
         */
        color = ThemeAttrs.getTitleColor(ThemeAttrs.getTheme(this, toolbarthemeId));

        /*
         * Save the primary color
         */
        primaryColor = color;
      }
    }
    else {
      primaryColor = color;
    }

    // activeColor starts as primaryColor. When a toolbar theme exists it becomes that theme's
    // accent colour, with primaryColor passed as the fallback.
    activeColor = primaryColor;

    int toolbarthemeId = ThemeAttrs.resolveResourceId(this,
                                                           R.attr.toolbar_theme);

    if (toolbarthemeId != 0) {
      activeColor = ThemeAttrs.getAccentColor(ThemeAttrs.getTheme(this, toolbarthemeId),
                                              primaryColor);
    }

    // The transport buttons and the time and title text use primaryColor, and only the shuffle and
    // repeat indicators get activeColor. Any of these views missing from the layout is skipped.
    ImageView curv = (ImageView) findViewById(R.id.play);

    if (curv != null) {
      curv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    curv = (ImageView) findViewById(R.id.pause);

    if (curv != null) {
      curv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView) findViewById(R.id.track_title);

    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    tv = (TextView) findViewById(R.id.time_current);

    if (tv != null) {
      tv.setTextColor(primaryColor);
    }

    curv = (ImageView) findViewById(R.id.prev);

    if (curv != null) {
      curv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    curv = (ImageView) findViewById(R.id.next);

    if (curv != null) {
      curv.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    curv = (ImageView) findViewById(R.id.indicator_shuffle);

    if (curv != null) {
      curv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    curv = (ImageView) findViewById(R.id.indicator_repeat);

    if (curv != null) {
      curv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }

    tv = (TextView) findViewById(R.id.time_total);

    if (tv != null) {
      tv.setTextColor(primaryColor);
    }
  }

  /**
   * Caches the current-time view, which blinkTitle and stopBlinking also use. Until this method
   * has run once, those two do nothing.
   */
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  /**
   * Selects and plays a row. The local playlist's current index moves first, then the item is read
   * from the adapter at the same position, so adapter rows and playlist indexes must line up.
   * Without a bound service only the selection changes.
   */
  private void playTrack(int track) {
    /*
     * Set the current track
     */
    if (playlist != null) {
      playlist.setCurrentIndex(track);
    }

    /*
     * Get the track item
     */
    AudioItem audioItem = null;
    // Relies on onCreate having set recyclerView. The adapter exists only after refreshAdapter has
    // run; before that nothing plays.
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

    if (adapter != null) {
      audioItem = (AudioItem) adapter.getItem(track);
    }

    /*
     * Ask the service to play the track
     */
    if (audioItem != null) {
      if (audioService != null) {
        // The service receives this activity's playlist before the play intent, so TRACK_INDEX
        // refers to a position in this list.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoPlay(false);

        Intent intent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());

        intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", track);

        startService(intent);

        // Clearing the cached title view makes setTrackTitle look it up again.
        trackTitleView = null;

        // If the service is not bound yet, the same play intent is used to bind and
        // onServiceConnected refreshes the controls. serviceBinding stops onStart from binding a
        // second time.
        if (!serviceBound) {
          serviceBinding = true;

          bindService(intent,
                      serviceConnection,
                      Context.BIND_AUTO_CREATE);
        }
        else {
          /*
           * The service is already bound; update the controls now
           */
          updatePlaybackUi();
        }
      }
    }
  }

  /*
   * The AudioService instance calls this receiver as a way to report status back to the activity.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service is playing this activity's playlist, so
     * playback of another playlist leaves these controls alone.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (isPlayingThisPlaylist()) {
        if ("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED".equals(action)) {

          String stateString =
              intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.STATE");

          intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

          // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws
          // IllegalArgumentException for an unknown name and NullPointerException when the extra
          // is missing.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            // Preparing: the title comes from the service, pause is shown before audio starts,
            // blinking stops, and the seek bar and time restart at 0.
            case Preparing:
                if (audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
                }

              updatePlayPauseButtons(true);

              /*
               * Turn off the time blinking
               */
              stopBlinking();

              /*
               * Set the scrub bar back to the beginning
               */
              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");

            break;

            // Playing: updatePlaybackUi reloads the duration and position and restarts the
            // one-second progressUpdater.
            case Playing:
                updatePlaybackUi();
              updatePlayPauseButtons(true);
              stopBlinking();

            break;

            // Paused: play is shown again, and the current time blinks until playback resumes or
            // stops.
            case Paused:
                updatePlayPauseButtons(false);

              /*
               * Blink the current time
               */
              if (blinkTimer != null) {
                blinkTimer.start();
              }

            break;

            // Stopped: the seek bar is looked up again because onStop may have cleared it. A real
            // title is blanked, but the no_track text is kept.
            case Stopped:
                if (seekBar == null) {
                  seekBar =
                      (SeekBar) findViewById(R.id.seekbar);
                }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTime("0:00");
              updatePlayPauseButtons(false);

              /*
               * Turn off the time blinking
               */
              stopBlinking();

              if ((statusText != null)
                  && !statusText.equals(getString(R.string
                                                      .no_track))) {
                setTrackTitle("");
              }

            break;

            default:
                break;
          }

          // Any state change redraws every row so the per-row play state follows the service.
          RecyclerView.Adapter adapter =
              recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED".equals(action)) {
          // The position goes to the seek bar as progress and, through TimeFormat, to the time
          // text. Nothing happens while the seek bar is unknown.
          if (seekBar != null) {
            int position =
                intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.SEEK_POSITION", 0);

            seekBar.setProgress(position);

            String currentTime = TimeFormat.format(position);

            setCurrentTime(currentTime);
          }
        }
        else if ("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.NOW_PLAYING_TEXT");

          // Empty text means nothing is loaded and shows no_track. When the service is stopped and
          // a real title is on screen, the title is cleared instead of replaced.
          if ((text == null) || (text.length() == 0)) {
            text = getString(R.string.no_track);
          }
          else if (audioService != null) {
            if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                && (statusText != null)
                && !statusText.equals(getString(R.string.no_track))) {
              text = "";
            }
          }

          setTrackTitle(text);
        }
        else if ("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED".equals(action)) {
          // Nothing to do
        }
        else if ("com.lanrimex.banghajimp3offline.broadcast.ERROR".equals(action)) {
          // The error message replaces the title and, through setTrackTitle, statusText, so it is
          // saved across rotation.
          String message =
              intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");

          if (message != null) {
            setTrackTitle(message);
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * statusText holds the text given to the title view. It is saved in onSaveInstanceState and
   * compared with no_track by the receiver and updatePlaybackUi.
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

  /*
   * Expands the playlist. Shows a progress indicator.
   */
  private void expandPlaylist() {
    /*
     * Create an intent to expand the playlist
     */
    Intent intent =
        new Intent("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.action.EXPAND",
                   null,
                   getApplicationContext(),
                   Audio619374_PlaylistManager.class);

    /*
     * Create the new Playlist instance
     */
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);

    // The path and modes go into a fresh playlist, which is placed in the manager's static slot
    // before the service starts. The PLAYLIST_EXPANDED branch of PlaylistManagerReceiver later
    // reads that slot with getCurrentPlaylist.
    builder.path = "Audio619374/playlist_1066690_893159_619374";

    builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();

    Audio619374_PlaylistManager.setCurrentPlaylist(builder.build());

    // The track files, titles, descriptions and types are passed as array resource IDs, not as
    // their contents.
    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Audio619374_track_files);

    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Audio619374_track_titles);

    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Audio619374_track_descriptions);

    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Audio619374_track_types);

    /*
     * Set the file name for this playlist
     */
    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME",
                    "Audio619374_playlist.json");

    /*
     * Tell the playlist manager to save the expanded playlist
     */
    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // The refresh indicator starts after the request is sent. PLAYLIST_EXPANDED, or an ERROR
    // broadcast with status ERROR_EXPANDING, hides it again.
    startService(intent);

    /*
     * Start the progress indicator
     */
    showRefreshAction();
  }

  /*
   * Refreshes the playlist adapter with the current playlist
   */
  private void refreshAdapter() {
    // The adapter is created on the first call and afterwards only receives the new playlist. The
    // saved scroll position is restored on each call, then any pending auto-play is handled.
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      RecyclerView.Adapter adapter = new PlaylistAdapter(this,
                                                         this,
                                                         this,
                                                         playlist,
                                                         R.layout.audio_list_row_audio619374);

      recyclerView.setAdapter(adapter);
    }
    else {
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();

    // Auto-play needs both a playlist and a bound service. If the service is still connecting,
    // onServiceConnected handles it instead.
    if ((playlist != null) && (audioService != null)) {
      if (autoPlayTrack >= 0) {
        /*
         * If the current background service's playlist is the same as the newly-loaded one, and
         * it's either playing or paused, then don't do anything.
         */
        boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

        // Plays only when the service is stopped, or paused on some other playlist. Example:
        // launched with AutoPlayTrack 2 while this same playlist is paused, nothing plays, but the
        // request is still cleared so it does not fire later.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
          playTrack(autoPlayTrack);
        }

        autoPlayTrack = -1;
        autoPlayPending = false;
      }
      else if (autoPlayPending) {
        /*
         * If the current background service's playlist is the same as the newly-loaded one, and
         * it's either playing or paused, then don't do anything.
         */
        boolean playlistIsSame = playlist.isSamePlaylist(audioService.getPlaylist());

        // autoPlayPending without a track number starts the first row under the same rule.
        if (audioService.isStopped() || (audioService.isPaused() && !playlistIsSame)) {
          playTrack(0);
        }

        autoPlayPending = false;
      }
    }
  }

  /**
   * Holds the REPEAT_MODE and PLAYLIST_MODE choices. This file is separate from getPreferences(0),
   * which holds the list scroll state.
   */
  private SharedPreferences getAudioPreferences() {
    return (getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity", Context.MODE_PRIVATE));
  }

  /*
   * The repeat mode from the preferences, the playlist or the service
   */
  private Playlist.RepeatMode getRepeatMode() {
    // getSavedRepeatMode returns OFF as a default whenever the preferences exist, so the playlist
    // and service fallbacks are reached only if getAudioPreferences returns null.
    Playlist.RepeatMode repeatMode = getSavedRepeatMode();

    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (audioService != null) {
        repeatMode = audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }

    return (repeatMode);
  }

  /*
   * The shuffle mode from the preferences, the playlist or the service
   */
  private Playlist.ShuffleMode getShuffleMode() {
    // Same order as getRepeatMode: the saved value, which defaults to SEQUENTIAL, wins whenever
    // the preferences exist.
    Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return (shuffleMode);
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();

    // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
    // name.
    return (prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null);
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getAudioPreferences();

    return (prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                                                       Playlist.ShuffleMode.SEQUENTIAL.name()))
        : null);
  }

  /**
   * getPreferences(0) is this activity's private preference file. A missing "listIndex" scrolls to
   * the top row.
   */
  private void restoreListScroll() {
    SharedPreferences prefs = getPreferences(0);

    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListState() {
    if (layoutManager != null) {
      // Saves the first fully visible row. -1, returned when no row is fully visible, is stored as
      // 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(0);

      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();

        if (editor != null) {
          editor.putInt("listIndex", listIndex);

          if (playlist != null) {
            // The player state name and current index are written in the same commit as the scroll
            // position.
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * True only with a bound service and a local playlist that isSamePlaylist matches against the
   * service's playlist.
   */
  private boolean isPlayingThisPlaylist() {
    return ((audioService != null) && (playlist != null)
        && playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  private boolean canWriteSettings() {
    // Below API 23 the canWrite check is skipped and the method returns true.
    return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
  }

  private boolean isCellularPhone() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

    // A missing TelephonyManager counts as a phone; otherwise any phone type except
    // PHONE_TYPE_NONE does.
    return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
  }

  private static boolean isExternalStorageMounted() {
    // Only the MEDIA_MOUNTED state counts, so read-only, removed or unmounted storage makes
    // setAsSound refuse.
    return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
  }

  private void showRefreshAction() {
    // Expands the refresh item's action view. If the options menu has not been built yet, the flag
    // makes onCreateOptionsMenu start the indicator later.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    }
    else {
      // The menu isn't ready yet; start the progress once it is
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null) {
      // Also clears the deferred flag, so a menu built later starts idle.
      MenuItemCompat.collapseActionView(refreshItem);
    }

    startProgressWhenReady = false;
  }

  /*
   * Updates the seek bar, times, title and play/pause buttons from the service
   */
  private void updatePlaybackUi() {
    // Looks up the seek bar on every call because onStop clears the field. Two outcomes follow:
    // while the service plays this playlist, the controls are loaded from the service; otherwise
    // they are disabled and reset.
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    if (seekBar == null) {
      return;
    }

    if ((audioService != null) && isPlayingThisPlaylist()) {
      seekBar.setEnabled(true);

      // Before the service is prepared the duration is not read, so only the progress is set to 0.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The title is replaced only when none is shown or it reads no_track, so an error message
        // from the receiver stays visible.
        if ((trackTitleView == null) || (statusText == null)
            || statusText.equals(getString(R.string.no_track))) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int currentPosition = audioService.getCurrentPosition();
        String position;

        // A position of -1 from the service is shown as progress 0 and "0:00".
        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);
          position = TimeFormat.format(currentPosition);
        }
        else {
          seekBar.setProgress(0);
          position = "0:00";
        }

        setCurrentTime(position);

        int duration = audioService.getDuration();

        setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

        // Starts the progressUpdater loop, which reposts itself every second while the service is
        // playing.
        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      // A new listener replaces the previous one on each call. Only user drags trigger a seek, and
      // only while this playlist is still the one playing; the time text follows the thumb in both
      // cases.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
          if (fromUser && (audioService != null)) {
            if (isPlayingThisPlaylist()) {
              audioService.seekTo(progress);
            }

            setCurrentTime(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
      });

      updatePlayPauseButtons(audioService.isPlaying());

      return;
    }

    // Not playing this playlist: the seek bar is disabled, times are zeroed, play is shown, the
    // title reads no_track, blinking stops and the rows are redrawn.
    seekBar.setEnabled(false);
    seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setCurrentTime("0:00");
    setTotalTime("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();

    RecyclerView.Adapter adapter = recyclerView.getAdapter();

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Saves through the manager service. The playlist is placed in the manager's static slot first,
   * then the SAVE intent names the file.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.action.SAVE",
                   null,
                   this,
                   Audio619374_PlaylistManager.class);

    intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME",
                    "Audio619374_playlist.json");

    Audio619374_PlaylistManager.setCurrentPlaylist(playlist);

    startService(intent);
  }

  private void stopBlinking() {
    // The blink can leave the time INVISIBLE, so stopping makes it VISIBLE again. Nothing happens
    // until setCurrentTime has found the view.
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Return from the write-settings screen opened by requestSettingsPermission. If the permission
    // is now held and a request is pending, the storage-permission step follows; otherwise the
    // pending request is dropped.
    if (requestCode == REQUEST_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingRequestType != -1) && (pendingRequestTrack != -1)) {
          requestRingtonePermission(pendingRequestType, pendingRequestTrack);
        }
      }
      else {
        pendingRequestType = -1;
        pendingRequestTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /*
   * On the row item context menu click listener
   * 
   * @param item The context menu item
   * 
   * @return <b>true</b> if handled
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The menu item ID is the row position set by onCreateItemContextMenu, and the group ID
    // selects the action. -1 marks items this activity did not add, which go to the base class.
    int position = item.getItemId();

    if (position == -1) {
      return (super.onContextItemSelected(item));
    }

    switch (item.getGroupId()) {
      /*
       * Ringtone
       */
      case GROUP_RINGTONE:
          // Setting a sound takes up to three steps: write-settings permission, storage
          // permission, then setAsSound. Each step that is already satisfied is skipped.
          if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_RINGTONE, position);
          }
          else {
            requestSettingsPermission(REQUEST_RINGTONE, position);
          }
        }

      break;

      /*
       * Notification sound
       */
      case GROUP_NOTIFICATION_SOUND:
          if (notificationEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_NOTIFICATION, position);
          }
          else {
            requestSettingsPermission(REQUEST_NOTIFICATION, position);
          }
        }

      break;

      /*
       * Alarm sound
       */
      case GROUP_ALARM_SOUND:
          if (alarmEnabled) {
          if (canWriteSettings()) {
            requestRingtonePermission(REQUEST_ALARM, position);
          }
          else {
            requestSettingsPermission(REQUEST_ALARM, position);
          }
        }

      break;

      /*
       * Share
       */
      case GROUP_SHARE:
          // Shares the row's now-playing text as plain text through an ACTION_SEND intent. If that
          // text is empty, the app name fills the listening_to format instead.
          if (shareEnabled) {
          String text = "";
          Intent intent = null;

          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
              text = getNowPlayingText(audioItem);

              if (text.length() == 0) {
                text = getString(R.string.listening_to,
                                 AppInfo.getAppName(this, appNameResId));
              }

              intent = new Intent(Intent.ACTION_SEND);

              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this,
                             R.string.error_could_not_get_selected_item,
                             Toast.LENGTH_LONG)
                  .show();
            }
          }
          else {
            Toast.makeText(this,
                           R.string.error_no_playlist,
                           Toast.LENGTH_LONG)
                .show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }

      break;

      /*
       * Get the track's information
       */
      case GROUP_TRACK_INFO:
          // Only records the item and opens the progress dialog. onPrepareDialog starts the
          // metadata task, and showTrackInfo later replaces the dialog with the result.
          if (playlist != null) {
          AudioItem audioItem;
          audioItem = playlist.getItem(position);

          if (audioItem != null) {
            gettingTrackInfo = audioItem;
            showDialog(DIALOG_TRACK_INFO_PROGRESS);
          }
        }

      break;

      /*
       * Cache file locally and then play it once it's locally cached
       */
      case GROUP_CACHE_AND_PLAY:
          // Cache-and-play builds a PendingIntent that plays this row and hands it to the cache
          // service with the download request. Only cacheable, non-live items qualify.
          if (playlist != null) {
          AudioItem audioItem;

          audioItem = playlist.getItem(position);

          /*
           * Only cacheable files, and no live streams
           */
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // Each PendingIntent gets its own RequestCodes.next() code. PendingIntents that differ
            // only in extras count as equal, so a shared code would reuse an older intent and its
            // track index.
            int requestCode = RequestCodes.next();
            String title = audioItem.title;

            Intent intent =
                new Intent("com.lanrimex.banghajimp3offline.audio.action.PLAY",
                           null,
                           this,
                           AudioService.class);

            intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", position);
            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

            if (playlist != null) {
              intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_ID", playlist.id);
            }

            String playlistManagerPrefix = Audio619374_PlaylistManager.getActionPrefix();

            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
                            playlistManagerPrefix);

            if ((title != null) && !title.isEmpty()) {
              intent.putExtra("com.lanrimex.banghajimp3offline.extra.TITLE", title);
            }

            // A second PendingIntent, which reloads this playlist's file, travels inside the play
            // intent as PLAYLIST_LOAD_INTENT.
            Intent playlistLoadIntent =
                Audio619374_PlaylistManager.createLoadIntent(this,
                                                             "Audio619374_playlist.json");

            PendingIntent playlistLoadPendingIntent =
                PendingIntent.getService(this,
                                         RequestCodes.next(),
                                         playlistLoadIntent,
                                         0);

            intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_LOAD_INTENT",
                            playlistLoadPendingIntent);

            PendingIntent pendingIntent = PendingIntent.getService(this,
                                                                   requestCode,
                                                                   intent,
                                                                   0);
            if (pendingIntent != null) {
              // With the cache service bound, the download is queued directly. Otherwise a
              // DOWNLOAD intent with AUTOPLAY true starts the service and carries the play
              // PendingIntent.
              if (cacheService != null) {
                cacheService.queueDownload(audioItem.uri, false, true, pendingIntent);
              }
              else {
                Intent downloadIntent =
                    new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD",
                               null,
                               getApplicationContext(),
                               AudioCacheService.class);

                downloadIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI",
                                        audioItem.uri);

                downloadIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT",
                                        pendingIntent);

                startService(downloadIntent);
              }

              getEventKey();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this,
                             R.string.error_unable_to_start_audio_service,
                             Toast.LENGTH_LONG)
                  .show();
            }
          }
        }

      break;

      /*
       * Cache file locally
       */
      case GROUP_DOWNLOAD:
          if (playlist != null) {
          AudioItem audioItem;

          audioItem = playlist.getItem(position);

          /*
           * Only cacheable files, and no live streams
           */
          if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
            // A plain download is started through a service intent with AUTOPLAY false when the
            // cache service is not bound, or by a direct call when it is.
            if (cacheService == null) {
              String uri = audioItem.uri;
              Intent downloadIntent =
                  new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class);

              downloadIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", uri);
              downloadIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);

              startService(downloadIntent);
            }
            else {
              cacheService.downloadFile(audioItem.uri);
            }
          }
        }

      break;

      case GROUP_CANCEL_DOWNLOAD:
          // Cancelling needs the bound cache service; without it the item is left as it is.
          if ((playlist != null) && (cacheService != null)) {
          AudioItem audioItem =
              playlist.getItem(position);

          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }

      break;

      /*
       * Play the specified track
       */
      case GROUP_PLAY:
      case GROUP_RESUME:
          // Play and Resume both go through playTrack for this row.
          playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();

      break;

      /*
       * Pause the track
       */
      case GROUP_PAUSE:
          // Pause, like Stop below, acts only when this playlist is the service's and the row is
          // its current track; other rows are ignored.
          if ((audioService != null) && (playlist != null)) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService
              .getPlaylist());

          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(audioService.getPauseAction(),
                           null,
                           this,
                           audioService.getClass());

            startService(intent);
          }
        }

      break;

      /*
       * Stop the track
       */
      case GROUP_STOP:
          if ((audioService != null) && (playlist != null)) {
          boolean isSamePlaylist = playlist.isSamePlaylist(audioService
              .getPlaylist());

          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent =
                new Intent(audioService.getStopAction(),
                           null,
                           this,
                           audioService.getClass());

            startService(intent);
          }
        }

      break;

      /*
       * Go back to the start of the track
       */
      case GROUP_RESTART:
          // Restart: for the current track the service seeks to 0 and the cached progress is
          // zeroed. For any other row only the cached progress is zeroed. Rows are redrawn in both
          // cases.
          if ((audioService != null) && (playlist != null)) {
          boolean refreshRecycler = false;

          boolean isSamePlaylist = playlist.isSamePlaylist(audioService
              .getPlaylist());

          if (isSamePlaylist && playlist.isCurrentIndex(position)) {
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);

            if (cacheService != null) {
              cacheService.setProgress(playlist.getUri(position), 0);
            }

            refreshRecycler = true;
          }
          else if (cacheService != null) {
            cacheService.setProgress(playlist.getUri(position), 0);

            refreshRecycler = true;
          }

          if (refreshRecycler) {
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }

      break;

      /*
       * Delete the local file
       */
      case GROUP_DELETE:
          // Deletion uses a DELETE intent when the cache service is not bound, or deleteCache when
          // it is.
          if (playlist != null) {
          AudioItem audioItem =
              playlist.getItem(position);

          if (audioItem != null) {
            if (cacheService == null) {
              String uri = audioItem.uri;

              Intent intent =
                  new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DELETE",
                             null,
                             getApplicationContext(),
                             AudioCacheService.class);

              intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", uri);
              startService(intent);
            }
            else {
              cacheService.deleteCache(audioItem.uri);
            }
          }
        }

      break;

      default:
          return (super.onContextItemSelected(item));
    }

    // Each handled group returns true, even when a guard skipped the action.
    return (true);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    // Records whether a Track Info dialog or a pending retrieval existed before recreation; it
    // changes the maximum playlist age used below.
    boolean trackInfoWasShowing = false;

    super.onCreate(savedInstanceState);

    /*
     * Get the local broadcast manager
     */
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio619374_activity_title);

    // The music controls are inflated from a ViewStub. setInflatedId(-1) passes View.NO_ID, so the
    // inflated root keeps the ID from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(-1);

      View inflated = stub.inflate();

      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    /*
     * Find the buttons
     */
    if (playButton == null) {
      // Play, pause, previous, next and both indicators all route to onClick; any missing view is
      // skipped.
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

    /*
     * Set listener on previous button
     */
    ImageButton button = (ImageButton) findViewById(R.id.prev);

    if (button != null) {
      button.setOnClickListener(this);
    }

    /*
     * Set listener on next button
     */
    button = (ImageButton) findViewById(R.id.next);

    if (button != null) {
      button.setOnClickListener(this);
    }

    /*
     * Set listener on shuffle indicator
     */
    button = (ImageButton) findViewById(R.id.indicator_shuffle);

    if (button != null) {
      button.setOnClickListener(this);
    }

    /*
     * Set listener on repeat indicator
     */
    button = (ImageButton) findViewById(R.id.indicator_repeat);

    if (button != null) {
      button.setOnClickListener(this);
    }

    /*
     * Get the list view
     */
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows have a fixed size. The LinearLayoutManager is kept in a field for saving and restoring
    // the scroll position.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    /*
     * Get the resource id of the app's name
     */
    if (appNameResId == -1) {
      // Read once; the share fallbacks use it for the app name.
      appNameResId = AppInfo.getAppNameResId(this);
    }

    /*
     * Restore the saved state
     */
    if (savedInstanceState != null) {
      // A restored gettingTrackInfo also counts as showing, because onSaveInstanceState stores it
      // only while a retrieval is under way.
      trackInfoWasShowing = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);

      showingTrackInfo = trackInfoWasShowing;

      lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_HTML);
      gettingTrackInfo =
          savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);

      if (gettingTrackInfo != null) {
        trackInfoWasShowing = true;
      }

      trackTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
      trackAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
      trackArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
      trackYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
      trackShoutcast =
          savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
      trackDescription =
          savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY =
          savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);

      // The saved title is shown again at once, without waiting for the service.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      // The refresh indicator and refresh-item flags return so onCreateOptionsMenu rebuilds the
      // menu as it was.
      startProgressWhenReady = savedInstanceState
          .getBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY);

      refreshNeeded = savedInstanceState
          .getBoolean(SAVED_STATE_NEED_REFRESH_ACTION);

      playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_IS_EXPANDABLE);
    }

    /*
     * See if we're supposed to auto-play a track
     */
    Intent intent;

    intent = getIntent();

    if (intent != null) {
      /*
       * Get track number to auto-play
       */
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

      /*
       * Get flag indicating we were started from the notification
       */
      intent.getBooleanExtra("fromNotification", false);
    }

    /*
     * Auto-play is pending
     */
    autoPlayPending = false;

    /*
     * Get the list of audio items from the playlist manager, or create the the playlist
     */
    if (Audio619374_PlaylistManager.isExpanding(this) == false) {
      // When no expansion is running, the resource arrays decide the path: an expandable playlist
      // is loaded by the manager in the background, while other playlists are built here at once.
      playlistExpandable =
          Playlist
              .isExpandable(this,
                            R.array.Audio619374_track_types,
                            R.array.Audio619374_track_files);

      if (playlistExpandable) {
        refreshNeeded = true;

        long handlerDelay;

        if ((showingTrackInfo == false) && (trackInfoWasShowing == false)) {
          // 86400000 ms is 24 hours, the maximum playlist age normally passed. 0 is passed instead
          // when a Track Info dialog existed before recreation.
          handlerDelay = 86400000L;
        }
        else {
          handlerDelay = 0;
        }

        loadPlaylist(handlerDelay);
      }
      else {
        // Static playlist: built synchronously from the same four arrays with the saved shuffle
        // and repeat modes, and shown at once.
        Playlist.PlaylistBuilder builder =
            new Playlist.PlaylistBuilder(this);

        builder.path = "Audio619374/playlist_1066690_893159_619374";

        Playlist.PlaylistBuilder loadedBuilder =
            builder.addTracks(this,
                                  R.array.Audio619374_track_files,
                                  R.array.Audio619374_track_titles,
                                  R.array
                                      .Audio619374_track_descriptions,
                                  R.array
                                      .Audio619374_track_types);

        loadedBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        loadedBuilder.shuffleMode = getShuffleMode();
        loadedBuilder.repeatMode = getRepeatMode();
        loadedBuilder.ownerClassName = getClass().getName();

        playlist = loadedBuilder.build();

        refreshAdapter();
      }
    }
    else {
      // An expansion is already running. Expandability is recomputed only on a fresh start, since
      // a restored Bundle carries it; the refresh indicator is shown if the manager is still
      // loading.
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist
                .isExpandable(this,
                              R.array.Audio619374_track_types,
                              R.array.Audio619374_track_files);

        refreshNeeded = playlistExpandable;
      }

      if (Audio619374_PlaylistManager.isLoading(this)) {
        showRefreshAction();
      }
    }

    /*
     * Set stream according stream type
     */
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout rootLayout =
        (LinearLayout) findViewById(R.id.contentAdLayout);

    // Loads the banner ad into contentAdLayout; onDelayedAdLoad does the same again.
    AdManager.loadBanner(this, rootLayout);

    /*
     * Get the displays current rotation
     */
    WindowManager windowManager =
        (WindowManager) getSystemService(Context.WINDOW_SERVICE);

    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      // The rotation is recorded when a display is available; otherwise it stays -1.
      displayRotation = display.getRotation();
    }

    /*
     * Set the colors
     */
    applyThemeColors(0xFFFFFFFF);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    switch (id) {
      /*
       * Track information dialog
       */
      case DIALOG_TRACK_INFO:
      // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
      // onSaveInstanceState can read its scroll offset. OK and cancel both clear showingTrackInfo.
      LayoutInflater inflater = LayoutInflater.from(this);

      trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      DialogInterface.OnClickListener clickListener =
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              showingTrackInfo = false;
            }
          };

      DialogInterface.OnCancelListener cancelListener =
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          };

      dialog =
          builder.setTitle(R.string.track_info_dialog_title)
              .setView(trackInfoView)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setOnCancelListener(cancelListener)
              .create();

      break;

      /*
       * Track information progress
       */
      case DIALOG_TRACK_INFO_PROGRESS:
      // Indeterminate progress while metadata loads. Cancelling this dialog cancels the running
      // task, clears the item and removes the dialog; with no task, the cancel does nothing more.
      ProgressDialog progressDialog = new ProgressDialog(this);

      dialog = progressDialog;

      progressDialog
          .setMessage(getString(R.string.getting_track_info));

      progressDialog.setIndeterminate(true);
      progressDialog
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
              /*
               * Stop the background retrieval task
               */
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfo = null;
                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
              }
            }
          });

      break;

      /*
       * Default dialog
       */
      default:
          dialog = super.onCreateDialog(id);
    }

    return (dialog);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is either shown on the toolbar with its icon or removed. The refresh item is
    // kept only when refreshNeeded, its reference is stored for showRefreshAction, and an
    // indicator requested earlier starts here.
    MenuInflater inflater = getMenuInflater();

    inflater.inflate(R.menu.audio_list_options_menu, menu);

    /*
     * Set the share icon
     */
    if (shareOptionVisible) {
      MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);

      if (startProgressWhenReady) {
        showRefreshAction();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return (super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the banner again when the base class signals a delayed ad load.
    super.onDelayedAdLoad();

    LinearLayout rootLayout =
        (LinearLayout) findViewById(R.id.contentAdLayout);

    AdManager.loadBanner(this, rootLayout);
  }

  @Override
  public void onDestroy() {
    /*
     * Stop retrieving track information
     */
    if (trackInfoTask != null) {
      // The metadata task is cancelled and the item cleared. Unbinding already happened in onStop,
      // so only the service reference is cleared here.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    gettingTrackInfo = null;

    audioService = null;

    super.onDestroy();
  }

  /*
   * Handles the options menu items
   */
  @Override
  public boolean onOptionsItemSelected(
      MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      /*
       * Go to the current track
       */
      case R.id.goto_current_track:
          // This item only shows the no_current_track toast.
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

        handled = true;

      break;

      /*
       * Update the playlist in the background
       */
      case R.id.refresh:
          // Refresh saves the scroll position first, so restoreListScroll can return to it when
          // the expanded playlist arrives.
          saveListState();
        expandPlaylist();

        /*
         * Log the menu click
         */
        getEventKey();
        getActivityTitleForAnalytics();

        handled = true;

      break;

      /*
       * Shuffle
       */
      case R.id.shuffle_mode_on:
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

      break;

      /*
       * No shuffle
       */
      case R.id.shuffle_mode_off:
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

      break;

      /*
       * Repeat off
       */
      case R.id.repeat_mode_off:
          // Each repeat choice needs a playlist. Without one, handled stays false and the base
          // class receives the item.
          if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }

      break;

      /*
       * Repeat all
       */
      case R.id.repeat_mode_all:
          if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }

      break;

      /*
       * Repeat single track
       */
      case R.id.repeat_mode_single:
          if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }

      break;

      /*
       * Stop playing
       */
      case R.id.stop:
          // Stop sends the service's stop action. The item counts as handled even when no service
          // is bound.
          if (audioService != null) {
          Intent intent =
              new Intent(audioService.getStopAction(),
                         null,
                         this,
                         audioService.getClass());

          startService(intent);
        }

        handled = true;

      break;

      /*
       * Share the currently playing track
       */
      case R.id.share:
          String text = "";

        // Share text is chosen in this order: the service's now-playing text when the service is
        // prepared and the text is not no_track, plus a remote item's URI; else the local current
        // item's text; else listening_to with the app name. Example: a prepared remote item "Song"
        // gives listening_to for "Song", a space and its URI.
        if ((audioService != null)
            && audioService.isPrepared()) {
          String track = audioService.getNowPlayingText();

          if ((track != null)
              && (track.length() > 0)
              && !track.equals(getString(R.string.no_track))) {
            text = track;
            text = getString(R.string.listening_to, text);
          }

          AudioItem audioItem =
              audioService.getCurrentItem();

          if (audioItem != null) {
            if (audioItem.isRemote()) {
              if (text.length() > 0) {
                text += " ";
              }

              text += audioItem.uri;
            }
          }
        }
        else if (playlist != null) {
          int currentTrack = playlist.getCurrentIndex();

          if (currentTrack != -1) {
            AudioItem audioItem = playlist.getCurrentItem();

            text = getNowPlayingText(audioItem);
          }
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to,
                           AppInfo.getAppName(this, appNameResId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);

        handled = true;

      break;

      default:
       handled = false;
      break;
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return (handled);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The scroll position is saved on each pause so it survives leaving the screen.
    saveListState();

    retainingInstance = false;
  }

  /*
   * Called when a dialog is about to be shown
   * 
   * @param id The dialog ID
   * 
   * @param dialog The dialog instance
   */
  @Override
  protected void onPrepareDialog(final int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    /*
     * Get the views inside the dialog view
     */
    if (id == DIALOG_TRACK_INFO) {
      // Runs on each showDialog. Nothing is filled while showingTrackInfo is false or the view has
      // not been inflated.
      if ((showingTrackInfo == false) || (trackInfoView == null)) {
        return;
      }

      TextView titleText =
          (TextView) trackInfoView.findViewById(R.id.title_text);

      if (titleText != null) {
        // An empty or missing title shows track_has_no_title.
        if (((trackTitle == null) || (trackTitle.length() == 0))) {
          titleText.setText(getString(R.string.track_has_no_title));
        }
        else {
          titleText.setText(trackTitle);
        }
      }

      /*
       * Set the album text
       */
      View albumHeader = trackInfoView.findViewById(R.id.album_heading);
      View albumLine = trackInfoView.findViewById(R.id.album_line);

      TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

      // Each section (album, artist, year, statistics, description) hides its heading, divider and
      // text together when empty, and shows all three otherwise.
      if ((trackAlbum == null) || (trackAlbum.length() == 0)) {
        if (albumHeader != null) {
          albumHeader.setVisibility(View.GONE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.GONE);
        }

        if (albumText != null) {
          albumText.setVisibility(View.GONE);
        }
      }
      else {
        if (albumHeader != null) {
          albumHeader.setVisibility(View.VISIBLE);
        }

        if (albumLine != null) {
          albumLine.setVisibility(View.VISIBLE);
        }

        if (albumText != null) {
          albumText.setText(trackAlbum);
          albumText.setVisibility(View.VISIBLE);
        }
      }

      /*
       * Set the artist text
       */
      View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = trackInfoView.findViewById(R.id.artist_line);

      TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

      if ((trackArtist == null) || (trackArtist.length() == 0)) {
        if (artistHeader != null) {
          artistHeader.setVisibility(View.GONE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.GONE);
        }

        if (artistText != null) {
          artistText.setVisibility(View.GONE);
        }
      }
      else {
        if (artistHeader != null) {
          artistHeader.setVisibility(View.VISIBLE);
        }

        if (artistLine != null) {
          artistLine.setVisibility(View.VISIBLE);
        }

        if (artistText != null) {
          artistText.setText(trackArtist);
          artistText.setVisibility(View.VISIBLE);
        }
      }

      /*
       * Set the year text
       */
      View yearHeader = trackInfoView.findViewById(R.id.year_heading);
      View yearLine = trackInfoView.findViewById(R.id.year_line);

      TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

      if ((trackYear == null) || (trackYear.length() == 0)) {
        if (yearHeader != null) {
          yearHeader.setVisibility(View.GONE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.GONE);
        }

        if (yearText != null) {
          yearText.setVisibility(View.GONE);
        }
      }
      else {
        if (yearHeader != null) {
          yearHeader.setVisibility(View.VISIBLE);
        }

        if (yearLine != null) {
          yearLine.setVisibility(View.VISIBLE);
        }

        if (yearText != null) {
          yearText.setText(trackYear);
          yearText.setVisibility(View.VISIBLE);
        }
      }

      /*
       * Set the shoutcast text
       */
      View shoutcastHeader =
          trackInfoView.findViewById(R.id.shoutcast_heading);

      View shoutcastLine =
          trackInfoView.findViewById(R.id.shoutcast_line);

      TextView shoutcastText =
          (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

      if ((trackShoutcast == null) || (trackShoutcast.length() == 0)) {
        if (shoutcastHeader != null) {
          shoutcastHeader.setVisibility(View.GONE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.GONE);
        }

        if (shoutcastText != null) {
          shoutcastText.setVisibility(View.GONE);
        }
      }
      else {
        if (shoutcastHeader != null) {
          shoutcastHeader.setVisibility(View.VISIBLE);
        }

        if (shoutcastLine != null) {
          shoutcastLine.setVisibility(View.VISIBLE);
        }

        if (shoutcastText != null) {
          shoutcastText.setText(trackShoutcast);
          shoutcastText.setVisibility(View.VISIBLE);
        }
      }

      /*
       * Set the description text
       */
      View descriptionHeader =
          trackInfoView.findViewById(R.id.description_heading);

      View descriptionLine =
          trackInfoView.findViewById(R.id.description_line);

      TextView descriptionText =
          (TextView) trackInfoView.findViewById(R.id.description_text);

      if ((trackDescription == null) || (trackDescription.length() == 0)) {
        if (descriptionHeader != null) {
          descriptionHeader.setVisibility(View.GONE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.GONE);
        }

        if (descriptionText != null) {
          descriptionText.setVisibility(View.GONE);
        }
      }
      else {
        if (descriptionHeader != null) {
          descriptionHeader.setVisibility(View.VISIBLE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }

        if (descriptionText != null) {
          descriptionText.setText(trackDescription);
          descriptionText.setVisibility(View.VISIBLE);

          // The saved scroll position is applied only inside the description branch, so a dialog
          // without a description opens at the top.
          final ScrollView scrollView =
              (ScrollView) trackInfoView.findViewById(R.id.scrollview);

          /*
           * Scroll the view only when it's been sized properly
           */
          if (scrollView != null) {
            scrollView.post(new Runnable() {
              @Override
              public void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
              }
            });
          }
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO_PROGRESS) {
      // The progress dialog needs the item set by onContextItemSelected or restored from the
      // Bundle. Without it, MissingItemRunnable is posted and nothing is fetched.
      AudioItem audioItem = gettingTrackInfo;

      if (audioItem == null) {
        if (handler != null) {
          handler.post(new MissingItemRunnable(this));
        }

        return;
      }

      /*
       * Do live stream-specific metadata retrieval
       */
      boolean isLiveStream;
      isLiveStream = audioItem.type.isLiveStream();

      // For live streams, metadata is fetched only when isNewHtml accepts the URI. Otherwise the
      // dialog opens straight away with empty metadata.
      if (isLiveStream) {
        if (isNewHtml(audioItem.uri)) {
          /*
           * Keep the audio item until the content finishes loading
           */
          gettingTrackInfo = audioItem;

          LiveTrackListener liveTrackListener
              = new LiveTrackListener(this, audioItem);

          /*
           * Start metadata retrieval
           */
          LiveStreamMetadataTask streamMetadataTask = new LiveStreamMetadataTask(liveTrackListener);

          // The task is stored so cancelling the progress dialog, onDestroy, or showTrackInfo can
          // let go of it.
          trackInfoTask = streamMetadataTask;

          String uri = audioItem.uri;

          streamMetadataTask.execute(uri);
        }
        else {
          /*
           * Known bad content
           */
          showTrackInfo(audioItem, StreamMetadata.empty());
        }
      }
      else {
        /*
         * Keep the audio item until the content finishes loading
         */
        gettingTrackInfo = audioItem;

        TrackListener trackListener = new TrackListener(this, audioItem);

        /*
         * Read the metadata of bundled asset files
         */
        if (audioItem.isAsset()) {
          /*
           * Instantiate an asset metadata retrieval task
           */
          AssetMetadataTask assetTask = new AssetMetadataTask(trackListener);

          // Assets are opened by path: the playlist folder, "/", then the uri when a folder is
          // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with no folder,
          // "a.mp3" is opened.
          trackInfoTask = assetTask;

          /*
           * Start metadata retrieval
           */
          try {
            String fileName = audioItem.uri;
            String folderName = (playlist != null) ? playlist.folder : null;

            if ((folderName != null) && !"".equals
                (folderName)) {
              fileName = folderName + "/" + fileName;
            }

            assetTask.execute(getAssets().openFd(fileName));
          }
          catch (IOException exception) {
            // openFd throws IOException when the asset cannot be opened this way. The task and
            // item are cleared, and AssetFailureRunnable is posted to report it on the main
            // thread.
            exception.printStackTrace();

            /*
             * Stop the background retrieval task
             */
            trackInfoTask = null;
            gettingTrackInfo = null;

            if (handler != null) {
              handler.post(new AssetFailureRunnable(this, audioItem));
            }
          }
        }
        else {
          /*
           * Instantiate a remote metadata retrieval task
           */
          RemoteMetadataTask remoteTask = new RemoteMetadataTask(trackListener);

          // Other items are read from their URI by RemoteMetadataTask.
          trackInfoTask = remoteTask;

          /*
           * Start metadata retrieval
           */
          String uri = audioItem.uri;

          remoteTask.execute(uri);
        }
      }
    }
  }

  /*
   * Sets the check marks on the options menu
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Each time the menu is prepared, the submenu entry matching the current shuffle mode is
    // checked.
    MenuItem shuffleSubItem =
        menu.findItem(R.id.shuffle_mode);

    if (shuffleSubItem != null) {
      SubMenu subMenu = shuffleSubItem.getSubMenu();

      if (subMenu != null) {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = getShuffleMode();

        // Any mode other than SEQUENTIAL checks shuffle_mode_on.
        int checkId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
            : R.id
                .shuffle_mode_on;

        MenuItem checkable = subMenu.findItem(checkId);

        if (checkable != null) {
          checkable.setChecked(true);
        }
      }
    }

    MenuItem repeatSubItem =
        menu.findItem(R.id.repeat_mode);

    if (repeatSubItem != null) {
      SubMenu subMenu = repeatSubItem.getSubMenu();

      if (subMenu != null) {
        Playlist.RepeatMode repeatMode;
        repeatMode = getRepeatMode();

        int checkId = R.id.repeat_mode_off;

        // Repeat uses the same rule; OFF and unexpected values check repeat_mode_off.
        switch (repeatMode) {
          case ONE_TRACK:
              checkId = R.id.repeat_mode_single;

            break;

          case ALL_TRACKS:
              checkId = R.id.repeat_mode_all;

            break;

          case OFF:
              default:
              checkId = R.id.repeat_mode_off;
            break;
        }

        MenuItem checkable = subMenu.findItem(checkId);

        if (checkable != null) {
          checkable.setChecked(true);
        }
      }
    }

    return (super.onPrepareOptionsMenu(menu));
  }

  /*
   * When we the permission results are back, fill in the rest of the code to set the sound.
   * 
   * @param requestCode The request code
   * 
   * @param permissions A list of permissions
   * 
   * @param grantResults A list of grant results
   */
  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions,
                                         int[] grantResults) {
    // The request code is the REQUEST_* value passed by requestRingtonePermission. An empty
    // grantResults, as for an interrupted request, sets nothing. The pending fields are cleared
    // afterwards in each case.
    switch (requestCode) {
      case REQUEST_RINGTONE:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestTrack, SOUND_TYPE_RINGTONE);
          }
        }

        break;

      case REQUEST_NOTIFICATION:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestTrack, SOUND_TYPE_NOTIFICATION);
          }
        }

        break;

      case REQUEST_ALARM:
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingRequestTrack, SOUND_TYPE_ALARM);
          }
        }

        break;

      default:
       // Other request codes go to the base class.
       super.onRequestPermissionsResult(requestCode,
                                         permissions,
                                         grantResults);

       break;
    }

    /*
     * Clear the pending request type and track number
     */
    pendingRequestType = -1;
    pendingRequestTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
    // expansion, and a SAVED status starts a load with a 24-hour maximum age.
    if (playlistExpandable) {
      AdManager.reset();

      PlaylistStatus playlistStatus;
      playlistStatus = Audio619374_PlaylistManager.getStatus(this);

      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept across a configuration change; onPause sets it back to
    // false.
    retainingInstance = true;

    return (super.onRetainCustomNonConfigurationInstance());
  }

  /*
   * Handles save instance state on an orientation change
   * 
   * @param outState The bundle that contains the saved configuration
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    /*
     * Remember what we were showing
     */
    if (gettingTrackInfo != null) {
      // A retrieval under way is saved as a Parcelable so onCreate can treat it as an open dialog.
      outState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, gettingTrackInfo);
    }

    outState.putString(SAVED_STATE_LAST_BAD_HTML, lastBadHtml);
    outState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

    if (showingTrackInfo) {
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);

        if (scrollView != null) {
          // The scroll offset is read from the view only while the dialog is showing. Otherwise
          // the key is absent and onCreate falls back to 0.
          trackInfoScrollY = scrollView.getScrollY();

          outState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y,
                          trackInfoScrollY);
        }
      }
    }

    outState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackTitle);
    outState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackAlbum);
    outState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackArtist);
    outState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackYear);
    outState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackShoutcast);
    outState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackDescription);
    outState.putBoolean(SAVED_STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
    outState.putBoolean(SAVED_STATE_NEED_REFRESH_ACTION, refreshNeeded);
    outState.putBoolean(SAVED_STATE_IS_EXPANDABLE, playlistExpandable);
    outState.putString(SAVED_STATE_STATUS_TEXT, statusText);
  }

  /*
   * Binds the audio service and registers the receivers. See onStop() for the reverse.
   */
  @Override
  public void onStart() {
    super.onStart();

    /*
     * Get player type
     */
    playerType = PodcastPreferences.getPlayerType(this);

    // Binds once per start/stop cycle; serviceBinding covers the gap until onServiceConnected sets
    // serviceBound.
    if ((serviceBound == false) && !serviceBinding) {
      serviceBinding = true;

      /*
       * Create an intent to start the audio service
       */
      Intent intent =
          new Intent("com.lanrimex.banghajimp3offline.audio.action.START",
                     null,
                     this,
                     AudioService.class);

      // PLAYER_TYPE 0, the same value sent by the cache-and-play and play-button intents.
      intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

      bindService(intent,
                  serviceConnection,
                  Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      // cacheBound takes bindService's result, so a failed bind is tried again on the next start.
      cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    /*
     * Set events for the audio service
     */
    if (serviceReceiver == null) {
      /*
       * Set the filter for the broadcast receiver
       */
      IntentFilter filter =
          new IntentFilter("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED");

      filter.addAction("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED");
      filter.addAction("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED");
      filter.addAction("com.lanrimex.banghajimp3offline.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      /*
       * Register for broadcasts from the service
       */
      serviceReceiver = new AudioServiceReceiver();

      // Each receiver is created and registered only while its field is null, and onStop
      // unregisters it and sets the field back to null, so registrations stay balanced.
      if (serviceReceiver != null) {
        localBroadcastManager
            .registerReceiver(serviceReceiver,
                              filter);
      }
    }

    /*
     * Start keeping track of ringtone progress
     */
    if (ringtoneReceiver == null) {
      /*
       * Filter for ringtone intents
       */
      IntentFilter filter = new IntentFilter(
          "com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      /*
       * Start a new ringtone receiver
       */
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null) {
        localBroadcastManager
            .registerReceiver(ringtoneReceiver,
                              filter);
      }
    }

    /*
     * Start keeping track of playlist progress
     */
    if (playlistReceiver == null) {
      /*
       * Filter for playlist loading intents
       */
      IntentFilter filter = new IntentFilter(
          "com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      /*
       * Start a new playlist receiver
       */
      playlistReceiver = new PlaylistManagerReceiver();

      if (playlistReceiver != null) {
        localBroadcastManager
            .registerReceiver(playlistReceiver,
                              filter);
      }
    }

    // audioService keeps the reference from an earlier connection, since onStop does not clear it,
    // so on a restart the controls fill in at once. On the first start they show the reset state
    // until onServiceConnected runs.
    updatePlaybackUi();
  }

  /*
   * Saves the playlist, unbinds the service and unregisters the receivers.
   */
  @Override
  public void onStop() {
    super.onStop();
    // Reconnecting to a paused service in onStart starts the blinking again.
    stopBlinking();

    // An expandable playlist is saved unless the manager is already saving.
    if (playlistExpandable) {
      if (Audio619374_PlaylistManager.isSaving(this) == false) {
        savePlaylist();
      }
    }

    /*
     * Try to interrupt the cache sync task
     */
    if (cacheSyncTask != null) {
      // Cancelling stops the sync loop, which checks isCancelled before each row.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    /*
     * Stop communicating with the the service -- we're done
     */
    if (serviceBound || serviceBinding) {
      // A binding still connecting is undone too, and serviceBinding is reset with it.
      unbindService(serviceConnection);

      // Both flags are reset together so the next onStart binds again.
      serviceBound = false;
      serviceBinding = false;
    }

    if (cacheBound) {
      unbindService(cacheConnection);
      // Reset so the next onStart binds the cache service again.
      cacheBound = false;
    }

    /*
     * Drop old broadcast receiver
     */
    if (serviceReceiver != null) {
      localBroadcastManager.unregisterReceiver(serviceReceiver);
      serviceReceiver = null;
    }

    /*
     * Drop old ringtone progress receiver
     */
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    /*
     * Drop old playlist progress receiver
     */
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    /*
     * Nullify the child views that may have referenced the audio service
     */
    trackTitleView = null;
    // Clearing seekBar also ends progressUpdater, which reposts itself only while seekBar is set.
    seekBar = null;

    /*
     * Stop the refresh indicator
     */
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
    /*
     * Set the music controls background color
     */
    if (vibrantColor != 0xFFFFFFFF) {
      // A vibrantColor of 0xFFFFFFFF, which is -1 as an int, leaves the controls background
      // unchanged. The primaryColor parameter hides the field of the same name and is passed to
      // applyThemeColors, where -1 again means use the theme.
      toolbarColor = vibrantColor;

      LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

      if (linearLayout != null) {
        linearLayout.setBackgroundColor(toolbarColor);
      }
    }

    applyThemeColors(primaryColor);
  }

  /*
   * Called just before an activity leaves the foreground
   */
  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Gives the base class this screen's layout.
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /*
   * The PlaylistManager instance calls this receiver as a way to report status back to the activity.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // playlistMatched is decided before the local playlist is replaced. It is true when the
        // service has no playlist or holds the old local one, and false when no service is bound.
        boolean playlistMatched = false;

        if (audioService != null) {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          if (audioServicePlaylist != null) {
            playlistMatched = audioServicePlaylist
                .isSamePlaylist(playlist);
          }
          else {
            playlistMatched = true;
          }
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The manager leaves its result in a static slot. A null result ends handling here and
        // leaves the refresh indicator as it was.
        Playlist resultantPlaylist = Audio619374_PlaylistManager.getCurrentPlaylist();

        if (resultantPlaylist != null) {
          playlist = resultantPlaylist;
          // The saved modes replace whatever the loaded file contained.
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          /*
           * Merge the loaded playlist into the current playlist
           */
          mergePlaylist(playlist);
        }
        else {
          return;
        }

        /*
         * Refresh the adapter
         */
        refreshAdapter();

        /*
         * Reset the shuffle and repeat indicators
         */
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());

        /*
         * Save the new playlist
         */
        savePlaylist();

        /*
         * Hook up the loaded playlist to the service
         */
        if (playlistMatched) {
          // When matched, the service switches to the new playlist object even if mergePlaylist
          // already did.
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
        }

        /*
         * Update the playback controls
         */
        updatePlaybackUi();

        // A paused session of this playlist starts the time blinking again.
        if ((audioService != null)
            && isPlayingThisPlaylist()
            && (audioService
            .getState()
            == AudioService.PlaybackState.Paused)
           ) {
          /*
           * Blink the current time
           */
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      else if ("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved playlist could be loaded, so the playlist is expanded from the resources
        // instead.
        expandPlaylist();
      }
      else if ("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean playlistMatched = false;

        if (audioService != null) {
          Playlist audioServicePlaylist = audioService.getPlaylist();

          if (audioServicePlaylist != null) {
            playlistMatched = audioServicePlaylist
                .isSamePlaylist(playlist);
          }
          else {
            playlistMatched = true;
          }
        }

        /*
         * Merge the new playlist
         */
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist resultantPlaylist = Audio619374_PlaylistManager.getCurrentPlaylist();

        if (resultantPlaylist != null) {
          // The same merge as PLAYLIST_LOADED, but without saving again or refreshing the playback
          // controls. The refresh indicator is hidden even when no playlist came back.
          playlist = resultantPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          /*
           * Merge the expanded playlist into the current playlist
           */
          mergePlaylist(playlist);

          /*
           * Refresh the adapter
           */
          refreshAdapter();

          /*
           * Reset the shuffle and repeat indicators
           */
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          /*
           * Hook up the expanded playlist to the service
           */
          if (playlistMatched) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        /*
         * Indicate we're done
         */
        hideRefreshAction();
      }
      else if ("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.lanrimex.banghajimp3offline.Audio619374.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusString =
            intent.getStringExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS");

        /*
         * If the playlist manager reports an error expanding the playlist, stop the progress
         * indicator
         */
        if (statusString != null) {
          // The STATUS extra must name a PlaylistStatus constant or valueOf throws. Only
          // ERROR_EXPANDING stops the refresh indicator.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

          switch (playlistStatus) {
            case ERROR_EXPANDING:
                hideRefreshAction();

              break;

            default:
                break;
          }
        }
      }
    }
  }

  /**
   * Reconciles the cache service's records with the files on disk and with what the service is
   * playing, row by row, in the background. It returns whether any record changed, so
   * onPostExecute knows whether to redraw.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    /**
     * The playlist, both services and the list are all reached through this activity reference.
     */
    Audio619374 activity;

    @Override
    protected Object doInBackground(Object[] params) {
      boolean changedSomething = false;

      AudioCacheService cacheService = activity.cacheService;

      if ((activity.playlist != null) && (cacheService != null)) {
        // A file counts as usable only when NetworkState.isAvailable() is true and the file
        // exists. autoDownload decides whether queued downloads are started.
        boolean useOfflineStorage = NetworkState.isAvailable();
        boolean autoDownload = NetworkState.isQueuedDownloadAllowed();

        if (activity.audioService != null) {
          boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService
              .getPlaylist());

          /*
           * The currently playing item, if this playlist is playing
           */
          AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem()
              : AudioItem.empty();

          int trackListSize = activity.playlist.size();

          // Cancellation is checked before each row, so the cancel in onStop ends the loop at the
          // next row.
          for (int index = 0; (index < trackListSize) && !isCancelled(); index += 1) {
            AudioItem audioItem;
            audioItem = activity.playlist.getItem(index);

            if (audioItem == null) {
              continue;
            }

            String url = audioItem.uri;

            boolean isPlayingItem = audioItem.isSameAs(playingItem);

            if (cacheService.hasCacheItem(url)) {

              CacheItem cacheItem = cacheService.getCacheItem(url);

              if (cacheItem.completed) {
                /*
                 * If the file is no longer usable, clear the downloaded flag.
                 */
                if (!(useOfflineStorage && activity.isCacheFilePresent(cacheItem.fileName))) {
                  cacheService.setCompleted(url, false);
                  changedSomething = true;
                }
              }
              else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (useOfflineStorage && activity.isCacheFilePresent(cacheItem.fileName)) {
                  cacheService.setCompleted(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }

                changedSomething = true;
              }

              CacheItem.CacheState cacheState = cacheItem.state;

              // Queued cacheable, non-live items start downloading when automatic downloads are
              // allowed.
              if (autoDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                /*
                 * Only cacheable files, and no live streams
                 */
                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                  cacheService.downloadFile(audioItem.uri);
                }
              }
              else if (((cacheState == CacheItem.CacheState.PLAYING)
                  || (cacheState == CacheItem.CacheState.STREAMING))
                  && (!isPlayingThisPlaylist || !isPlayingItem)) {
                /*
                 * Switch the state to stopped
                 */
                cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                changedSomething = true;
              }
            }

            // The playing row gets STREAMING or PLAYING while playing, or PAUSED while paused.
            // This also runs for rows without a cache record.
            if (isPlayingThisPlaylist && isPlayingItem) {
              if (activity.audioService.isPlaying()) {
                if (activity.audioService.isStreaming()) {
                  cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                }

                changedSomething = true;
              }
              else if (activity.audioService.isPaused()) {
                cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                changedSomething = true;
              }
            }
          }
        }
        else {
          // Without a service only the completion checks run, and playback states are left
          // unchanged.
          int trackListSize = activity.playlist.size();

          for (int index = 0; (index < trackListSize) && !isCancelled(); index += 1) {
            AudioItem audioItem = activity.playlist.getItem(index);

            if (audioItem == null) {
              continue;
            }

            String url = audioItem.uri;

            if (cacheService.hasCacheItem(url)) {
              CacheItem cacheItem = cacheService.getCacheItem(url);

              if (cacheItem.completed) {
                if (useOfflineStorage && activity.isCacheFilePresent(cacheItem.fileName)) {
                  continue;
                }

                cacheService.setCompleted(url, false);
              }
              else {
                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }

                if (useOfflineStorage && activity.isCacheFilePresent(cacheItem.fileName)) {
                  cacheService.setCompleted(url, true);
                }
                else {
                  cacheService.setStatus(url, CacheItem.CacheState.NONE);
                }
              }

              changedSomething = true;
            }
          }
        }
      }

      // The boolean is boxed into the Object result, which onPostExecute casts back.
      return (changedSomething);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(final Object result) {
      Boolean changedSomething = (Boolean) result;

      // Rows are redrawn only after a finished, uncancelled run that changed something.
      if (!isCancelled()) {
        if (changedSomething) {
          if (activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /*
   * Handle the clicked on item
   * 
   * @param position The clicked on item
   */
  @Override
  public void onItemClick(final int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    /*
     * Play the track
     */
    playTrack(position);

    /*
     * Log the list item click
     */
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /*
   * Builds the context menu for a selected row item
   * 
   * @param menu The context menu
   * 
   * @param position The position of the clicked on row item
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, final int position) {
    // Each entry carries its action in the group ID and the row in the item ID, which
    // onContextItemSelected reads back. Nothing is added for a row outside the playlist.
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem audioItem = null;

        audioItem = playlist.getItem(position);

        if (audioItem != null) {
          // Track Info is offered only when the row has an item, which also gives the menu its
          // header title.
          menu.setHeaderTitle(audioItem.title);

          /*
           * Add the Track Info context menu item
           */
          menu.add(GROUP_TRACK_INFO,
                            position,
                            0,
                            R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        /*
         * The ringtone option is only available on a phone
         */
        if (ringtoneEnabled && isCellularPhone()) {
          // The ringtone entry appears only on devices that isCellularPhone accepts, the same
          // check setAsSound applies.
          menu.add(GROUP_RINGTONE,
                            position,
                            0,
                            R.string.audio_context_menu_ringtone);
        }

        /*
         * Add notification sound menu item
         */
        if (notificationEnabled) {
          menu.add(GROUP_NOTIFICATION_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_notification_sound);
        }

        /*
         * Add alarm sound menu item
         */
        if (alarmEnabled) {
          menu.add(GROUP_ALARM_SOUND,
                            position,
                            0,
                            R.string.audio_context_menu_alarm_sound);
        }

        /*
         * Add share menu item
         */
        if (shareEnabled) {
          menu.add(GROUP_SHARE,
                            position,
                            0,
                            R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    // This activity does not handle a custom window colour.
    return (false);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    // The analytics title is this activity's title string.
    return (getString(R.string.Audio619374_activity_title));
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // Fixed analytics type for this screen.
    return "Audio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return (true);
  }

  @Override
  protected boolean isDetailActivity() {
    return (false);
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from the activity_000_classes array.
    return (getResources().getStringArray(R.array.activity_000_classes));
  }

  @Override
  protected boolean isParentReachable() {
    boolean isReachable = false;

    // The parent is reachable only under the "material" theme style.
    if (sAndromoHelper.isThemeStyle(this, "material")) {
      isReachable = true;
    }

    return (isReachable);
  }

  private static String getEventKey() {
    // Returns "audio_event".
    return ("Audio".toLowerCase() + "_event");
  }

  /*
   * A click handler for the music control buttons and indicators.
   */
  @Override
  public void onClick(View view) {
    /*
     * Exit immediately if there's nothing to click
     */
    if (view == null) {
      return;
    }

    int id = view.getId();

    if (id == R.id.play) {
      if (audioService != null) {
        // Play gives this playlist to the service and plays the local current index, or index 0
        // when there is no playlist.
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent =
            new Intent(audioService.getPlayAction(),
                       null,
                       this,
                       audioService.getClass());

        int track = 0;

        if (playlist != null) {
          track = playlist.getCurrentIndex();
        }

        intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", track);
        intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

        startService(intent);

        getEventKey();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      // Pause sends the service's pause action, with no check of which playlist is playing.
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getPauseAction(),
                       null,
                       this,
                       audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.stop) {
      // Stop sends the service's stop action, with no check of which playlist is playing.
      if (audioService != null) {
        Intent intent =
            new Intent(audioService.getStopAction(),
                       null,
                       this,
                       audioService.getClass());

        startService(intent);
      }
    }
    else if (id == R.id.prev) {
      // Previous and next go to the service while it plays this playlist. Otherwise only the local
      // selection moves and the rows redraw, so the next Play starts from there.
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(audioService.getPreviousAction(),
                       null,
                       this,
                       audioService.getClass());

        startService(intent);
      }
      else {
        if (playlist != null) {
          playlist.previous();

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG)
              .show();
        }
      }
    }
    else if (id == R.id.next) {
      if (isPlayingThisPlaylist()) {
        Intent intent =
            new Intent(audioService.getNextAction(),
                       null,
                       this,
                       audioService.getClass());

        startService(intent);
      }
      else {
        if (playlist != null) {
          // Advances the local selection with PlaylistAdvance.MANUAL.
          playlist.next(Playlist.PlaylistAdvance.MANUAL);

          RecyclerView.Adapter adapter = recyclerView.getAdapter();

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this,
                         R.string.error_no_playlist,
                         Toast.LENGTH_LONG)
              .show();
        }
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between SEQUENTIAL and SHUFFLE based on the mode from getShuffleMode, with a
      // toast.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();

      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (repeatMode) {
        case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                           getString(R.string.repeating_current_song));

          break;

        case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                           getString(R.string.repeating_all_songs));

          break;

        case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                                           getString(R.string.repeat_is_off));

          break;

        default:
          break;
      }
    }
  }

  /*
   * Connection to the audio service
   */
  private ServiceConnection serviceConnection
      = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      // The binder's serviceRef gives the service. If it returns null, audioService stays null and
      // the playlist work below is skipped.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      updatePlaybackUi();

      // A paused session of this playlist starts the time blinking.
      if (audioService != null && isPlayingThisPlaylist()
          && (audioService.getState() ==
          AudioService.PlaybackState.Paused)) {
          /* Blink the current time */
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }

      if ((playlist != null) && (audioService != null)) {
        /*
         * If the service already holds this playlist, use the service's copy; if the service has
         * no playlist, hand it ours.
         */
        Playlist audioServicePlaylist =
            audioService.getPlaylist();

        // A non-empty service playlist that matches ours replaces the local object, so both share
        // one instance, and the adapter is pointed at it. An empty or missing service playlist
        // receives ours. A different non-empty playlist is left unchanged.
        if ((audioServicePlaylist != null)
            && (audioServicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(audioServicePlaylist)) {
            playlist = audioServicePlaylist;

            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            /*
             * Refresh the adapter
             */
            PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
              adapter.setPlaylist(audioServicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoPlay(false);
        }

        // Pending auto-play runs here without the stopped-or-paused check that refreshAdapter
        // applies.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);

          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          playTrack(0);

          autoPlayPending = false;
        }
      }

      /*
       * Set the remaining indicators that rely on the audio service
       */
      updateShuffleIndicator(getShuffleMode());
      // The indicators are refreshed now that the service can supply modes.
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /*
   * Connection to the audio cache service
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className,
                                   IBinder service) {
      ServiceBinder binder = (ServiceBinder) service;

      // The shared cache file is selected first, then this activity's own cache file is merged
      // into it and deleted.
      cacheService = (AudioCacheService) binder
          .serviceRef.get();

      cacheBound = true;

      cacheService
          .selectCache("audio_cache.dat");

      cacheService.mergeAndDeleteCache("Audio619374_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Clears the bound flag, so onStart binds again, and clears playlistLoadTask.
      cacheBound = false;

      playlistLoadTask = null;
    }
  };

  /**
   * TitleBlinker runs blinkTitle repeatedly between start and stop.
   */
  private TitleBlinker blinkTimer
      = new TitleBlinker(new Runnable() {
    @Override
    public void run() {
      blinkTitle();
    }
  });

  private boolean blinkVisible = false;

  private TextView currentTimeView;

  /**
   * Alternates the time's visibility. blinkVisible starts false, so the first tick hides the time
   * and the next shows it.
   */
  private void blinkTitle() {
    if (currentTimeView != null) {
      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      }
      else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }

      blinkVisible = !blinkVisible;
    }
  }

  /**
   * Polling loop: each run shows the current position, then reposts itself after 1000 ms only
   * while the service is playing and seekBar is set.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar != null) {
        String position;
        int currentPosition = audioService.getCurrentPosition();

        if (currentPosition != -1) {
          seekBar.setProgress(currentPosition);

          position = TimeFormat.format(currentPosition);

          setCurrentTime(position);
        }
        else {
          seekBar.setProgress(currentPosition);
          setCurrentTime("0:00");
        }

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  private TextView totalTimeView;

  /**
   * Cached views; onStop clears seekBar and trackTitleView so they are looked up again.
   */
  private SeekBar seekBar;

  private TextView trackTitleView;

  private ImageButton playButton;

  private ImageButton pauseButton;

  /**
   * Inflated by onCreateDialog for DIALOG_TRACK_INFO and read by onPrepareDialog and
   * onSaveInstanceState.
   */
  private View trackInfoView;

  /**
   * Last vibrant colour applied to the music controls background.
   */
  private int toolbarColor;

  /**
   * Whether the playlist is built by the manager service. It decides saving in onStop and
   * reloading in onRestart, and it is saved in the instance state.
   */
  private boolean playlistExpandable;
}
