/*
 * Runs a music player screen: it shows a playlist in a RecyclerView with play, pause, previous,
 * next, shuffle and repeat controls, and sends every playback command to a bound AudioService. The
 * playlist is either built at once from resource arrays or, when Playlist.isExpandable says so,
 * loaded, expanded and saved by the Audio619378_PlaylistManager service, whose results come back
 * as local broadcasts. onStart binds the player and cache services and registers the broadcast
 * receivers, and onStop undoes all of it, so state that must outlive the screen goes to
 * SharedPreferences or the playlist manager. Long-press menu entries can set a track as a sound
 * after permission checks, share it, show track details through a two-step dialog flow, or drive
 * the audio cache.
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

import java.io.File;
import java.io.IOException;

/**
 * Implements the click and both adapter listener interfaces so that refreshPlaylistView can pass
 * this one object to PlaylistAdapter three times, once for each role.
 */
public class Audio619378 extends AndromoActivity
	implements View.OnClickListener,
			   PlaylistAdapter.ItemClickListener,
			   PlaylistAdapter.ItemContextListener {

	/**
	 * Receives the result of a track metadata lookup, whether from a file, an asset or a live
	 * stream. Each outcome clears lookupTask and trackInfoItem so the lookup no longer counts as
	 * pending. Dialog work is then posted to the activity's handler, so it runs on the main thread
	 * even when the callback arrives on another one.
	 */
	private class TrackInfoCallback
			   implements com.lanrimex.banghajimp3offline.TrackInfoCallback,
			   				  LiveStreamMetadataTask.TrackLoadListener {

		/**
		 * The track the lookup was started for; its title and description fill the dialog when the
		 * lookup returns no metadata.
		 */
		final AudioItem item;

		public TrackInfoCallback(
				AudioItem item) {

			this.item = item;
		}

		public void showProgressMessage(
				String message) {

		}

		@Override
		public void onTrackInfo(
				final TrackMetadata info) {

			// Cleared before the post so that a state save in between does not store
			// "GettingTrackInfo", which onCreate would treat as a lookup still in flight.
			lookupTask = null;
			trackInfoItem = null;

			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public final void run() {
						// Dismisses the "getting track info" progress dialog (id 3) and drops it
						// from the managed dialogs before the result dialog (id 2) opens.
						removeDialog(3);

						// A null result keeps the item's own title and blanks album, artist and
						// year; the shoutcast block is always blanked here because only
						// showTrackInfo fills it.
						trackInfoTitle = (info != null) ? info.title : item.title;
						trackInfoAlbum = (info != null) ? info.album : "";
						trackInfoArtist = (info != null) ? info.artist : "";
						trackInfoYear = (info != null) ? info.year : "";
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;

						// The fields must be set before this call, because onPrepareDialog reads
						// them to fill the dialog's views.
						showDialog(2);
					}
				});
			}
		}

		@Override
		public void onMetadataLoaded(
				final StreamMetadata metadata) {

			// showTrackInfo clears the pending lookup and posts its own dialog update, so nothing
			// else is needed here.
			showTrackInfo(item, metadata);
		}

		@Override
		public void onError(String url, int code) {

			lookupTask = null;
			trackInfoItem = null;
			// Codes -3 and -1 keep the stream in lastBadHtml, so it is not queried again.
			if (code == -3 || code == -1) {
				lastBadHtml = url;
			}

			if (handler != null) {
				handler.post(new UnableToGetInfoRunnable(Audio619378.this));
			}
		}
	}

	/**
	 * Brings the cache service's records for each playlist entry into line with the files on disk
	 * and, when the player is bound, with the playback state. The activity field must be set
	 * before execute. The result is a Boolean that is true when any record changed; onPostExecute
	 * uses it to redraw the list.
	 */
	final class CacheSyncTask
			extends AsyncTask {

		Audio619378 activity;

		@Override
		protected final Object doInBackground(
				Object[] params) {

			boolean modified = false;
			File file;

			if ((activity.playlist != null)
					&& (activity.audioCacheService != null)) {

				// When isAvailable() is false the existence check below is skipped, so hasCache
				// stays false: completed entries are then marked not completed and DOWNLOADED
				// entries are reset to NONE.
				boolean policyCacheUsage = NetworkState.isAvailable();
				boolean policyDownloading = NetworkState.isQueuedDownloadAllowed();
				boolean isPlaylistPlaying;
				AudioItem currentTrack = null;
				int numItems;

				if (activity.audioService != null) {
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current track. Its match result does not matter, because every test that
					// uses currentTrackMatch also requires isPlaylistPlaying to be true, or passes
					// already because it is false.
					isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					currentTrack = ((isPlaylistPlaying == false) ? AudioItem.empty() :
										activity.audioService.getCurrentItem());
					numItems = activity.playlist.size();

					// isCancelled is checked on every pass, so the cancel(true) in onStop stops
					// the scan between items.
					for (int i = 0; (i < numItems) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							// Cache records are keyed by the track URI.
							String key = item.uri;
							boolean currentTrackMatch = item.isSameAs(currentTrack);

							if (activity.audioCacheService.hasCacheItem(key) == true) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								// A completed record is kept only while its file still exists
								// under getCachePath; otherwise it is marked not completed so the
								// row no longer shows it as cached.
								if (cacheItem.completed == true) {
									boolean hasCache = false;

									if ((policyCacheUsage == true) && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {

										file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										hasCache = file.exists();
									}

									if (hasCache == false) {
										activity.audioCacheService.setCompleted(key, false);
										modified = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache = false;

									if ((policyCacheUsage == true) && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {

										file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										hasCache = file.exists();
									}

									if (hasCache == true) {
										activity.audioCacheService.setCompleted(key, true);

									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									modified = true;
								}

								CacheItem.CacheState status = cacheItem.state;

								// Queued downloads are started only when the network policy allows
								// it and the track is cacheable and not a live stream.
								if ((policyDownloading == true) && (status == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && (item.type.isLiveStream() == false)) {
										activity.audioCacheService.downloadFile(item.uri);
									}

								} else if ((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) {
									if ((isPlaylistPlaying == false) || (currentTrackMatch == false)) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										modified = true;
									}
								}
							}

							// The current track takes its status from the player: STREAMING or
							// PLAYING while it plays, PAUSED while paused, and no change
							// otherwise. This runs even when no cache record exists for the key.
							if ((isPlaylistPlaying == true) && (currentTrackMatch == true)) {
								if (activity.audioService.isPlaying() == true) {
									if (activity.audioService.isStreaming() == true) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);

									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									}

									modified = true;

								} else if (activity.audioService.isPaused() == true) {
									activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}

				} else {
					numItems = activity.playlist.size();

					for (int i = 0; (i < numItems) && (isCancelled() == false); i++) {
						AudioItem item = activity.playlist.getItem(i);

						if (item != null) {
							String key = item.uri;

							if (activity.audioCacheService.hasCacheItem(key) == true) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(key);

								if (cacheItem.completed == true) {
									boolean hasCache = false;

									if ((policyCacheUsage == true) && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {

										file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										hasCache = file.exists();
									}

									if (hasCache == false) {
										activity.audioCacheService.setCompleted(key, false);
										modified = true;
									}

								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean hasCache = false;

									if ((policyCacheUsage == true) && (activity.audioCacheService != null) &&
											(cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {

										file = new File(activity.audioCacheService.getCachePath(cacheItem.fileName));
										hasCache = file.exists();
									}

									if (hasCache == true) {
										activity.audioCacheService.setCompleted(key, true);

									} else {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									}

									modified = true;
								}
							}
						}
					}
				}
			}

			return modified;
		}

		@Override
		protected final void onPostExecute(
				Object result) {

			// doInBackground always returns a Boolean, so the cast holds.
			boolean modified = (Boolean) result;

			if ((isCancelled() == false) && (modified == true)) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

					if (adapter != null) {
						// The whole list is redrawn because the scan may have changed any row's
						// record.
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {

		}
	}

	/**
	 * Updates the controls from the player's local broadcasts. Every broadcast is dropped unless
	 * the service holds this activity's playlist, so a different playlist playing in the
	 * background does not change this screen.
	 */
	public class AudioServiceReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {

			String action = intent.getAction();

			if (isCurrentPlaylistPlaying() == false) {
				// Ignore notifications for a playlist that the service is not
				// playing.
				return;
			}

			if ("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED".equals(action) == true) {
				String s = intent.getStringExtra("com.lanrimex.banghajimp3offline.extra.STATE");
				// The player type extra is read but its value is not used.
				intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
				// The sender must put a PlaybackState name in the STATE extra. valueOf throws for
				// any other value, including null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

				switch (state) {
					// Preparing shows the pause button and resets the seek bar and time to zero
					// before the new track's duration is known.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTitleBlink();

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Stopped: {
						// onStop sets seekBar to null, so it is looked up again before the reset.
						if (seekBar == null ) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();

						// Example: if the title shows "Song (Band)" it becomes blank; if it shows
						// the no_track text, that text stays.
						if ((statusText != null) &&
								(statusText.equals(
										getString(R.string.no_track)) == false)) {

							// Blank the track title if playback is stopped
							// and the "No Tracks" message is not being displayed,
							// otherwise leave the message displayed.
							setTrackTitle("");
						}
						break;
					}

					// refreshPlaybackUi sets the seek bar's maximum and position and starts
					// progressUpdater; the play/pause call that follows gives the same result
					// again.
					case Playing: {
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;
					}

					// Paused starts the current-time blinking; every other state calls
					// stopTitleBlink to end it.
					case Paused: {
						updatePlayPauseButtons(false);

						if (blinkTimer != null) {
							blinkTimer.start();
						}
						break;
					}

					default:
						break;
				}

				// recyclerView is set in onCreate and used here without a null check; the rows are
				// redrawn to show the new playback state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED".equals(action) == true) {
				if (seekBar != null) {
					// The position uses the same units as the maximum that refreshPlaybackUi takes
					// from getDuration, and it defaults to 0 when the extra is missing.
					int position = intent.getIntExtra("com.lanrimex.banghajimp3offline.extra.SEEK_POSITION", 0);

					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}

			} else if ("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) == true) {
				String nowPlayingText = intent.getStringExtra(
						"com.lanrimex.banghajimp3offline.extra.NOW_PLAYING_TEXT");

				// A null or empty text shows no_track. A real text is blanked while the service is
				// Stopped, unless no_track is already showing, which matches the Stopped handling
				// above.
				if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
					nowPlayingText = getString(R.string.no_track);

				} else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped) {
							if ((statusText != null) &&
									(statusText.equals(
											getString(R.string.no_track)) == false)) {

								nowPlayingText = "";
							}
						}
					}
				}

				setTrackTitle(nowPlayingText);

			} else if ("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED".equals(action) == true) {
				// Nothing to do.

			} else if ("com.lanrimex.banghajimp3offline.broadcast.ERROR".equals(action) == true) {
				String errorMessage = intent.getStringExtra(
						"com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE");

				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver
			   extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {

		}
	}

	public class SetRingtoneReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {

			String action = intent.getAction();

			if ("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET".equals(action) == true) {
				// Stub. Do nothing.

			} else if ("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR".equals(action) == true) {
				// Stub. Do nothing.
			}
		}
	}

	/**
	 * Handles the results of load, expand and save requests sent to Audio619378_PlaylistManager.
	 * The new playlist is read from the manager's static getCurrentPlaylist, not from the
	 * broadcast intent.
	 */
	public class PlaylistManagerReceiver
			extends BroadcastReceiver {

		@Override
		public void onReceive(
				Context context,
				Intent intent) {

			String action = intent.getAction();

			if ("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) == true) {
				// Computed before the playlist field is replaced, so it compares the service's
				// playlist with the old one. It is true when the service has no playlist or holds
				// the same playlist.
				boolean audioPlaylistEquals = ((audioService != null) &&
						   ((audioService.getPlaylist() == null) ||
						   (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				// The repeat and shuffle modes are read before the field changes, so the saved or
				// current modes carry over onto the loaded playlist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio619378_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// By this point the playlist field already holds the loaded playlist, which is
					// the object that updateServicePlaylist compares against.
					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Saves the playlist back with the modes just applied to it.
					savePlaylistToManager();

					if (audioPlaylistEquals == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlaybackUi();

					// A paused track of this playlist starts blinking again after the reload.
					if ((audioService != null) && (isCurrentPlaylistPlaying() == true) &&
						(audioService.getState() == AudioService.PlaybackState.Paused)) {

						if (blinkTimer != null) {
							// Restart the current time TextView blinking.
							blinkTimer.start();
						}
					}
				}

			} else if ("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) == true) {
				// The saved playlist was not loaded. Create a new one by expanding the
				// default file list.
				expandPlaylist();

			} else if ("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) == true) {
				// Expansion follows the same steps as a load, but does not save here (the EXPAND
				// request asks the manager to save after expanding) and does not refresh the
				// playback controls.
				boolean audioPlaylistEquals = ((audioService != null) &&
						   ((audioService.getPlaylist() == null) ||
						   (audioService.getPlaylist().isSamePlaylist(playlist) == true)));

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio619378_PlaylistManager.getCurrentPlaylist();

				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					updateServicePlaylist(playlist);

					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (audioPlaylistEquals == true) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Hides the refresh progress whether or not a playlist came back.
				hideRefreshAction();

			} else if ("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) == true) {
				// Stub. Do nothing.

			} else if ("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.ERROR".equals(action) == true) {
				String statusName = intent.getStringExtra(
						"com.lanrimex.banghajimp3offline.PlaylistManager.extra.STATUS");

				if (statusName != null) {
					// valueOf throws for a status name that is not a PlaylistStatus constant; only
					// ERROR_EXPANDING has any effect.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshAction();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	private static boolean defaultEnabled  = true;
	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName(){
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * These values fill the track info dialog (id 2). They are saved in onSaveInstanceState and
	 * read back in onCreate, so the dialog shows the same content after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Not null while a metadata lookup is pending; it is saved as "GettingTrackInfo" and is also
	 * the item that onPrepareDialog for id 3 looks up.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask lookupTask;
	/**
	 * URI of the last live stream whose lookup failed with code -1 or -3; isNewBadHtml uses it to
	 * skip querying that stream again. volatile makes a write from any thread visible to later
	 * reads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the playlist manager rather than straight from resources;
	 * it gates the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending;

	int trackInfoScrollY;

	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu can show
	 * the progress once the refresh item has been created.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	private boolean retainingInstance;

	boolean showingTrackInfo;
	private Playlist playlist;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * -1 means the app name resource has not been looked up yet; onCreate resolves it once.
	 */
	int appTitleId				 = -1;

	private AudioCacheApi cacheRequest;
	private boolean cacheBound;
	private View trackInfoView;

	/**
	 * The sound request (1 ringtone, 2 notification, 3 alarm) and playlist position kept while
	 * permission dialogs or the settings screen are open; -1 means nothing is pending. The request
	 * type is also used as the permission request code.
	 */
	private int pendingRequest				   = -1;
	private int pendingPosition				   = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; it is played once the service
	 * and playlist are both ready and then reset to -1.
	 */
	private int autoPlayTrack                  = -1;
	private int displayRotation                = -1;

	private PlayerType playerType			   = PlayerType.STREAM;

	private Toast toast						   = null;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Tint colors for the controls and indicators; applyToolbarColors recomputes both from the
	 * theme or the toolbar swatch.
	 */
	private int activeColor 				   = 0xDFFFFFFF;
	private int inactiveColor				   = 0xDFFFFFFF;
	private int toolbarColor;

	/**
	 * serviceBinding is set from the bindService call until onStop, so onStart and playTrack do
	 * not bind a second time while a connection is pending.
	 */
	private boolean serviceBound			   = false;
	private boolean serviceBinding			   = false;
	/**
	 * These flags decide which entries onCreateItemContextMenu adds and which ones
	 * onContextItemSelected acts on.
	 */
	private boolean showRingtone			   = true;
	private boolean showNotification		   = true;
	private boolean showAlarm				   = true;
	private boolean showShare				   = true;
	private boolean showShareAction			   = true;

	private boolean blinkVisible			   = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on that thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The text most recently passed to setTrackTitle; it is compared with the no_track string to
	 * decide whether a title may be replaced or blanked.
	 */
	private String statusText;

	private LocalBroadcastManager broadcastManager;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioService audioService;

	/**
	 * On connect, takes the cache service instance from the binder, selects "audio_cache.dat" and
	 * then merges "Audio619378_cache.dat" into the cache through mergeAndDeleteCache, in that
	 * order.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(
				ComponentName className,
				IBinder service) {

			// Because we have bound to the cache service explicitly,
			// we know the concrete class of the ServiceBinder implementation.
			ServiceBinder binder = (ServiceBinder)service;

			audioCacheService = (AudioCacheService)binder.serviceRef.get();
			cacheBound = true;

			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Audio619378_cache.dat");
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(
				ComponentName className) {

			// Dropping the binding also drops cacheRequest; audioCacheService itself keeps its
			// reference.
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * On connect, stores the player service, refreshes the controls, reconciles the service's
	 * playlist with this one, then carries out any pending autoplay.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public final void onServiceConnected(
				ComponentName className,
				IBinder service) {

			// Because we have bound to the player service explicitly,
			// we know the concrete class of the ServiceBinder implementation.
			ServiceBinder binder = (ServiceBinder)service;

			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if ((audioService != null) && (isCurrentPlaylistPlaying() == true) &&
				(audioService.getState() == AudioService.PlaybackState.Paused)) {

				if (blinkTimer != null) {
					// Restart the current time TextView blinking.
					blinkTimer.start();
				}
			}

			if ((playlist != null) && (audioService != null)) {
				Playlist serviceCurrent = audioService.getPlaylist();

				// A service with no playlist, or an empty one, gets this activity's playlist
				// without autoplay.
				if ((serviceCurrent == null) || (serviceCurrent.size() == 0)) {
					// The service has no playlist to play.
					// Set it to our Playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

				} else {
					// There was a current Playlist.
					// If it matches our Playlist, then use the service's
					// Playlist and reload the list with it.
					if (playlist.isSamePlaylist(serviceCurrent) == true) {
						playlist = serviceCurrent;
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

						if (adapter != null) {
							adapter.setPlaylist(serviceCurrent);
						}
					}
				}

				// An explicit autoplay track wins over playing the first track; both requests are
				// cleared once handled.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;

				} else if (playFirstPending == true) {
					playTrack(0);
					playFirstPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public final void onServiceDisconnected(
				ComponentName className) {

			serviceBound = false;
		}
	};

	/**
	 * Each tick flips the current-time view between visible and invisible, so two ticks make one
	 * blink; stopTitleBlink leaves it visible.
	 */
	private TitleBlinker blinkTimer = new TitleBlinker(new Runnable() {

		@Override
		public void run() {

			if (currentTimeView != null) {
				// Blink.
				currentTimeView.setVisibility((blinkVisible == true) ? View.VISIBLE
						: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time forward once a second. It reposts itself only while the
	 * service reports playing, and it stops at once if the service is gone or onStop has set
	 * seekBar to null.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				// Return immediately if the service was disconnected.
				return;
			}

			if (seekBar == null) {
				return;
			}

			int currentPosition = audioService.getCurrentPosition();

			// -1 means the position is unknown; the time then shows "0:00".
			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText(TimeFormat.format(currentPosition));

			} else {
				seekBar.setProgress(currentPosition);
				setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying() == true) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds the share text for a track, wrapped in the listening_to string. Example: title
	 * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". Missing parts and
	 * their commas are left out, a remote track has a space and its URI appended, and a track
	 * without a title uses its URI alone.
	 */
	private String getNowPlayingText(
			AudioItem item) {

		String nowPlaying = "";

		if (item != null) {
			String title = item.title;

			if ((title != null) && (title.length() > 0)) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean haveAlbum = ((album != null) && (album.length() > 0));
				boolean haveArtist = ((artist != null) && (artist.length() > 0));
				boolean haveYear = ((year != null) && (year.length() > 0));

				if ((haveAlbum == true) || (haveArtist == true) || (haveYear == true)) {
					String details = title + " (";

					if (haveAlbum == true) {
						details += album;

						if (haveArtist == true) {
							details += ", " + artist;
						}

						if (haveYear == true) {
							details += ", " + year;
						}

					} else if (haveArtist == true) {
						details += artist;

						if (haveYear == true) {
							details += ", " + year;
						}

					} else if (haveYear == true) {
						details += year;
					}

					details += ")";
					title = details;
				}

				if (item.isRemote()){
					if (title.length() > 0) {
						title += " ";
					}

					title = title + item.uri;
				}

				nowPlaying = title;

			} else {
				title = item.uri;

				if ((title != null) && (title.length() > 0)) {
					nowPlaying = item.uri;
				}
			}
		}

		// Even an empty nowPlaying is passed through the template, so a null item still yields the
		// template text.
		nowPlaying = getString(R.string.listening_to, nowPlaying);
		return nowPlaying;
	}

	/**
	 * Keeps the request in the pending fields before checking, because the result of a runtime
	 * permission request arrives later in onRequestPermissionsResult, which reads pendingPosition.
	 */
	private void setSoundWithPermission(
			int type,
			int pos) {

		pendingRequest = type;
		pendingPosition = pos;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When the system says a rationale should be shown, the app explains the request in
			// its own dialog before asking for the permission.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {

							@Override
							public final void onClick(
									DialogInterface dialog,
									int which) {

								// showPermissionDialog uses this one listener for both buttons, so
								// which decides between asking for the permission and dropping the
								// request.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Audio619378.this,
												new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												pendingRequest);
										break;
									}
									case DialogInterface.BUTTON_NEGATIVE: {
										pendingRequest = -1;
										pendingPosition = -1;
										break;
									}
									default: {
										pendingRequest = -1;
										pendingPosition = -1;
										break;
									}
								}
							}
						},
						new DialogInterface.OnCancelListener() {

							@Override
							public final void onCancel(
									DialogInterface dialog) {

								pendingRequest = -1;
								pendingPosition = -1;
							}
						}
				);

			} else {
				// Request the permission. The result will be received
				// in onRequestPermissionsResult().
				ActivityCompat.requestPermissions(Audio619378.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						pendingRequest);
			}

		} else {
			// Permission is already granted, so set the sound.
			switch (pendingRequest) {
				case 1: {
					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}

			pendingRequest = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved "Audio619378_playlist.json", passing
	 * maxAgeInMilliseconds along; the answer arrives as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
	 * broadcast that PlaylistManagerReceiver handles.
	 */
	private void requestPlaylistLoad(
			long maxAgeInMilliseconds){
		Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.LOAD", null, this,
				Audio619378_PlaylistManager.class);

		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619378_playlist.json");
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Fills the track info dialog from live stream metadata. Artist, album and year are blanked,
	 * and the stream's status, listener counts and bitrate go into the shoutcast section, one per
	 * line.
	 */
	void showTrackInfo(
						final AudioItem item,
						final StreamMetadata metadata) {

		lookupTask = null;
		trackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run() {
					String shoutcast = "";

					removeDialog(3);

					// StreamMetadata.empty() is compared by identity as "no metadata", like null.
					if ((metadata != null) && (metadata != StreamMetadata.empty())) {
						String eol = System.getProperty("line.separator");

						// A current song title goes below the stream title, with a blank line
						// between them.
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = item.title
									+ eol + eol + metadata.getSongTitle();

						} else {
							trackInfoTitle = item.title;
						}

						shoutcast =
								getString(
										(metadata.status != 0) ? R.string.metadata_status_online
												: R.string.metadata_status_offline)
										+ eol + getString(R.string.metadata_current_listeners,
										metadata.currentListeners,
										metadata.uniqueListeners)
										+ eol + getString(R.string.metadata_peak_listeners,
										metadata.peakListeners)
										+ eol + getString(R.string.metadata_max_listeners,
										metadata.maxListeners)
										+ eol + getString(
										R.string.metadata_bitrate,
										metadata.bitrate);

					} else {
						trackInfoTitle = item.title;
					}

					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * SEQUENTIAL gets the inactive tint and the shuffle icon, SHUFFLE gets the active tint and
	 * keeps its icon, and any other value gets the inactive tint and returns early.
	 */
	private void updateShuffleIndicator(
			Playlist.ShuffleMode mode) {
			ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
			int filterColor = activeColor;

		if (indicator != null) {
			switch (mode) {
				case SEQUENTIAL: {
					filterColor = inactiveColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					break;
				}
				case SHUFFLE: {
					filterColor = activeColor;
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to this playlist and to the service's playlist, saves it as "PLAYLIST_MODE"
	 * and shows an optional toast. Turning shuffle on reshuffles this playlist; the service's
	 * playlist is reshuffled only when there is no local playlist or hasSameOrder reports its
	 * order differs from this one.
	 */
	private void setShuffleMode(
			Playlist.ShuffleMode mode,
			String notificationText) {

		Playlist servicePlaylist = ((audioService != null) ? audioService
				.getPlaylist() : null);

		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();

			if (edit != null) {
				edit.putString("PLAYLIST_MODE", mode.name());
				// commit writes synchronously, so getSavedShuffleMode returns the new mode at
				// once.
				edit.commit();
			}
		}

		if ((notificationText != null) && (notificationText.length() > 0)) {
			showToast(notificationText);
		}
	}

	/**
	 * OFF gets the inactive tint, ONE_TRACK the repeat-one icon, and ALL_TRACKS the plain repeat
	 * icon; any other value gets the inactive tint and returns early.
	 */
	private void updateRepeatIndicator(
			Playlist.RepeatMode mode) {

		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		int filterColor = activeColor;

		if (indicator != null) {
			switch (mode) {
				case OFF: {
					filterColor = inactiveColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					break;
				}
				case ONE_TRACK: {
					filterColor = activeColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_one_black_24dp));
					break;
				}
				case ALL_TRACKS: {
					filterColor = activeColor;
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					break;
				}
				default: {
					indicator.setImageDrawable(getResources().getDrawable(
							R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor,
							PorterDuff.Mode.SRC_IN);
					return;
				}
			}

			indicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the mode to the service, stores it on this playlist, saves it as "REPEAT_MODE" and
	 * shows an optional toast.
	 */
	private void setRepeatMode(
			Playlist.RepeatMode mode,
			String notificationText) {

		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}

		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences settings = getPrefs();

		if (settings != null) {
			SharedPreferences.Editor edit = settings.edit();

			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				edit.commit();
			}
		}

		if ((notificationText != null) && (notificationText.length() > 0)) {
			showToast(notificationText);
		}
	}

	/**
	 * Both buttons use the same click listener, which tells them apart through its which argument;
	 * the cancel listener covers back presses and taps outside the dialog.
	 */
	private void showPermissionDialog(
			String text,
			DialogInterface.OnClickListener positiveClickListener,
			DialogInterface.OnCancelListener cancelListener) {

		Dialog alertDialog = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, positiveClickListener).setNegativeButton(android.R.string.cancel,
				positiveClickListener).setOnCancelListener(cancelListener).create();

		alertDialog.show();
	}

	/**
	 * The pause button shows only when playback is reported and the service holds this playlist;
	 * otherwise the play button shows. The two buttons always have opposite visibility.
	 */
	private void updatePlayPauseButtons(
			boolean playing) {

		if ((playing == true) && (isCurrentPlaylistPlaying() == true)){
			playing = true;

		} else {
			playing = false;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setVisibility((playing == true) ? View.GONE : View.VISIBLE);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility((playing == true) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed stream; while lastBadHtml is null,
	 * every non-null URI counts as new.
	 */
	private boolean isNewBadHtml(
			String currentHtml) {

		return (currentHtml != null) && (currentHtml.equals(lastBadHtml) == false);
	}

	/**
	 * Tests only that the service holds the same playlist, not whether it is playing, paused or
	 * stopped.
	 */
	private boolean isCurrentPlaylistPlaying() {

		return ((audioService != null) && (playlist != null) &&
				(playlist.isSamePlaylist(audioService.getPlaylist()) == true));
	}

	/**
	 * Before Android 6.0 there is no runtime write-settings permission, so the answer is always
	 * true.
	 */
	private boolean canWriteSettings() {

		boolean allow = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			allow = Settings.System.canWrite(this);
		}

		return allow;
	}

	/**
	 * Sends the user to the system screen for this package's write-settings permission, with
	 * request code 50; onActivityResult then checks again and continues with the pending request.
	 */
	private void requestWriteSettingsPermission(
			int type,
			int pos) {

		pendingRequest = type;
		pendingPosition = pos;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(
							DialogInterface dialog,
							int which) {

						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								Intent intent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);

								intent.setData(Uri.parse("package:"
										+ getPackageName()));
								startActivityForResult(intent, 50);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingRequest = -1;
								pendingPosition = -1;
								break;
							}
							default: {
								pendingRequest = -1;
								pendingPosition = -1;
								break;
							}
						}
					}
				},
				new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel(
							DialogInterface dialog) {

						pendingRequest = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Hands a newly loaded playlist to the service. When the service holds a different playlist,
	 * the service is left alone, so a background playlist keeps playing. When it holds the same
	 * playlist as another instance, the playing track's position is carried over to the new
	 * instance first. In both callers the playlist field already equals loadedPlaylist, so
	 * isIdentical compares the service's playlist with the loaded one.
	 */
	private void updateServicePlaylist(
			Playlist loadedPlaylist) {

		if ((audioService != null) && (loadedPlaylist != null)) {
			Playlist serviceCurrent = audioService.getPlaylist();

			if (serviceCurrent != null) {
				Playlist.prepare();

				// If another playlist is playing in the background and it matches
				// the new playlist, move the focus to the playing track.
				if (serviceCurrent.isIdentical(playlist) == false) {
					if (serviceCurrent.isSamePlaylist(loadedPlaylist) == false) {
						return;
					}

					int currentIndex = serviceCurrent.getCurrentIndex();

					// The service's index is trusted only if it points at the item the service is
					// playing. Example: index 3 holding the current item is kept; index -1, or a
					// different item at 3, leads to a search by item and then by URI.
					if ((currentIndex == -1) || (AudioItem.areSame(serviceCurrent.getItem(currentIndex),
							audioService.getCurrentItem()) == false)) {

						// The index was not set or does not match, so find the current AudioItem.
						AudioItem current = audioService.getCurrentItem();

						if (current != null) {
							currentIndex = loadedPlaylist.indexOf(current);

							if (currentIndex == -1) {
								// The AudioItem was not found in the new Playlist,
								// so search for its data URI.
								currentIndex = loadedPlaylist.indexOfUri(current.uri);
							}

						} else {
							currentIndex = -1;
						}
					}

					// An index that is not valid, such as -1 when the track was not found, leaves
					// the loaded playlist's index unchanged.
					if (loadedPlaylist.isValidIndex(currentIndex) == true) {
						loadedPlaylist.setCurrentIndex(currentIndex);
					}
				}

				// The loaded playlist takes on the service's playback state, and saveListPosition
				// later stores it.
				loadedPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(loadedPlaylist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A device with no telephony service counts as a phone, because a null TelephonyManager
	 * returns true; it counts as no phone only when the phone type is PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {

		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	private static boolean isExternalStorageMounted() {

		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void setCurrentTimeText(
					String text) {

		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(
			String text) {

		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setTrackTitle(
			String title) {

		// statusText is updated even when the title view cannot be found, so state saving and the
		// no_track checks still see the text.
		statusText = title;

		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Shows a Toast notification.
	 * @param text to display in notification.
	 */
	private void showToast(
			String text) {

		if ((text != null) && (text.length() > 0)) {
			// One Toast is created and then reused, so a new message replaces the current one
			// instead of queuing after it.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Sets the active tint from the given color, or from the toolbar theme's contrast color when
	 * given 0xFFFFFFFF. The inactive tint is a blend of the theme color and the active tint, which
	 * is why the active tint is computed first. The playback controls and time texts get the
	 * active tint, and the shuffle and repeat indicators the inactive one.
	 */
	private void applyToolbarColors(
			int toolbarBackground) {

		if (toolbarBackground == 0xFFFFFFFF) {
			// No color given, so derive it from the toolbar theme.
			int resid = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

			if (resid != 0) {
				int displayedBackground = ThemeAttrs.getThemeColor(this, resid);
				activeColor = ThemeAttrs.getContrastColor(displayedBackground);
			}

		} else {
			activeColor = toolbarBackground;
		}

		// Derive the inactive color from the toolbar theme.
		inactiveColor = activeColor;
		int theme = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);

		if (theme != 0) {
			int themeColor = ThemeAttrs.getThemeColor(this, theme);

			inactiveColor = ThemeAttrs.blendColors(themeColor, activeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView text = (TextView)findViewById(R.id.track_title);

		if (text != null) {
			text.setTextColor(activeColor);
		}

		text = (TextView)findViewById(R.id.time_current);

		if (text != null) {
			text.setTextColor(activeColor);
		}

		image = (ImageView)findViewById(R.id.prev);

		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);

		if (image != null) {
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null) {
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		text = (TextView)findViewById(R.id.time_total);

		if (text != null) {
			text.setTextColor(activeColor);
		}
	}

	/**
	 * Only the three RingtoneManager types have names here; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(
					int type) {

		int textId;
		switch (type) {
			case (RingtoneManager.TYPE_RINGTONE): {
				textId = R.string.ringtone;
				break;
			}
			case (RingtoneManager.TYPE_NOTIFICATION): {
				textId = R.string.notification_sound;
				break;
			}
			case (RingtoneManager.TYPE_ALARM): {
				textId = R.string.alarm_sound;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: "
						+ type);
			}
		}

		return getString(textId);
	}

	/**
	 * Checks each condition in turn (external storage mounted, playlist present, valid position,
	 * not a live stream, a phone for ringtones) and shows a toast for the first one that fails.
	 * Otherwise it passes the item, folder and type to SetRingtoneService, whose answer comes back
	 * as broadcasts to SetRingtoneReceiver.
	 */
	private void setSound(int pos, int type) {

		if (isExternalStorageMounted() == false) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getSoundTypeName(type)), Toast.LENGTH_LONG)
					.show();

			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = ((playlist != null) && playlist.isValidIndex(pos)) ? playlist
				.getItem(pos) : null;

		if (item != null) {
			if (item.type.isLiveStream() == false) {
				// Can only set a sound for non-live streams.
				if (hasPhone() || (type != RingtoneManager.TYPE_RINGTONE)) {
					Intent intent = new Intent(this,
							SetRingtoneService.class);

					intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

				} else {
					Toast.makeText(this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(type)), Toast.LENGTH_LONG)
						.show();
			}
		} else {
			Toast.makeText(this,
					R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Moves the playlist to the position, gives the service the playlist and sends it the play
	 * action with the track index. Nothing is sent when the adapter has no item at that position
	 * or the service is not bound yet. recyclerView must already be set.
	 */
	private void playTrack(
			int position) {

		Intent intent;

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = null;

		if (adapter != null) {
			item = (AudioItem)adapter.getItem(position);
		}

		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				// Post the message to start the service.
				intent = new Intent(audioService.getPlayAction(), null, this,
						audioService.getClass());
				intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the view reference makes refreshPlaybackUi replace the title, because
				// it does so whenever trackTitleView is null.
				trackTitleView = null;

				// If the player is not bound yet, the same play intent is used to bind to it;
				// playerConnection then refreshes the controls.
				if (serviceBound == false){
					serviceBinding = true;
					bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);

				} else {
					refreshPlaybackUi();
				}
			}
		}
	}

	/**
	 * Looks up the seek bar again, then either connects it to the service's current track or
	 * resets every control to the no_track state. Enabling and seeking both require the service to
	 * hold this playlist.
	 */
	private void refreshPlaybackUi() {

		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null) {
			if ((audioService != null) && (isCurrentPlaylistPlaying() == true)) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared() == true) {
					seekBar.setMax(audioService.getDuration());

					// The service's now-playing text replaces the title only when the title view
					// has not been found yet, no text is stored, or the no_track message is
					// showing, so an error text set by a broadcast stays.
					if ((trackTitleView == null) || (statusText == null) ||
							(statusText.equals(getString(R.string.no_track)) == true)) {

						setTrackTitle(audioService.getNowPlayingText());
					}

					int seekPosition = audioService.getCurrentPosition();

					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormat.format(seekPosition));

					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalTime = audioService.getDuration();

					if (totalTime != -1) {
						setTotalTimeText(TimeFormat.format(totalTime));

					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying() == true) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}

				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every refresh. Only user drags seek, and only while
				// this playlist is loaded, but the time text follows the drag in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onProgressChanged(
										SeekBar seekBar,
										int position,
										boolean fromUser) {

						if ((fromUser == true) && (audioService != null)) {
							if (isCurrentPlaylistPlaying() == true) {
								audioService.seekTo(position);
							}

							setCurrentTimeText(TimeFormat.format(position));
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
	 * intent starts, so the service finds it when it handles the intent.
	 */
	private void savePlaylistToManager() {

		Intent i = new Intent("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.SAVE", null, this,
				Audio619378_PlaylistManager.class);

		i.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619378_playlist.json");
		Audio619378_PlaylistManager.setCurrentPlaylist(playlist);
		startService(i);
	}

	/**
	 * Makes the time view visible again, because blinking may have stopped while it was hidden;
	 * nothing happens if the view has not been found.
	 */
	private void stopTitleBlink() {

		if ((blinkTimer != null) && (currentTimeView != null)) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onItemClick(
			int position) {

		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The menu group id says which action was chosen and the item id carries the playlist
	 * position; onContextItemSelected reads both back. The ringtone entry also needs a phone.
	 */
	@Override
	public final void onCreateItemContextMenu(
			ContextMenu menu,
			int position) {

		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);

			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if ((showRingtone == true) && (hasPhone() == true)) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}

			if (showNotification == true) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}

			if (showAlarm == true) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}

			if (showShare == true) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {

		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {

		return getString(R.string.Audio619378_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {

		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {

		return true;
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public void onClick(
			View view) {

		if (view != null) {
			int id = view.getId();

			// Play resumes from the playlist's current index, or 0 with no playlist, using player
			// type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());

					intent.putExtra("com.lanrimex.banghajimp3offline.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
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
				// When the service holds this playlist, previous and next go to the service;
				// otherwise only the local cursor moves and the list is redrawn to show it.
				if (isCurrentPlaylistPlaying() == true) {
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
				if (isCurrentPlaylistPlaying() == true) {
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
				// The shuffle button toggles between two modes; the repeat button cycles OFF,
				// ONE_TRACK, ALL_TRACKS and back to OFF.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}

			} else if (id == R.id.indicator_repeat) {
				switch (getRepeatMode()) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
			}
		}
	}

	/**
	 * Handles the context menu entries. The group id picks the action and the item id is the
	 * playlist position; an id of -1 or an unknown group goes to the superclass. Handled groups
	 * return true even when nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(
			MenuItem item) {

		int id = item.getItemId();

		if (id != -1) {
			int itemGroup;

			itemGroup = item.getGroupId();

			switch (itemGroup) {
				case (1): {
					// Ringtone.
					if (showRingtone == true) {
						// Write-settings permission is checked first; setSoundWithPermission then
						// checks storage permission, so a sound may need two separate grants.
						if (canWriteSettings() == true) {
							setSoundWithPermission(1, id);

						} else {
							requestWriteSettingsPermission(1,
									id);
						}
					}

					break;
				}

				case (2): {
					// Notification.
					if (showNotification == true) {
						if (canWriteSettings() == true) {
							setSoundWithPermission(2, id);

						} else {
							requestWriteSettingsPermission(
									2,
									id);
						}
					}

					break;
				}

				case (3): {
					// Alarm.
					if (showAlarm == true) {
						if (canWriteSettings() == true) {
							setSoundWithPermission(3, id);

						} else {
							requestWriteSettingsPermission(
									3,
									id);
						}
					}

					break;
				}

				case (4): {
					// Share
					if (showShare == true) {
						Intent intent = null;
						String text;

						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(id);

							if (audioItem != null) {
								text = getNowPlayingText(audioItem);

								// Fallback that shares the app's name when the track text is
								// empty.
								if (text.length() == 0) {
									text = getString(R.string.listening_to,
											AppInfo.getAppName(this,
													appTitleId));
								}
								intent = new Intent(
										Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, text);
							} else {
								Toast.makeText(
										this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist,
									Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				}

				case (6): {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							trackInfoItem = audioItem;
							// Only records the item and opens the progress dialog; onPrepareDialog
							// for id 3 starts the actual lookup.
							showDialog(3);
						}
					}
					break;
				}

				case (11): {
					// Make available for streaming.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if ((audioItem != null) && audioItem.isCacheable() &&
								(audioItem.type.isLiveStream() == false)) {

							// Queues a download that starts playback once done. The play request
							// for this track index and playlist, a pending load of the saved
							// playlist, and the playlist manager prefix are packed into a
							// PendingIntent for the cache service. The two PendingIntents get
							// separate request codes from RequestCodes.next() so they stay
							// distinct.
							int requestCode = RequestCodes.next();
							Intent audioServiceIntent;
							PendingIntent autoPlayIntent;
							String name = audioItem.title;
							String content = audioItem.uri;
							int trackIndex = id;
							audioServiceIntent = new Intent("com.lanrimex.banghajimp3offline.audio.action.PLAY", null,
									this, AudioService.class);
							audioServiceIntent.putExtra(
									"com.lanrimex.banghajimp3offline.extra.TRACK_INDEX", trackIndex);
							audioServiceIntent.putExtra(
									"com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE", 0);

							if (playlist != null) {
								audioServiceIntent.putExtra(
										"com.lanrimex.banghajimp3offline.extra.PLAYLIST_ID",
										playlist.id);
							}

							String prefix = Audio619378_PlaylistManager.getPrefsName();

							audioServiceIntent.putExtra(
									"com.lanrimex.banghajimp3offline.extra.PLAYLIST_MANAGER_PREFIX",
									prefix);

							if ((name != null) && (name.isEmpty() == false)) {
								audioServiceIntent.putExtra(
										"com.lanrimex.banghajimp3offline.extra.TITLE", name);
							}

							Intent loadIntent = Audio619378_PlaylistManager.loadIntent(this,
									"Audio619378_playlist.json");

							audioServiceIntent.putExtra(
									"com.lanrimex.banghajimp3offline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											RequestCodes.next(),
											loadIntent, 0));

							autoPlayIntent = PendingIntent.getService(this,
									requestCode, audioServiceIntent, 0);

							if (autoPlayIntent != null) {
								// If the cache service is not bound, the same download and
								// autoplay request goes to it as a DOWNLOAD intent.
								if (audioCacheService != null) {
									audioCacheService.queueDownload(content, false, true,
											autoPlayIntent);

								} else {
									Intent cacheServiceIntent = new Intent(
											"com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);

									cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI",
											content);
									cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY",
											true);
									cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY_INTENT",
											autoPlayIntent);
									startService(cacheServiceIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();

							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case (12): {
					// Cache.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if ((audioItem != null) && audioItem.isCacheable() &&
								(audioItem.type.isLiveStream() == false)) {

							// Downloads without autoplay, through the bound service or a DOWNLOAD
							// intent.
							if (audioCacheService != null) {
								audioCacheService.downloadFile(audioItem.uri);

							} else {
								Intent cacheServiceIntent = new Intent(
										"com.lanrimex.banghajimp3offline.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);

								cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI",
										audioItem.uri);
								cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.AUTOPLAY",
										false);
								startService(cacheServiceIntent);
							}
						}
					}

					break;
				}

				case (13): {
					// Stop caching.
					if ((playlist != null) && (audioCacheService != null)) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}

					break;
				}

				// Both groups play the chosen track.
				case (14):
				case (15): {
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case (16): {
					// Pause playback.
					if ((audioService != null) && (playlist != null)) {
						// Pause, stop and rewind act only when the chosen row is the service's
						// current track of this playlist.
						boolean isPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
											 (playlist.isCurrentIndex(id) == true));

						if (isPlaying == true) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent audioServiceIntent = new Intent(audioService.getPauseAction(),
									null, this,
									audioService.getClass());

							startService(audioServiceIntent);
						}
					}

					break;
				}

				case (17): {
					// Stop playback.
					if ((audioService != null) && (playlist != null)) {
						boolean isPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
											 (playlist.isCurrentIndex(id) == true));

						if (isPlaying == true) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							Intent audioServiceIntent = new Intent(audioService.getStopAction(),
									null, this,
									audioService.getClass());

							startService(audioServiceIntent);
						}
					}

					break;
				}

				case (18): {
					// Rewind to the beginning of the file.
					boolean refresh = false;

					if ((audioService != null) && (playlist != null)) {
						boolean isPlaying = ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) &&
											 (playlist.isCurrentIndex(id) == true));

						if (isPlaying == true) {
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							// Rewinding the playing track seeks the player to 0 and also resets
							// its cached progress; for any other track only the cached progress is
							// reset, and only if the cache service is bound.
							audioService.seekTo(0);

							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getUri(id), 0);
							}

							refresh = true;

						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
							refresh = true;
						}

						if (refresh == true) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}

					break;
				}

				case (19): {
					// Delete from cache.
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);

						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);

							} else {
								Intent cacheServiceIntent = new Intent(
										"com.lanrimex.banghajimp3offline.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);

								cacheServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.FROM_URI",
										audioItem.uri);
								startService(cacheServiceIntent);
							}
						}
					}

					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		} else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {

		super.onPause();
		// Stores the scroll position and playlist state while the views still exist.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public void onActivityResult(
						int requestCode,
						int resultCode,
						Intent data) {

		//noinspection SwitchStatementWithoutDefaultBranch
		switch (requestCode) {
			// Back from the write-settings screen: if the permission is now granted, the pending
			// request continues and may still ask for storage permission; if not, it is dropped.
			case 50: {
				if (canWriteSettings() == true) {
					if ((pendingRequest != -1) && (pendingPosition != -1)) {
						setSoundWithPermission(pendingRequest, pendingPosition);
					}

				} else {
					pendingRequest = -1;
					pendingPosition = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(
					Bundle savedInstanceState) {

		// Builds the screen in order: the controls are inflated from the stub and wired, the list
		// is set up, saved state is restored, and then the playlist source is chosen. The buttons
		// and the list must exist before the playlist code runs, since it may call
		// refreshPlaylistView.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio619378_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// -1 is View.NO_ID, so the inflated controls keep the id declared in their layout.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();

			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);

		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (ImageButton)findViewById(R.id.indicator_repeat);

		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appTitleId == -1) {
			appTitleId = AppInfo.getAppNameResId(this);
		}

		boolean trackInfoPending = false;

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoPending = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved lookup counts as pending track info just like an open dialog does; it
			// decides the load's max age below.
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

			if (trackInfoItem != null) {
				trackInfoPending = true;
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

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification",
					false);
		}

		playFirstPending = false;

		// When the manager is not loading, an expandable playlist is requested from it. The max
		// age is 86400000 ms (24 hours), or 0 while the track info dialog was showing or a lookup
		// was pending. A playlist that is not expandable is built at once from the track resource
		// arrays.
		if (Audio619378_PlaylistManager.isLoading(this) == false) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio619378_track_types,
					R.array.Audio619378_track_files);

			if (playlistExpandable == true) {
				needRefreshAction = true;
				long maxAge = ((showingTrackInfo == false) && (trackInfoPending == false)) ? 86400000L
						: 0;
				requestPlaylistLoad(maxAge);

			} else {
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(
						this);

				expander.path = "Audio619378/playlist_1066690_893159_619378";
				Playlist.PlaylistBuilder expanderWithTracks = expander.addTracks(this, R.array.Audio619378_track_files,
						R.array.Audio619378_track_titles, R.array.Audio619378_track_descriptions,
						R.array.Audio619378_track_types);

				expanderWithTracks.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
				expanderWithTracks.shuffleMode = getShuffleMode();
				expanderWithTracks.repeatMode = getRepeatMode();
				expanderWithTracks.ownerClassName = getClass().getName();
				playlist = expanderWithTracks.build();
				refreshPlaylistView();
			}
		} else {
			// While the manager is still busy, the flags are worked out again only on a fresh
			// start (a recreated activity restored them above), and the refresh progress shows if
			// an expansion is running.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this, R.array.Audio619378_track_types,
						R.array.Audio619378_track_files);

				playlistExpandable = needRefreshAction;
			}

			if (Audio619378_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			displayRotation = display.getRotation();
		}

		// 0xFFFFFFFF tells applyToolbarColors to use theme colors; onToolbarSwatchReady applies
		// the swatch later.
		applyToolbarColors(0xFFFFFFFF);
	}

	/**
	 * Creates the adapter the first time, then only swaps in the current playlist and restores the
	 * saved scroll position. With the service bound, a pending autoplay starts only when the
	 * service is stopped, or paused on another playlist. autoPlayTrack is reset even when nothing
	 * plays, so a running track is not interrupted later.
	 */
	private void refreshPlaylistView() {

		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PlaylistAdapter(this, this, this,
							playlist, R.layout.audio_list_row_audio619378));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) &&
					 (playlistLoaded == false))) {

					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;

			} else if (playFirstPending == true) {
				boolean playlistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());

				if ((audioService.isStopped() == true) || ((audioService.isPaused() == true) &&
					 (playlistLoaded == false))) {

					playTrack(0);
				}
			} else {
				// Returns before playFirstPending is reset when no autoplay is pending.
				return;
			}

			playFirstPending = false;
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(
			int id) {

		Dialog dialog = null;

		switch (id) {
			// Track info dialog: OK and cancel both clear showingTrackInfo, so the dialog is not
			// restored after recreation.
			case 2: {
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView).setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
													DialogInterface dialog,
													int whichButton) {

										showingTrackInfo = false;
									}
								}).setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(
													DialogInterface dialog) {

										showingTrackInfo = false;
									}
								}).create();

				break;
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);

				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(
									DialogInterface dialog) {

						// Cancelling the progress dialog stops the lookup and drops the dialog; a
						// callback that still arrives finds lookupTask already cleared.
						if (lookupTask != null) {
							lookupTask.cancel(true);
							lookupTask = null;
							trackInfoItem = null;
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

	@Override
	public boolean onCreateOptionsMenu(
					Menu menu) {

		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is placed in the action bar, or removed from the menu when
		// showShareAction is false.
		if (showShareAction == true) {
			// Show the share item in the action bar.
			MenuItem item = menu.findItem(R.id.share);

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Keeps the refresh item only for expandable playlists, and shows progress that was
		// requested before the menu existed.
		if (needRefreshAction == true) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady == true) {
				showRefreshAction();
			}

		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onUserLeaveHint() {

	}

	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();
		AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// Cancels a running lookup and drops the service reference before the activity goes away.
		if (lookupTask != null) {
			lookupTask.cancel(true);
			lookupTask = null;
		}

		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(
					MenuItem item) {

		int id = item.getItemId();
		boolean handled = false;

					switch (id) {
						case (R.id.share): {
							// Let the user share the currently playing track.
							String text = "";
							String name;

							// With a prepared player the share text comes from the service,
							// skipping the no_track text and adding the URI for remote tracks;
							// without one it comes from the playlist's current item.
							if ((audioService != null) && (audioService.isPrepared() == true)) {
								name = audioService.getNowPlayingText();

								if ((name != null) && (name.length() > 0) &&
									(name.equals(getString(R.string.no_track)) == false)) {

									text = getString(R.string.listening_to,
										name);
								}

								AudioItem currentItem = audioService.getCurrentItem();

								if ((currentItem != null) && currentItem.isRemote()) {
									if (text.length() > 0) {
										text += " ";
									}

									text += currentItem.uri;
								}
							} else {
								if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
									text = getNowPlayingText(playlist.getCurrentItem());
								}
							}

							// Falls back to the app name when neither source gave any text.
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									AppInfo.getAppName(this, appTitleId));
							}

							Intent intent = new Intent(
								Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
							startActivity(intent);
							handled = true;
							break;
						}
						// The shuffle submenu entries leave handled false, so the superclass also
						// receives them.
						case (R.id.shuffle_mode_off): {
							setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
							break;
						}
						case (R.id.shuffle_mode_on): {
							setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
							break;
						}
						case (R.id.repeat_mode_off): {
							if (playlist != null) {
								setRepeatMode(Playlist.RepeatMode.OFF, null);
								handled = true;
							}
							break;
						}
						case (R.id.repeat_mode_single): {
							if (playlist != null) {
								setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
								handled = true;
							}
							break;
						}
						case (R.id.repeat_mode_all): {
							if (playlist != null) {
								setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
								handled = true;
							}
							break;
						}
						case (R.id.goto_current_track): {
							handled = true;
							Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
							break;
						}
						// Saves the scroll position before expandPlaylist replaces the list
						// contents.
						case (R.id.refresh): {
							saveListPosition();
							expandPlaylist();
							handled = true;
							getEventName();
							getActivityTitleForAnalytics();

							break;
						}
						case (R.id.stop): {
							if (audioService != null) {
								Intent intent = new Intent(audioService.getStopAction(),
										null, this,
										audioService.getClass());
								startService(intent);
							}

							handled = true;
							break;
						}
			default: {
				break;
			}
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the current modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(
					Menu menu) {

		MenuItem item;
		SubMenu subMenu;
		MenuItem subMenuItem;

		item = menu.findItem(R.id.shuffle_mode);
		int resid = R.id.shuffle_mode_off;

		if (item != null){
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				resid = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				subMenuItem = subMenu.findItem(resid);

				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);

		if (item != null){
			subMenu = item.getSubMenu();

			if (subMenu != null) {
				resid = R.id.repeat_mode_off;

				switch (getRepeatMode()) {
					case OFF: {
						resid = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						resid = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						resid = R.id.repeat_mode_all;
						break;
					}
					default: {
						break;
					}
				}
					subMenuItem = subMenu.findItem(resid);

					if (subMenuItem != null) {
						subMenuItem.setChecked(true);
					}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(
				int requestCode,
				String[] permissions,
				int[] grantResults) {

		// Permission request codes 1 to 3 are the sound types set in setSoundWithPermission; a
		// denied permission does nothing, and the pending request is cleared on every path.
		switch (requestCode) {
			case 1: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {

					setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case 2: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {

					setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case 3: {
				if ((grantResults.length > 0) && (grantResults[0] ==
						PackageManager.PERMISSION_GRANTED)) {

					setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRequest = -1;
		pendingPosition = -1;
	}

	@Override
	protected boolean isParentReachable() {

		return themeHelper.isThemeStyle(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {

		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(
					Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	/**
	 * Runs on every showDialog. For id 2 it fills the dialog from the trackInfo fields, hiding
	 * each section whose value is empty; for id 3 it starts the metadata lookup for trackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(
					int id,
					Dialog dialog) {

		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2: {
				if (showingTrackInfo == false) {
					break;
				}

				if (trackInfoView != null) {
					TextView titleText = (TextView)trackInfoView
									.findViewById(R.id.title_text);

					if (titleText != null) {
						titleText.setText((trackInfoTitle != null &&
											(trackInfoTitle.length() > 0)) ?
												trackInfoTitle
												: getString(R.string.track_has_no_title));
					}

					View heading = trackInfoView
									.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView)trackInfoView
							.findViewById(R.id.artist_text);

					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))  {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {

						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}

						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);

						} else {
							// Without the description view the scroll position is not restored.
							return;
						}

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(
								R.id.scrollview);

						if (scrollView != null) {
							// Posted so the saved scroll offset is applied after the dialog has
							// laid out its content.
							scrollView.post(new Runnable() {
								@Override
								public void run() {

									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}

					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}

						if (line != null) {
							line.setVisibility(View.GONE);
						}

						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case 3: {
				// Files get a remote or asset metadata task; live streams are queried only if
				// their URI is not the last one that failed.
				AudioItem audioItem = trackInfoItem;

				if (audioItem != null) {
					if (audioItem.type.isLiveStream() == false) {
						trackInfoItem = audioItem;
						TrackInfoCallback callback = new TrackInfoCallback(audioItem);

						if (audioItem.isAsset() == false) {
							RemoteMetadataTask task = new RemoteMetadataTask(callback);

							lookupTask = task;
							task.execute(audioItem.uri);

						} else {
							// The track is stored in the assets folder.
							AssetMetadataTask task = new AssetMetadataTask(callback);

							lookupTask = task;

							try {
								String uriString =  audioItem.uri;
								String folderName = (playlist != null) ? playlist.folder : null;

								// Asset paths are relative to the playlist folder. Example: folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if ((folderName != null) && ("".equals(folderName) == false)) {
									uriString = folderName + "/" + uriString;
								}

								AssetFileDescriptor afd = getAssets().openFd(uriString);

								task.execute(afd);

							} catch (IOException e) {
								e.printStackTrace();
								lookupTask = null;
								trackInfoItem = null;

								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {

											removeDialog(3);
											Toast.makeText(Audio619378.this,
													R.string.error_reading_asset,
													Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
					} else {
						if (isNewBadHtml(audioItem.uri) == true) {
							trackInfoItem = audioItem;

							LiveStreamMetadataTask task = new LiveStreamMetadataTask(
											new TrackInfoCallback(audioItem));

							lookupTask = task;
							task.execute(audioItem.uri);

						} else {
							// A stream that failed before is not queried again; it gets the empty
							// metadata, which shows just its title and description.
							showTrackInfo(audioItem, StreamMetadata.empty());
						}
					}

				} else {
					// No item to look up: the progress dialog is dismissed and an error toast is
					// shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {

								removeDialog(3);
								Toast.makeText(Audio619378.this,
										R.string.error_no_track_info,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				}

				break;
			}

			default: {
				break;
			}
		}
	}

	@Override
	protected void onRestart() {

		super.onRestart();

		// Coming back to an expandable playlist: an expanded status means expanding again, and a
		// saved status means reloading the saved playlist with a 24-hour max age.
		if (playlistExpandable == true) {
			AdManager.reset();
			PlaylistStatus status = Audio619378_PlaylistManager.readStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();

			} else if (status == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
	}

	/**
	 * The saved preference wins. getSavedRepeatMode returns null only when getPrefs does, so the
	 * playlist and service fallbacks apply only then.
	 */
	private Playlist.RepeatMode getRepeatMode() {

		Playlist.RepeatMode repeatMode = getSavedRepeatMode();

		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getRepeatMode: the saved preference, then the playlist, then the service, then
	 * SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {

		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();


		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode() {

		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getPrefs();

		if (settings != null) {
			String repeatModeName = settings.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());

			// A stored name that is not a RepeatMode constant makes valueOf throw.
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}

		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {

		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();

		if (prefs != null) {
			String shuffleModeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());

			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}

		return shuffleMode;
	}

	/**
	 * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
	 * to "Audio619378_playlist.json". The staged playlist carries only the path, load mode and the
	 * current modes, since addTracks is not called here. The PLAYLIST_EXPANDED or ERROR broadcast
	 * later hides the progress shown here.
	 */
	private void expandPlaylist() {

		Intent intent = new Intent("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio619378_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(
				this);

		expander.path = "Audio619378/playlist_1066690_893159_619378";
		expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio619378_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio619378_track_files);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio619378_track_titles);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio619378_track_descriptions);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio619378_track_types);
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.FILENAME", "Audio619378_playlist.json");
		intent.putExtra("com.lanrimex.banghajimp3offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private void restoreListPosition() {

		// getPreferences gives the activity's own preferences file; with no saved position the
		// list starts at 0.
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition() {

		if (layoutManager != null) {
			// -1 (no row fully visible) is stored as 0.
			int position =
					layoutManager.findFirstCompletelyVisibleItemPosition();

			if (position == -1){
				position = 0;
			}

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();

				if (edit != null) {
					edit.putInt("listIndex", position);

					if (playlist != null) {
						// The playback state and current track are stored along with the scroll
						// position.
						edit.putString("playerState", playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}

					edit.commit();
				}
			}
		}
	}

	/**
	 * The shuffle and repeat modes are kept in a fixed preferences file, separate from the
	 * activity's own preferences used for the list position.
	 */
	private SharedPreferences getPrefs() {

		return getSharedPreferences("com.lanrimex.banghajimp3offline.AudioActivity", Context.MODE_PRIVATE);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(
					Bundle outState) {

		super.onSaveInstanceState(outState);

		// A pending lookup is saved so the recreated activity can run it again through the
		// progress dialog.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The dialog's scroll offset is read from the live view only while the dialog is showing;
		// otherwise no offset is saved and onCreate restores 0.
		if ((showingTrackInfo == true) && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * A light color other than -1 becomes the controls' background, and the dark color becomes the
	 * active tint, where 0xFFFFFFFF falls back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(
			int light,
			int dark) {

		if (light != -1) {
			toolbarColor = light;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(dark);
	}

	@Override
	public void onStart() {

		super.onStart();
		// Reads the player type preference and then binds only when no connection exists or is
		// pending, so repeated starts do not stack bindings.
		playerType = PodcastPreferences.getPlayerType(this);

		if ((serviceBound == false) && (serviceBinding == false)) {
			serviceBinding = true;

			// Bind to the player Service.
			Intent audioServiceIntent = new Intent(
					"com.lanrimex.banghajimp3offline.audio.action.START",
					null, this, AudioService.class);

			audioServiceIntent.putExtra("com.lanrimex.banghajimp3offline.extra.PLAYER_TYPE",
					0);
			bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			// cacheBound takes the bindService result here and is set again when the connection
			// completes, so a failed bind is tried again on the next start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only if the previous onStop has unregistered it
		// and set it to null.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.broadcast.STATE_CHANGED");

			filter.addAction("com.lanrimex.banghajimp3offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lanrimex.banghajimp3offline.broadcast.POSITION_CHANGED");
			filter.addAction("com.lanrimex.banghajimp3offline.broadcast.TRACK_CHANGED");
			filter.addAction("com.lanrimex.banghajimp3offline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.SetRingtoneService.RINGTONE_SET");

			filter.addAction("com.lanrimex.banghajimp3offline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_LOADED");

			filter.addAction("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lanrimex.banghajimp3offline.Audio619378.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Draws the controls from whatever service state is already known; playerConnection
		// refreshes them again once binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {

		super.onStop();
		// Reconnecting to a paused service in onStart starts the blinking again.
		stopTitleBlink();

		// Saves an expandable playlist unless the manager is already saving one.
		if ((playlistExpandable == true) &&
			(Audio619378_PlaylistManager.isSaving(this) == false)) {

			savePlaylistToManager();
		}

		// Stop the cache task.

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds a pending connection as well as a completed one, and resets both flags so
		// onStart binds again.
		if (serviceBound == true || serviceBinding) {
			// Detach our existing connection.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again on next use; seekBar being null also stops
		// progressUpdater.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * Without the menu item yet, the request is remembered so onCreateOptionsMenu can show it;
	 * otherwise expanding the item's action view shows the progress.
	 */
	private void showRefreshAction() {

		startProgressWhenReady = (refreshItem == null);

		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
		}
	}

	/**
	 * Collapses the refresh action and clears any request still waiting for the menu.
	 */
	private void hideRefreshAction() {

		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}

		startProgressWhenReady = false;
	}

	@Override
	protected void setContentView() {

		setContentView(R.layout.audio_main);
	}
}
