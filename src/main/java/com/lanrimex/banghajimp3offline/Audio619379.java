/*
 * Drives an audio list screen: it gets a playlist, shows it in a RecyclerView, and controls
 * playback by binding to AudioService and sending it action intents. onStart binds AudioService
 * and AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these, so the service and receiver fields only hold live objects between those two calls. The
 * playlist is either built straight from resource arrays in onCreate or obtained from
 * Audio619379_PlaylistManager. That manager answers LOAD and EXPAND intents with broadcasts, and
 * PlaylistManagerReceiver handles them by adopting the shared playlist and syncing it into the
 * service. Shuffle and repeat modes are persisted in shared preferences and pushed into both the
 * activity's playlist and the service's. Context-menu actions lead to ringtone setting (through
 * write-settings and storage permission steps), sharing, caching and a track info dialog filled by
 * background metadata tasks.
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

import com.lanrimex.banghajimp3offline.Playlist.PlaylistAdvance;
import com.lanrimex.banghajimp3offline.Playlist.PlaylistBuilder;
import com.lanrimex.banghajimp3offline.Playlist.PlaylistLoadMode;
import com.lanrimex.banghajimp3offline.Playlist.RepeatMode;
import com.lanrimex.banghajimp3offline.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the transport buttons and as the item and context listener
 * handed to PlaylistAdapter, so row taps arrive in onItemClick and long-press menus are built in
 * onCreateItemContextMenu.
 */
public class Audio619379 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextListener {

	/**
	 * Returned by isToolbarEnabled.
	 */
	private static final boolean toolbarEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameResId, and it is used
	 * only to name the app in the fallback share text.
	 */
	int appNameResId = -1;

	/**
	 * Holds the last toolbar swatch color passed to onToolbarSwatchReady; -1 swatches leave it
	 * unchanged.
	 */
	private int toolbarColor;
	/**
	 * Mirrors the last text given to setTrackTitle and is saved in the bundle. Several handlers
	 * compare it with the no_track string to decide whether the title may be overwritten or
	 * cleared.
	 */
	private String statusText;

	/**
	 * Obtained through the binder in serviceConnection and cleared in onDestroy; it stays null
	 * until the first connection, so nearly every handler checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Set from the boolean that bindService returns in onStart, so true means a bind was accepted,
	 * not that audioCacheService has arrived; audioCacheService stays null until cacheConnection
	 * reports the connection.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so its loop stops at the next isCancelled check.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Together with pendingRingtoneType, carries one ringtone request across permission dialogs
	 * and the system settings screen: the request code (1 ringtone, 2 notification, 3 alarm) and,
	 * in pendingRingtoneType, the track index. -1 in either means nothing is pending, and every
	 * exit path resets both to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingRingtoneType = -1;

	/**
	 * Inflated once in onCreateDialog for dialog 2 and reused by onPrepareDialog to fill it and by
	 * onSaveInstanceState to read its scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the info dialog's ScrollView; saved across recreation and applied
	 * by a posted scrollTo so it runs after layout.
	 */
	int trackInfoScrollY;

	/**
	 * The trackInfo strings are the content of info dialog 2. showTrackInfo or the
	 * TrackInfoCallback fill them before showDialog(2), and the bundle keeps them so a recreated
	 * activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * The item whose info is being fetched behind progress dialog 3. A non-null value saved in the
	 * bundle makes onCreate treat the fetch as still in progress.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata task; cancelled when progress dialog 3 is cancelled or the activity is
	 * destroyed, and cleared whenever a result or error arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the URI of a live stream whose metadata query ended with code -3 or -1. isNewHtml
	 * compares against it so that stream is shown with empty metadata instead of being queried
	 * again; it is kept in the bundle.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track arrays must be expanded by the playlist manager. It decides whether
	 * onCreate asks the manager to load a saved JSON file or builds the playlist directly, and
	 * also gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, track 0 is played once both the service and the playlist are available;
	 * onServiceConnected and refreshTrackList clear it after acting on it.
	 */
	private boolean autoPlayPending;
	private boolean retainingInstance;

	/**
	 * Looked up in onCreate and used without null checks by updateControls, playTrackAt and the
	 * receivers, so it must exist in the layout set by setContentView.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item whose action view is expanded to show progress while the playlist is
	 * being expanded; null when the menu has not been created or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a showRefreshItem call that came before the options menu existed, so
	 * onCreateOptionsMenu can replay it; it is also saved in the bundle.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; set when the playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while info dialog 2 is meant to be visible; OK and cancel clear it, and onPrepareDialog
	 * only fills the dialog while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Static, so one ThemeHelper is shared by all instances of this activity.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * The list shown by the adapter. onServiceConnected replaces it with the service's own
	 * instance when both describe the same playlist, after which the activity and the service
	 * share the same current index and state.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType streamMode = PlayerType.STREAM;

	/**
	 * Created lazily by showToast and reused, so each new message replaces the text of the same
	 * toast instead of creating another one.
	 */
	private Toast toast = null;

	/**
	 * Default tints until applyToolbarColors derives real values from the toolbar theme or swatch;
	 * activeColor tints enabled controls and inactiveColor tints the shuffle and repeat indicators
	 * when off.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * serviceBinding goes true as soon as bindService is called and serviceBound when the
	 * connection arrives; onStart checks both so it never issues a second bind, and onStop unbinds
	 * if either is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags gate both the context menu entries and the handlers for ringtone, notification,
	 * alarm and share actions.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the action bar or is removed.
	 */
	private boolean shareMenuShown = true;

	private TextView trackTitleView;
	/**
	 * Visibility phase of the blinking time view; toggled on every blinker tick.
	 */
	private boolean blinkState = false;
	/**
	 * Created with the field initializers, so it posts to the thread that constructs the activity;
	 * the metadata callbacks use it to move dialog work onto that thread.
	 */
	private final Handler handler = new Handler();
	private AudioCacheApi pendingCacheRequest;
	/**
	 * While playback is paused, the blinker repeatedly runs this runnable, which alternates the
	 * current-time view between visible and invisible. stopBlinking stops it and forces the view
	 * visible again, so the time never stays hidden.
	 */
	private TitleBlinker blinker = new TitleBlinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Track index taken from the launching intent's AutoPlayTrack extra, -1 meaning none. It is
	 * consumed once, by whichever of onServiceConnected or refreshTrackList first sees both
	 * service and playlist, and then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Runs when AudioService binds. The service reference is read out of ServiceBinder's
		// serviceRef, which may yield null, so each later step checks audioService again.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			// Refreshes seek bar, times, title and play/pause state right away so the screen
			// reflects what the service was already doing.
			updateControls();
			if (audioService == null) {
			} else {
				// A service already paused on this playlist resumes blinking, since no Paused
				// broadcast will arrive for a state that was entered earlier.
				if (isPlayingThisPlaylist()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}
			// Reconciles playlists: a service with no tracks takes this activity's list; a service
			// playing the same playlist keeps its instance, and the activity and adapter switch to
			// it so the highlighted row and state match the service. A service playing a different
			// list is left untouched.
			if (playlist == null) {
			} else if (audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit autoplay index wins over the generic autoplay flag; both are cleared
				// so the track is not restarted on a later reconnection.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// The icons are redrawn from currentShuffleMode and currentRepeatMode, which prefer
			// the saved preferences over the service's values.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// On every connection the cache service is pointed at the shared audio_cache.dat and the
		// per-activity Audio619379_cache.dat is merged into it, so entries written under the
		// per-activity name are folded into the shared file.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheServiceBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio619379_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			pendingCacheRequest = null;
		}
	};

	private Runnable progressUpdater = new Runnable() {
		// Polls the service once per second while it is playing and reschedules itself through the
		// seek bar; once playback stops, or onStop nulls seekBar, the chain ends. A position of -1
		// shows 0:00.
		@Override
		public void run() {
			if (audioService == null) return;
			if (seekBar == null) return;
			int currentPosition = audioService.getCurrentPosition();
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));
			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};

	/**
	 * Builds share text as title plus a parenthesised list of album, artist and genre, skipping
	 * empty parts. Example: title Song, album empty, artist Band, genre Rock gives "Song (Band,
	 * Rock)"; a remote item then appends a space and its URI. With no title the URI alone is used,
	 * and a null item gives empty text. The result is wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String nowPlayingText = "";
		if (audioItem != null) {
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String album = audioItem.album;
				String artistName = audioItem.artist;
				String genre = audioItem.genre;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtistName = (artistName != null && artistName.length() > 0);
				boolean haveGenre = (genre != null && genre.length() > 0);
				boolean showParenthesized = haveAlbum || haveArtistName || haveGenre;
				if (showParenthesized) {
					nowPlayingText = trackTitle + " (";
					if (haveAlbum) {
						nowPlayingText += album;
						if (haveArtistName) {
							nowPlayingText += ", " + artistName;
						}
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					} else if (haveArtistName) {
						nowPlayingText += artistName;
						if (haveGenre) {
							nowPlayingText += ", " + genre;
						}
					} else if (haveGenre) {
						nowPlayingText += genre;
					}
					nowPlayingText += ")";
				} else {
					nowPlayingText = trackTitle;
				}
				if (audioItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += audioItem.uri;
				}
			} else {
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Second step of the ringtone flow, reached once write-settings access is held. It records the
	 * request, then either asks for storage permission (after a rationale dialog when the platform
	 * wants one) and waits for onRequestPermissionsResult, or, if permission is already granted,
	 * sets the sound at once and clears the pending values.
	 */
	private void requestStorageAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							switch (id) {
								case DialogInterface.BUTTON_POSITIVE: {
									// The request code passed here is the stored 1, 2 or 3, so
									// onRequestPermissionsResult can map it back to a ringtone
									// type.
									ActivityCompat.requestPermissions(
										Audio619379.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
								default: {
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
						}
					});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			return;
		}
		// Maps request codes to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; other
		// codes set nothing.
		switch (requestCode) {
			case 1: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case 2: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case 3: {
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * Asks the playlist manager service to read Audio619379_playlist.json. maxAgeMillis travels as
	 * the MAX_AGE_MILLISECS extra; callers pass 86400000 (24 × 60 × 60 × 1000, one day) or 0. The
	 * answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.action.LOAD", null, this, Audio619379_PlaylistManager.class);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619379_playlist.json");
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Ends a metadata fetch: clears the task and pending item at once, then, on the handler
	 * thread, closes progress dialog 3, fills the info fields and shows dialog 2. Artist, album
	 * and year are emptied here because stream metadata carries none of them.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(3);
					String shoutcastText = "";
					// StreamMetadata.empty() is compared by identity, so only that exact instance,
					// or null, counts as no metadata. Example: item title Radio with song title
					// Tune gives "Radio", two line separators, then "Tune".
					if (metadata == null || metadata == StreamMetadata.empty()) {
						trackInfoTitle = audioItem.title;
					} else {
						String lineEnd = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + lineEnd + lineEnd + metadata.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}
						// A non-zero status selects the online text; the remaining lines give
						// listener counts and bitrate, joined with the platform line separator.
						String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						shoutcastText = status + lineEnd + currentListeners + lineEnd + peakListeners + lineEnd + maxListeners + lineEnd + bitrate;
					}
					trackInfoShoutcast = shoutcastText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Only SHUFFLE is tinted activeColor; SEQUENTIAL and any other mode get the plain icon tinted
	 * inactiveColor.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleImageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleImageButton != null) {
			int color = inactiveColor;
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;
				}
				case SHUFFLE: {
					color = activeColor;
					break;
				}
				default: {
					shuffleImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's playlist, then persists
	 * it as PLAYLIST_MODE. When the service holds the same instance as the activity,
	 * playlist.shuffle() has already reordered it, hasSameOrder is then true, and it is not
	 * shuffled a second time.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the new mode is stored before currentShuffleMode
				// is next read.
				ed.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Chooses icon and tint for a repeat mode: OFF shows the plain icon tinted inactiveColor,
	 * ONE_TRACK the repeat-one icon and ALL_TRACKS the plain icon, both ending tinted activeColor.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			int color = inactiveColor;
			switch (repeatMode) {
				case OFF: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;
				}
				case ONE_TRACK: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default: {
					repeatImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatImageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and the activity's playlist, redraws the indicator and
	 * persists the mode as REPEAT_MODE so currentRepeatMode returns it later.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The same click listener is attached to OK and Cancel, so callers tell the buttons apart by
	 * BUTTON_POSITIVE and BUTTON_NEGATIVE; the cancel listener covers dismissal by back or an
	 * outside tap.
	 */
	private void showConfirmDialog(String title, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog
			= builder
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	/**
	 * Shows pause only when playing is true and the service is playing this activity's playlist;
	 * otherwise play is shown. Exactly one of the two buttons is visible after each call.
	 */
	private void updatePlayPauseVisibility(boolean playing) {
		boolean show = playing && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * False for a null URI or one equal to lastBadHtml; used to skip streams already known to
	 * fail.
	 */
	private boolean isNewHtml(String webTextFile) {
		return webTextFile != null && (! webTextFile.equals(lastBadHtml));
	}

	/**
	 * First step of the ringtone flow on devices that need write-settings access: after
	 * confirmation it opens this package's manage-write-settings screen with request code 50, and
	 * onActivityResult continues from the stored pending values.
	 */
	private void requestWriteSettingsAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = trackIndex;
		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					switch (id) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.lanrimex.banghajimp3offline"));
							startActivityForResult(intent, 50);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
						default: {
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
			});
	}

	/**
	 * Ignores null or empty messages.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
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
	 * The view is looked up once and cached; onStop does not clear this cache.
	 */
	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * A toolbarColor of -1 means derive the active color from the toolbar theme's title color; if
	 * no toolbar theme resolves, activeColor keeps its previous value. The inactive color is the
	 * theme's accent color, falling back to activeColor, and the two colors are then applied to
	 * every control in the bar.
	 */
	private void applyToolbarColors(int toolbarColor) {
		if (toolbarColor == -1) {
			int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				toolbarColor = ThemeAttrs.getTitleColor(ThemeAttrs.getTheme(this, themeId));
				activeColor = toolbarColor;
			}
		} else {
			activeColor = toolbarColor;
		}
		inactiveColor = activeColor;
		int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeAttrs.getAccentColor(ThemeAttrs.getTheme(this, themeId), activeColor);
		}
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null) {
			playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null) {
			pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleTextView = (TextView) findViewById(R.id.track_title);
		if (titleTextView != null) {
			titleTextView.setTextColor(activeColor);
		}
		TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentTextView != null) {
			timeCurrentTextView.setTextColor(activeColor);
		}
		ImageView prevImageView = (ImageView) findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImageView = (ImageView) findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleImageView != null) {
			shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatImageView != null) {
			repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);
		if (timeTotalTextView != null) {
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
	 * the item is not a live stream, and, for ringtones only, that the device has a phone radio;
	 * each failure shows a toast and stops. On success the item, its folder and the type go to
	 * SetRingtoneService.
	 */
	private void setAsRingtone(int trackIndex, int ringtoneType) {
		if (!isExternalStorageReady()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex)) {
			audioItem = playlist.getItem(trackIndex);
		}
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}
		if (audioItem.type.isLiveStream()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		if ((!canSetRingtone()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}
		Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
		setRingtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_ITEM", audioItem);
		setRingtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		setRingtoneIntent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(setRingtoneIntent);
	}

	/**
	 * Cached like setTotalTimeText; the blinker runnable and stopBlinking also rely on this field.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Moves the playlist cursor, then starts the track only when the adapter yields an item and
	 * the service is known. The service receives this activity's playlist and a play intent with
	 * TRACK_INDEX. Nulling trackTitleView makes the next updateControls rewrite the title, and a
	 * service that is not bound yet is bound with the same intent.
	 */
	private void playTrackAt(int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectedTrack = null;
		if (adapter != null) {
			selectedTrack = (AudioItem) adapter.getItem(trackIndex);
		}
		if (selectedTrack == null) {
		} else if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			trackTitleView = null;
			if (! serviceBound) {
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateControls();
			}
		}
	}

	/**
	 * Produces "audio_event" by lowercasing "Audio" and appending "_event".
	 */
	private static String sendPlaybackEvent() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only the three RingtoneManager types used by setAsRingtone are valid; any other value throws
	 * IllegalArgumentException.
	 */
	private String ringtoneTypeLabel(int ringtoneType) {
		int stringId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(stringId);
	}

	/**
	 * statusText is updated even when the view cannot be found, so saved state and title
	 * comparisons still see the text.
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
	 * Stores a track-less playlist descriptor (path, modes, owner) as the manager's shared
	 * playlist, then asks the manager to expand the four resource arrays into it and save the
	 * result to the JSON file. Refresh progress stays visible until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619379_PlaylistManager.class);
		PlaylistBuilder builder = new PlaylistBuilder(this);
		builder.path = "Audio619379/playlist_1066690_893159_619379";
		builder.loadMode = PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = currentRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio619379_PlaylistManager.setSharedPlaylist(builder.build());
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619379_track_files);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619379_track_titles);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619379_track_descriptions);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619379_track_types);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619379_playlist.json");
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and afterwards only rebinds it to the current playlist,
	 * then restores the saved scroll position. Pending autoplay is honoured only when it will not
	 * interrupt other playback: the service must be stopped, or paused on a different list.
	 * Example: a service paused on this same list keeps its track, and the request is still
	 * consumed.
	 */
	private void refreshTrackList() {
		if (recyclerView == null) return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
				new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio619379));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreScrollPosition();
		if (playlist == null) return;
		if (audioService == null) {
		} else if (autoPlayTrack >= 0) {
			boolean sameAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (! sameAudioList))) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
			autoPlayPending = false;
		} else if (autoPlayPending) {
			boolean sameAudioList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && (! sameAudioList))) {
				playTrackAt(0);
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Mode preferences live in this named file, separate from the activity-private preferences
	 * that hold the scroll position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * savedRepeatMode already falls back to OFF, so the playlist, service and default branches are
	 * reached only when getPrefs returns null.
	 */
	private RepeatMode currentRepeatMode() {
		RepeatMode repeatMode = savedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode currentShuffleMode() {
		ShuffleMode shuffleMode = savedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored text is not a RepeatMode constant
	 * name.
	 */
	private RepeatMode savedRepeatMode() {
		SharedPreferences p = getPrefs();
		return ((p == null) ? null : RepeatMode.valueOf(p.getString("REPEAT_MODE", RepeatMode.OFF.name())));
	}

	/**
	 * Same as savedRepeatMode, with SEQUENTIAL as default and PLAYLIST_MODE as key.
	 */
	private ShuffleMode savedShuffleMode() {
		SharedPreferences p = getPrefs();
		return ((p == null) ? null : ShuffleMode.valueOf(p.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name())));
	}

	/**
	 * Reads listIndex, defaulting to 0, from the activity-private preferences.
	 */
	private void restoreScrollPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, together with the
	 * playlist's state and current track.
	 */
	private void saveScrollPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor ed = prefs.edit();
				if (ed != null) {
					ed.putInt("listIndex", index);
					if (playlist != null) {
						ed.putString("playerState", playlist.state.name());
						ed.putInt("currentTrack", playlist.getCurrentIndex());
					}
					ed.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service or the playlist is missing, so callers can rely on both being set
	 * when it returns true.
	 */
	private boolean isPlayingThisPlaylist() {
		return ((audioService == null) || (playlist == null)) ? false : playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Before Android M no runtime grant is needed, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean can;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			can = Settings.System.canWrite(this);
		} else {
			can = true;
		}
		return can;
	}

	/**
	 * A missing TelephonyManager counts as capable; only a reported PHONE_TYPE_NONE blocks
	 * ringtones.
	 */
	private boolean canSetRingtone() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageReady() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshItem() {
		progressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * Resets the controls when the service is not playing this playlist. Otherwise it sets the
	 * seek range to the duration, shows position and length, restarts progressUpdater while
	 * playing, and installs a seek listener. The seek bar is looked up again on each call because
	 * onStop clears it.
	 */
	private void updateControls() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}
		if ((audioService == null) || (! isPlayingThisPlaylist())) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseVisibility(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		} else {
			seekBar.setEnabled(true);
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// The title is rewritten only when no real title is shown yet: the view is not
				// cached, no text was set, or it reads no_track.
				if (trackTitleView == null ||
					statusText == null ||
					statusText.equals(getString(R.string.no_track))) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getCurrentPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setCurrentTimeText(TimeFormat.format(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
				int duration = audioService.getDuration();
				if (duration != -1) {
					setTotalTimeText(TimeFormat.format(duration));
				} else {
					setTotalTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when the service is playing this
						// playlist; the time label follows the thumb either way.
						if (fromUser && (audioService != null)) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
			updatePlayPauseVisibility(audioService.isPlaying());
		}
	}

	/**
	 * Publishes the current playlist as the manager's shared playlist before the SAVE intent,
	 * since the manager reads it from there.
	 */
	private void savePlaylistFile() {
		Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.action.SAVE", null, this, Audio619379_PlaylistManager.class);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619379_playlist.json");
		Audio619379_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Does nothing until currentTimeView has been looked up.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Every broadcast is ignored while the service is playing some other playlist; for this
	 * playlist each branch updates controls, and a state change also repaints the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (! isPlayingThisPlaylist()) {
			} else if ("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED".equals(intentAction)) {
				// The STATE extra must name a PlaybackState constant; valueOf throws for any other
				// text.
				String state = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.STATE");
				intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(state)) {
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseVisibility(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing: {
						updateControls();
						updatePlayPauseVisibility(true);
						stopBlinking();
						break;
					}
					case Paused: {
						updatePlayPauseVisibility(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					}
					case Stopped: {
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseVisibility(false);
						stopBlinking();
						// A stopped service blanks the title unless it already reads no_track.
						if (statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						} else {
							setTrackTitle("");
						}
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED".equals(intentAction)) {
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormat.format(seekPosition));
				}
			} else if ("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
				// Empty text becomes no_track. Non-empty text is replaced by an empty title when
				// the service is stopped and the title already shows something other than
				// no_track, which matches what the Stopped branch does.
				String infoText = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.NOW_PLAYING_TEXT");
				if (infoText == null || infoText.length() == 0) {
					infoText = getString(R.string.no_track);
				} else {
					if (audioService == null ||
						audioService.getState() != AudioService.PlaybackState.Stopped ||
						statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
					} else {
						infoText = "";
					}
				}
				setTrackTitle(infoText);
			} else if ("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED".equals(intentAction)) {
			} else if ("com.lanrimex.banghajimp3offline.broadcast.ERROR".equals(intentAction)) {
				String message = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * NOT_LOADED starts an expansion, and ERROR only hides the refresh progress for
	 * ERROR_EXPANDING before returning. LOADED and EXPANDED both adopt the manager's shared
	 * playlist, sync it into the service and refresh the list.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			boolean playlistIsLoaded = false;
			boolean playlistIsExpanded = false;
			if ("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
				playlistIsLoaded = true;
			} else if ("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
				expandPlaylist();
			} else if ("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
			} else if ("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
				playlistIsExpanded = true;
			} else if ("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
				String statusStr = intent.getStringExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
					}
				}
				return;
			}
			if (playlistIsLoaded || playlistIsExpanded) {
				// Evaluated before playlist is replaced, so it compares against the previous list:
				// true when the service has no playlist or plays the one this activity showed
				// until now.
				boolean servicePlaylistFrozen = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				RepeatMode currentRepeatMode = currentRepeatMode();
				ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Audio619379_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					if ((audioService != null) && (loadedPlaylist != null)) {
						// Hands the loaded list to the service, keeping its current track when it plays the same list
						syncService: {
							// A service with no list just receives the loaded one. An identical
							// list keeps the service position and only copies its state. A
							// different playlist leaves the service alone through the labelled
							// break. The same playlist in a new form gets its current index
							// realigned.
							Playlist servicePlaylist = audioService.getPlaylist();
							if (servicePlaylist != null) {
								Playlist.prepare();
								if (! servicePlaylist.isIdentical(playlist)) {
									if (! servicePlaylist.isSamePlaylist(loadedPlaylist)) {
										break syncService;
									}
									// The service's index is trusted unless it is -1 or points at
									// an item other than the one playing. Otherwise the playing
									// item is searched in the loaded list, first by equality and
									// then by URI. Example: service index 2 but playing loaded
									// track 4 gives index 4.
									int trackIndex = servicePlaylist.getCurrentIndex();
									boolean mustSyncPosition = (
										(trackIndex == -1) ||
										(! AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
									);
									if (mustSyncPosition) {
										AudioItem currentItem = audioService.getCurrentItem();
										trackIndex = ((currentItem != null) ? loadedPlaylist.indexOf(currentItem) : -1);
										if (trackIndex == -1) {
											if (currentItem != null) {
												trackIndex = loadedPlaylist.indexOfUri(currentItem.uri);
											}
										}
									}
									if (loadedPlaylist.isValidIndex(trackIndex)) loadedPlaylist.setCurrentIndex(trackIndex);
								}
								loadedPlaylist.state = audioService.getState();
							}
							audioService.setPlaylist(loadedPlaylist);
							audioService.startPosition = 0;
						}
					}
					refreshTrackList();
					updateShuffleIcon(currentShuffleMode());
					updateRepeatIcon(currentRepeatMode());
					if (playlistIsLoaded) {
						// Only loads are saved again; an expansion already saves through
						// SAVE_AFTER_EXPANDING.
						savePlaylistFile();
					}
					if (servicePlaylistFrozen) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					if (playlistIsLoaded) {
						updateControls();
						if ((audioService != null) &&
							isPlayingThisPlaylist() &&
							(audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
				if (playlistIsExpanded) {
					hideRefreshItem();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
			} else if ("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR".equals(intentAction)) {
			}
		}
	}

	/**
	 * Walks the playlist on a background thread reconciling cache entries with files on disk and
	 * with playback. The activity field must be set before execution, and the task returns whether
	 * any entry changed. onPostExecute repaints the list only for an uncancelled run that changed
	 * something.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio619379 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean updated = false;
			if (activity.playlist == null) {
			} else if (activity.audioCacheService == null) {
			} else {
				boolean offlineModeEnabled = NetworkState.isAvailable();
				boolean cachingEnabled = NetworkState.isQueuedDownloadAllowed();
				boolean serviceAvailable = (activity.audioService != null);
				AudioItem playingItem = null;
				boolean samePlaylist = false;
				if (serviceAvailable) {
					samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// For another playlist, playingItem becomes AudioItem.empty(), so isSameAs
					// does not pick a track of this list.
					playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
				}
				int trackCount = activity.playlist.size();
				for (int index = 0; index < trackCount; ++index) {
					if (isCancelled()) {
						break;
					}
					AudioItem audioItem = activity.playlist.getItem(index);
					if (audioItem != null) {
						String audioUri = audioItem.uri;
						boolean isCurrentTrack = serviceAvailable && audioItem.isSameAs(playingItem);
						if (activity.audioCacheService.hasCacheItem(audioUri)) {
							CacheItem cacheItem = activity.audioCacheService.getCacheItem(audioUri);
							boolean hasLocalFile = false;
							// A completed entry whose cache file is missing, or that is checked
							// without offlineModeEnabled, loses its completed flag. A DOWNLOADED
							// entry becomes completed when its file exists and is reset to NONE
							// when it does not.
							if (cacheItem.completed) {
								if ((offlineModeEnabled &&
									(activity.audioCacheService != null)) &&
									(cacheItem.fileName != null) &&
									(cacheItem.fileName.length() > 0) &&
									(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
									hasLocalFile = true;
								}
								if (! hasLocalFile) {
									activity.audioCacheService.setCompleted(audioUri, false);
									updated = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if ((offlineModeEnabled &&
										(activity.audioCacheService != null)) &&
										(cacheItem.fileName != null) &&
										(cacheItem.fileName.length() > 0) &&
										(new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists())) {
										hasLocalFile = true;
										activity.audioCacheService.setCompleted(audioUri, true);
									} else {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}
							}
							// With a service present, queued cacheable non-live items start
							// downloading when queued downloads are allowed, and PLAYING or
							// STREAMING marks left on tracks that are not current become STOPPED.
							if (serviceAvailable) {
								CacheItem.CacheState status = cacheItem.state;
								if (cachingEnabled && (status == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isCacheable()) {
										if (! audioItem.type.isLiveStream()) {
											activity.audioCacheService.downloadFile(audioItem.uri);
										}
									}
								} else if (status == CacheItem.CacheState.PLAYING ||
									status == CacheItem.CacheState.STREAMING) {
									if ((! samePlaylist) || (! isCurrentTrack)) {
										activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STOPPED);
										updated = true;
									}
								}
							}
						}
						// The current track's entry then mirrors the service: STREAMING or PLAYING
						// while playing, PAUSED while paused.
						if (samePlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PLAYING);
								}
								updated = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(audioUri, CacheItem.CacheState.PAUSED);
								updated = true;
							}
						}
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object _updated) {
			boolean updated = ((Boolean) _updated);
			if (isCancelled()) {
			} else if ((! updated) || (activity.recyclerView == null)) {
			} else {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Negative indices are ignored; otherwise the row starts playing.
	 */
	@Override
	public final void onItemClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrackAt(trackIndex);
		sendPlaybackEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item uses the track index as its id and the action as its group, which
	 * onContextItemSelected decodes. The info entry appears only for a real item, and the ringtone
	 * entry only on devices with a phone radio.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist == null) return;
		if (! playlist.isValidIndex(trackIndex)) return;
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem != null) {
			menu.setHeaderTitle(audioItem.title);
			menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (ringtoneAllowed) {
			if (canSetRingtone()) {
				menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
		}
		if (notificationAllowed) {
			menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
		}
		if (alarmAllowed) {
			menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}
		if (shareAllowed) {
			menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio619379_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * True only for the material theme style.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeStyle(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return toolbarEnabled;
	}

	/**
	 * Request code 50 is the write-settings screen opened by requestWriteSettingsAndSetRingtone.
	 * If access is now granted and a request is still pending, the flow continues to the storage
	 * step; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
		switch (requestCode) {
			case 50: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
						requestStorageAndSetRingtone(pendingRequestCode, pendingRingtoneType);
					}
				} else {
					pendingRequestCode = -1;
					pendingRingtoneType = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, resultData);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play resends the current playlist and index, defaulting to 0. Prev and next go to the
	 * service only when it plays this list; otherwise they just move the playlist cursor and
	 * repaint. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) return;
		int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
				startService(intent);
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
			}
		} else if (viewId == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist == null) {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				} else {
					playlist.next(PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		} else if (viewId == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = currentShuffleMode();
			if (shuffleMode == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (viewId == R.id.indicator_repeat) {
			RepeatMode repeatMode = currentRepeatMode();
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Track context items carry the track index as their item id and the action as their group
		// id, as added in onCreateItemContextMenu. An id of -1 means no track.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Group ids 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 19 handle cache and playback;
		// unknown groups fall to the superclass.
		switch (groupId) {
			// Write-settings access is checked first, and only then storage permission.
			case 1: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(1, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(1, trackIndex);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(2, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(2, trackIndex);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStorageAndSetRingtone(3, trackIndex);
					} else {
						requestWriteSettingsAndSetRingtone(3, trackIndex);
					}
				}
				break;
			}
			case 4: {
				if (! shareAllowed) break;
				Intent intent = null;
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String nowPlayingText = buildNowPlayingText(audioItem);
						if (nowPlayingText.length() == 0) {
							nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent != null) {
					startActivity(intent);
				}
				break;
			}
			// Dialog 3's onPrepareDialog starts the actual metadata fetch for pendingTrackItem.
			case 6: {
				if (playlist == null) {
				} else {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			}
			// Download then play: a play PendingIntent carrying index, playlist id, manager
			// prefix, title and a PendingIntent that reloads the playlist file is handed to the
			// cache, which fires it after downloading. Each PendingIntent gets its own code from
			// RequestCodes.next.
			case 11: {
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) break;
				if (! audioItem.isCacheable()) break;
				if (audioItem.type.isLiveStream()) break;
				int receiverCode = RequestCodes.next();
				String trackTitle = audioItem.title;
				Intent playIntent = new Intent("com.lanrimex.banghajimp3offline.audio.action.PLAY", null, this, AudioService.class);
				playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
				playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
				if (playlist != null) playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_ID", playlist.id);
				playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_MANAGER_PREFIX", Audio619379_PlaylistManager.getPrefix());
				if ((trackTitle != null) && (! trackTitle.isEmpty())) {
					playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.TITLE", trackTitle);
				}
				Intent loadPlaylistIntent = Audio619379_PlaylistManager.createLoadIntent(this, "Audio619379_playlist.json");
				playIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
				PendingIntent receiverIntent = PendingIntent.getService(this, receiverCode, playIntent, 0);
				if (receiverIntent != null) {
					// Without a bound cache service the same download-and-autoplay request is sent
					// as a DOWNLOAD intent to AudioCacheService.
					if (audioCacheService == null) {
						Intent intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", true);
						intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT", receiverIntent);
						startService(intent);
					} else {
						audioCacheService.queueDownload(audioItem.uri, false, true, receiverIntent);
					}
					sendPlaybackEvent();
					getActivityTitleForAnalytics();
				} else {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
				}
				break;
			}
			// Download without playback, through the bound cache service or a DOWNLOAD intent.
			case 12: {
				if (playlist == null) break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) break;
				if (! audioItem.isCacheable()) break;
				if (audioItem.type.isLiveStream()) break;
				if (audioCacheService == null) {
					Intent intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY", false);
					startService(intent);
				} else {
					audioCacheService.downloadFile(audioItem.uri);
				}
				break;
			}
			// Cancel needs a bound cache service; without one nothing happens.
			case 13: {
				if (playlist == null) break;
				if (audioCacheService == null) break;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) break;
				audioCacheService.cancelDownload(audioItem.uri);
				break;
			}
			case 14:
			case 15: {
				playTrackAt(trackIndex);
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				break;
			}
			// Pause and stop act only on the row that is the service's current track in this
			// playlist.
			case 16: {
				if (audioService == null) break;
				if (playlist == null) break;
				boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (! isPlayingItem) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			case 17: {
				if (audioService == null) break;
				if (playlist == null) break;
				boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (! isPlayingItem) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			}
			// On the playing row this seeks to 0 and clears the cached progress; on other rows it
			// clears the cached progress only when the cache service is bound.
			case 18: {
				if (audioService == null) break;
				if (playlist == null) break;
				boolean seekStart = false;
				boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
				if (isPlayingItem) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						String audioUri = playlist.getUri(trackIndex);
						audioCacheService.setProgress(audioUri, 0);
					}
					seekStart = true;
				} else if (audioCacheService != null) {
					String audioUri = playlist.getUri(trackIndex);
					audioCacheService.setProgress(audioUri, 0);
					seekStart = true;
				}
				if (seekStart) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			// Deletion goes through the bound cache service or, without one, a DELETE intent.
			case 19: {
				if (playlist == null) {
				} else {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						if (audioCacheService == null) {
							Intent intent = new Intent("com.lanrimex.banghajimp3offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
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
		return true;
	}

	/**
	 * Inflates the controls, wires the buttons, sets up the list, restores saved state and then
	 * obtains a playlist; toolbar colors are applied last, once the controls exist.
	 */
	@Override
	public void onCreate(Bundle bundleInstance) {
		super.onCreate(bundleInstance);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio619379_activity_title);
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated layout's own root id in place.
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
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
		ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		boolean continueTrackInfoTask = false;

		if (bundleInstance != null) {
			showingTrackInfo = bundleInstance.getBoolean("ShowingTrackInfo");
			// A shown info dialog or a pending fetch both count as work to continue.
			continueTrackInfoTask = showingTrackInfo;
			lastBadHtml = bundleInstance.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) bundleInstance.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				continueTrackInfoTask = true;
			}
			trackInfoTitle = bundleInstance.getString("TrackInfoTitle");
			trackInfoAlbum = bundleInstance.getString("TrackInfoAlbum");
			trackInfoArtist = bundleInstance.getString("TrackInfoArtist");
			trackInfoYear = bundleInstance.getString("TrackInfoYear");
			trackInfoShoutcast = bundleInstance.getString("TrackInfoShoutcast");
			trackInfoDescription = bundleInstance.getString("TrackInfoDescription");
			trackInfoScrollY = bundleInstance.getInt("TrackInfoScrollY", 0);
			statusText = bundleInstance.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = bundleInstance.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundleInstance.getBoolean("NeedRefreshAction");
			playlistExpandable = bundleInstance.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;
		// While the manager is idle, an expandable list is loaded from its saved file and a fixed
		// list is built from the arrays. While it is busy, its next broadcast supplies the
		// playlist, so onCreate only restores flags on a fresh start and shows progress if it is
		// expanding.
		if (! Audio619379_PlaylistManager.isBusy(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio619379_track_types, R.array.Audio619379_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// Max age 0 is passed when track info is being restored, otherwise one day.
				loadPlaylist(continueTrackInfoTask ? 0 : 86400000);
			} else {
				PlaylistBuilder builder = new PlaylistBuilder(this);
				builder.path = "Audio619379/playlist_1066690_893159_619379";
				builder = builder.addTracks(
					this,
					R.array.Audio619379_track_files,
					R.array.Audio619379_track_titles,
					R.array.Audio619379_track_descriptions,
					R.array.Audio619379_track_types);
				builder.loadMode = PlaylistLoadMode.AUTOMATIC;
				builder.shuffleMode = currentShuffleMode();
				builder.repeatMode = currentRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshTrackList();
			}
		} else {
			if (bundleInstance == null) {
				playlistExpandable =
					needRefreshAction =
					Playlist.isExpandable(this, R.array.Audio619379_track_types, R.array.Audio619379_track_files);
			}
			if (Audio619379_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);

		// The rotation is read from the default display.
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			lastRotation = defaultDisplay.getRotation();
		}
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 is track info; closing it clears showingTrackInfo. Dialog 3 is an indeterminate
	 * progress dialog whose cancel stops the metadata task.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog = null;
		switch (dialogId) {
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog
					= builder
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									showingTrackInfo = false;
								}
							})
						.setOnCancelListener(
								new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										showingTrackInfo = false;
									}
								})
						.create();
				break;
			}
			case 3: {
					dialog = new ProgressDialog(this);
					((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
					((ProgressDialog) dialog).setIndeterminate(true);
					dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
								}
							}
						});
					break;
				}
			default: {
				dialog = super.onCreateDialog(dialogId);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item stays as an always-shown action or is removed. The refresh item is kept only
	 * when needRefreshAction is set, and then progress requested earlier is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuShown) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) showRefreshItem();
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, adLayout);
	}

	/**
	 * Cancels any metadata task and drops the service reference before the superclass runs.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat items need a playlist. Share text comes from the prepared service's now-playing text
	 * plus a remote URI, else from the playlist's current item, else the app name. Refresh saves
	 * the scroll position, then expands.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				result = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.shuffle_mode_off: {
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			}
			case R.id.share: {
				result = true;
				String nowPlayingText = "";
				if (audioService != null && audioService.isPrepared()) {
					String currentTrack = audioService.getNowPlayingText();
					if (currentTrack != null && currentTrack.length() > 0 && (! currentTrack.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, currentTrack);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(shareIntent);
				break;
			}
			case R.id.stop: {
				result = true;
				if (audioService != null) {
					Intent aintent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(aintent);
				}
				break;
			}
			case R.id.refresh: {
				result = true;
				saveScrollPosition();
				expandPlaylist();
				sendPlaybackEvent();
				getActivityTitleForAnalytics();
				break;
			}
		}
		return result || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves scroll and track state each time the activity leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollPosition();
		retainingInstance = false;
	}

	/**
	 * Dialog 2 fills each section and hides its heading, line and text when the value is empty;
	 * the scroll offset is applied in a post so it runs after layout. Dialog 3 starts the fetch
	 * for pendingTrackItem.
	 */
	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch (dialogId) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear == null || trackInfoYear.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(
									new Runnable() {
										public void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					break;
				}
				break;
			}
			case 3: {
				if (pendingTrackItem != null) {
					// A live stream matching lastBadHtml is shown with empty metadata at once; any
					// other stream is queried by LiveStreamMetadataTask.
					if (pendingTrackItem.type.isLiveStream()) {
						if (! isNewHtml(pendingTrackItem.uri)) {
							showTrackInfo(pendingTrackItem, StreamMetadata.empty());
						} else {
							final AudioItem item = pendingTrackItem;
							pendingTrackItem = item;
							final LiveStreamMetadataTask.TrackLoadListener listener
								= new LiveStreamMetadataTask.TrackLoadListener() {
									public void onMetadataLoaded(StreamMetadata metadata) {
										showTrackInfo(item, metadata);
									}
									public void onError(String url, int code) {
										trackInfoTask = null;
										pendingTrackItem = null;
										// Codes -3 and -1 keep the stream in lastBadHtml, so it is
										// not queried again.
										if (code == -3 || code == -1) {
											lastBadHtml = url;
										}
										if (handler != null) {
											handler.post(new TrackInfoErrorRunnable(Audio619379.this));
										}
									}
								};
							trackInfoTask = new LiveStreamMetadataTask(listener);
							((LiveStreamMetadataTask) trackInfoTask).execute(new String[]{ item.uri });
						}
					} else {
						final AudioItem item = pendingTrackItem;
						pendingTrackItem = item;
						final TrackInfoCallback listener
							= new TrackInfoCallback() {
								public void onTrackInfo(TrackMetadata m) {
									// A null result falls back to the item's title and empty
									// artist, album and year.
									String title = m != null ? m.title : null;
									String artist = m != null ? m.artist : "";
									String album = m != null ? m.album : "";
									String year = m != null ? m.year : "";
									trackInfoTask = null;
									pendingTrackItem = null;
									removeDialog(3);
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							};
						// Asset paths are prefixed with the playlist folder when one is set.
						// Example: folder music and URI a.mp3 give music/a.mp3. An IOException
						// shows the info without metadata.
						if (item.isAsset()) {
							trackInfoTask = new AssetMetadataTask(listener);
							try {
								String assetFile = item.uri;
								String audioFolder = (playlist != null) ? playlist.folder : null;
								if ((audioFolder != null) && (! "".equals(audioFolder))) {
									assetFile = audioFolder + "/" + assetFile;
								}
								AssetFileDescriptor assetFd = getAssets().openFd(assetFile);
								((AssetMetadataTask) trackInfoTask).execute(new AssetFileDescriptor[]{ assetFd });
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (handler != null) {
									handler.post(
										new Runnable() {
											public void run() {
												showTrackInfo(item, null);
											}
										});
								}
								return;
							}
						} else {
							trackInfoTask = new RemoteMetadataTask(listener);
							((RemoteMetadataTask) trackInfoTask).execute(new String[]{ item.uri });
						}
					}
				} else {
					// Nothing pending, for example after recreation, so the progress dialog is
					// just removed.
					if (handler != null) {
						handler.post(
							new Runnable() {
								public void run() {
									removeDialog(3);
								}
							});
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; OFF is the repeat
	 * default.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleSubmenu = shuffleMenuItem.getSubMenu();
			if (shuffleSubmenu != null) {
				ShuffleMode shuffleMode = currentShuffleMode();
				MenuItem shuffleItem =
					shuffleSubmenu.findItem(
						(shuffleMode == ShuffleMode.SEQUENTIAL) ?
							R.id.shuffle_mode_off
							: R.id.shuffle_mode_on);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();
			if (repeatSubMenu != null) {
				RepeatMode repeatMode = currentRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK: {
						itemId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						itemId = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem repeatItem = repeatSubMenu.findItem(itemId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 set the matching sound for the stored track index when the first permission is
	 * granted. The pending values are cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * For expandable lists, an EXPANDED status starts another expansion and a SAVED status reloads
	 * the file with a one-day maximum age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus playlistStatus = Audio619379_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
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

	/**
	 * Marks that a configuration-change retain is under way; onPause resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog scroll offset is read from the live view before saving, so a recreated dialog
	 * reopens at the same spot.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if (pendingTrackItem != null) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent unless a bind already exists or is under way, binds
	 * the cache service, and registers each receiver only if its field is null; onStop nulls those
	 * fields. updateControls then redraws from whatever is already known.
	 */
	@Override
	public void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getPlayerType(this);
		if (! serviceBound) {
			if (! serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.lanrimex.banghajimp3offline.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		if (! cacheServiceBound) {
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.lanrimex.banghajimp3offline.Audio619379.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
		updateControls();
	}

	/**
	 * Saves expandable playlists unless the manager is busy, cancels the sync task, unbinds both
	 * services, unregisters all three receivers and drops the cached views, which also ends
	 * progressUpdater.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Reconnecting to a paused service in onStart starts the blinking again.
		stopBlinking();
		if (playlistExpandable) {
			if (! Audio619379_PlaylistManager.isBusy(this)) {
				savePlaylistFile();
			}
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// A bind still connecting is undone too.
		if (serviceBound || serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshItem();
	}

	/**
	 * A valid swatch colors the controls' background, and the status bar swatch sets the control
	 * tints, where -1 means derive them from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor) {
		if (toolbarSwatchColor != -1) {
			toolbarColor = toolbarSwatchColor;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(statusBarSwatchColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * audio_main must contain the recycler, controls stub and ad layout that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
