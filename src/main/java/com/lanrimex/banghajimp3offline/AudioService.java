/*
 * Keeps at most one MediaPlayer, for the current playlist entry. play releases the old player,
 * builds a new one, points it at a remote uri or at an asset under the playlist's folder, and
 * prepares it asynchronously; onPrepared then seeks and starts. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it. A static reference lets managers
 * report loaded or expanded playlists, which start only when auto-play is on, playback is stopped
 * and the playlist is the one held.
 */
package com.lanrimex.banghajimp3offline;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled assets, remote files and live streams.
 * Screens bind to it and send it the actions its getters return; it tells them what happens
 * through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.lanrimex.banghajimp3offline.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

	/** The running service, told of playlists that the managers load or expand. */
	private static AudioService running;

	/** Where the next track starts, ms. */
	public int startPosition;

	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private boolean autoPlay;
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Cleared only while it still points to this instance, so a newer instance stays reachable
		// when an older one is destroyed.
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or an unknown action changes nothing. START_NOT_STICKY keeps the system
		// from recreating the service by itself after it is killed.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			// Resumes instead of restarting when paused and the request names no track (-1) or the
			// current one. For example, paused on track 2, PLAY with index 2 or no index resumes,
			// while index 3 prepares track 3 anew.
			if (state == PlaybackState.Paused && (index < 0 || (playlist != null && playlist.isCurrentIndex(index)))) {
				resume();
			} else if (playlist != null) {
				// An out-of-range index falls back to the current index, or to 0 when that is
				// negative.
				play(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if ((ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) && playlist != null) {
			if (ACTION_PREVIOUS.equals(action)) {
				playlist.previous();
			} else {
				playlist.next(Playlist.PlaylistAdvance.MANUAL);
			}
			// While stopped only the current track moves; otherwise the new one plays.
			if (state == PlaybackState.Stopped) {
				// setState is still called, so a STATE_CHANGED broadcast goes out after the move.
				setState(PlaybackState.Stopped);
			} else {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	/** A manager loaded a playlist: one that auto-plays starts when it is the one held here. */
	public static void onPlaylistLoaded(Playlist loaded) {
		AudioService service = running;
		if (service != null) {
			service.playIfWaiting(loaded);
		}
	}

	/** A manager expanded a playlist; the expanded list is given. */
	public static void onPlaylistExpanded(Playlist expanded) {
		AudioService service = running;
		if (service != null) {
			service.playIfWaiting(expanded);
		}
	}

	private void playIfWaiting(final Playlist other) {
		// The check and play run later on the main looper, the thread of onStartCommand and the
		// lifecycle callbacks, whichever thread the manager called from.
		new Handler(getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (autoPlay && state == PlaybackState.Stopped && playlist != null && playlist.isSamePlaylist(other)) {
					play(Math.max(playlist.getCurrentIndex(), 0));
				}
			}
		});
	}

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Plays this playlist from now on, in its own repeat mode. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			repeatMode = playlist.repeatMode;
		}
	}

	/** Whether a playlist handed over later starts playing by itself. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** The current track plays from the network. */
	public boolean isStreaming() {
		return currentItem != null && currentItem.isRemote() && state != PlaybackState.Stopped;
	}

	/** A track is loaded in the player: playing or paused. */
	public boolean isPrepared() {
		// Preparing does not count, so position and duration are -1 and seekTo does nothing until
		// onPrepared.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		// The mode is stored both here and in the playlist; getRepeatMode prefers the playlist's
		// copy.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public void seekTo(int ms) {
		if (isPrepared()) {
			player.seekTo(ms);
			send(new Intent(POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, ms));
		}
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		// An index with no item leaves the current player and state untouched.
		if (item == null) {
			return;
		}
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		nowPlayingText = item.title;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isRemote()) {
				player.setDataSource(item.uri);
			} else {
				// Asset paths are relative to the playlist's folder when it is non-empty; for
				// example, folder "music" and uri "a.mp3" open "music/a.mp3".
				String path = (playlist.folder != null && playlist.folder.length() > 0)
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				afd.close();
			}
			// Preparing is broadcast before prepareAsync, followed by the track index and its
			// title as the now-playing text.
			setState(PlaybackState.Preparing);
			send(new Intent(TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
			send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// Any failure to set up or start preparing ends in Stopped, with an ERROR broadcast
			// naming the track.
			fail(getString(R.string.error_unable_to_play, item.title));
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// The offset applies on every prepare while startPosition is above 0; 0 or less plays from
		// the start.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// A live stream that ends always stops. Otherwise ONE_TRACK replays the same index, and a
		// track before the last moves on. At the last track playback continues only under
		// ALL_TRACKS and stops otherwise; for example, with 5 tracks, finishing index 4 stops
		// unless the mode is ALL_TRACKS.
		if (currentItem != null && currentItem.type.isLiveStream()) {
			stop();
		} else if (getRepeatMode() == Playlist.RepeatMode.ONE_TRACK) {
			play(playlist.getCurrentIndex());
		} else if (playlist.getCurrentIndex() < playlist.size() - 1 || getRepeatMode() == Playlist.RepeatMode.ALL_TRACKS) {
			playlist.next(Playlist.PlaylistAdvance.MANUAL);
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_unable_to_play, currentItem != null ? currentItem.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void resume() {
		if (state == PlaybackState.Paused) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void stop() {
		releasePlayer();
		// The player is always released, but the text is cleared and broadcast only when not
		// already stopped.
		if (state != PlaybackState.Stopped) {
			nowPlayingText = "";
			setState(PlaybackState.Stopped);
			send(new Intent(NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
		}
	}

	private void fail(String message) {
		releasePlayer();
		// Unlike stop, this broadcasts Stopped even when already stopped, and leaves
		// nowPlayingText as it was.
		setState(PlaybackState.Stopped);
		send(new Intent(ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.state = newState;
		}
		send(new Intent(STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
	}

	private void send(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
