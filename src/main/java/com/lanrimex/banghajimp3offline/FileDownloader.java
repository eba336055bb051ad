/*
 * Runs queued download requests one at a time on the IntentService worker thread and reports each
 * stage as a local broadcast (downloading, progress, downloaded, error, cancelled) that carries
 * the request's own extras. Cancel intents are caught in onStartCommand on the main thread before
 * anything is queued. They either flag the run in progress through the volatile fields and the
 * current ProgressListener, or wait in queuedCancels by URI until onHandleIntent reaches that
 * request. Timestamps on requests and cancels decide whether a cancel is newer than the request it
 * matches.
 */
package com.lanrimex.banghajimp3offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An {@link IntentService} subclass for handling asynchronous file downloads.
 */
public class FileDownloader extends IntentService
{
	protected static final String ACTION_CANCEL = "com.lanrimex.banghajimp3offline.FileDownloader.action.CANCEL";
	protected static final String BROADCAST_DOWNLOADING = "com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADING";
	protected static final String BROADCAST_PROGRESS = "com.lanrimex.banghajimp3offline.FileDownloader.broadcast.PROGRESS";
	protected static final String BROADCAST_DOWNLOADED = "com.lanrimex.banghajimp3offline.FileDownloader.broadcast.DOWNLOADED";
	protected static final String BROADCAST_ERROR = "com.lanrimex.banghajimp3offline.FileDownloader.broadcast.ERROR";
	protected static final String BROADCAST_CANCELLED = "com.lanrimex.banghajimp3offline.FileDownloader.broadcast.CANCELLED";
	protected static final String EXTRA_FROM_URI = "com.lanrimex.banghajimp3offline.extra.FROM_URI";
	protected static final String EXTRA_TO_PATH = "com.lanrimex.banghajimp3offline.extra.TO_PATH";
	protected static final String EXTRA_PROGRESS_BYTES = "com.lanrimex.banghajimp3offline.extra.PROGRESS_BYTES";
	protected static final String EXTRA_TOTAL_BYTES = "com.lanrimex.banghajimp3offline.extra.TOTAL_BYTES";
	protected static final String EXTRA_ERROR_MESSAGE = "com.lanrimex.banghajimp3offline.extra.ERROR_MESSAGE";
	protected static final String EXTRA_ACCEPT_HEADER = "com.lanrimex.banghajimp3offline.extra.ACCEPT_HEADER";
	protected static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.lanrimex.banghajimp3offline.extra.UNACCEPTABLE_MIME_TYPES";
	protected static final String EXTRA_OVERWRITE = "com.lanrimex.banghajimp3offline.extra.OVERWRITE";
	protected static final String EXTRA_TIMESTAMP = "com.lanrimex.banghajimp3offline.extra.TIMESTAMP";

	/**
	 * Set in onCreate; every broadcast goes through it, so nothing may broadcast before onCreate
	 * has run.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand reads these on the main thread while onHandleIntent writes
	 * them on the worker thread.
	 */
	private volatile String currentUri;
	private volatile long timestamp;
	private volatile boolean cancelled;
	/** Cancels of queued downloads, by URI, with their timestamps. */
	private final Map<String, Long> queuedCancels = new ConcurrentHashMap<String, Long>();
	/**
	 * Listener of the latest run, replaced on each download; cancels set its flag so its
	 * onProgress starts returning true.
	 */
	ProgressListener progressListener;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Flags both the service and any running listener, so a download still in progress sees
		// the cancel through onProgress.
		cancelled = true;
		if(progressListener != null)
			progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		// A cancel that came while this request was queued, and not before it was made.
		Long cancelTime = currentUri != null ? queuedCancels.remove(currentUri) : null;
		// A zero timestamp on either side always matches; otherwise the cancel must be no older
		// than the request, e.g. request 100 with cancel 90 still downloads, while cancel 120
		// marks it cancelled.
		cancelled = cancelTime != null && (cancelTime == 0 || timestamp == 0 || cancelTime >= timestamp);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if(currentUri == null || toPath == null)
		{
			broadcastError(currentUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}
		// A request cancelled while queued skips downloadFile entirely.
		File f = cancelled ? null : downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked after the download because a cancel can arrive while it runs; such a run reports
		// CANCELLED, never DOWNLOADED. A null file without a cancel sends nothing here, since
		// downloadFile already broadcast the error.
		if(cancelled)
			broadcastCancelled(currentUri, intent);
		else if(f != null)
			broadcastDownloaded(currentUri, f.getAbsolutePath(), intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(action != null)
			{
				if(action.equals(ACTION_CANCEL))
				{
					String fromUri = intent.getStringExtra(FileDownloader.EXTRA_FROM_URI);
					long ts = intent.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
					// A zero on either side passes; otherwise the cancel must be at least as new
					// as the running request, e.g. running 100 with cancel 90 fails and, for the
					// same URI, is neither applied nor queued.
					boolean timestampOk = ts == 0 || timestamp == 0 || ts >= timestamp;
					// A null URI cancels whatever is running; an empty URI never matches; another
					// URI is kept for its queued request.
					if(fromUri == null || (fromUri.length() > 0 && fromUri.equals(currentUri) && timestampOk))
					{
						cancelled = true;
						if(progressListener != null)
							progressListener.cancelled = true;
					}
					else if(fromUri.length() > 0)
						queuedCancels.put(fromUri, ts);
					// The run being cancelled reports CANCELLED when it returns; the cancel
					// itself is not queued as a download.
					return START_NOT_STICKY;
				}
			}
		}
		// Every other intent goes to IntentService, which queues it for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	private File downloadFile(String url, String path, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
	{
		File result = null;
		if(url != null && path != null)
		{
			File f = new File(path);
			// A directory target gets a file name guessed from the URL alone.
			if(f.isDirectory())
			{
				String filename = URLUtil.guessFileName(url, null, null);
				if(filename == null)
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				f = new File(f, filename);
			}
			// With overwrite off and the file present, nothing is downloaded and the existing file
			// is returned, so it is reported as downloaded.
			if(overwrite || !f.exists())
			{
				WifiManager.WifiLock wifiLock = null;
				try
				{
					// Hold a Wifi lock while the download runs.
					WifiManager mgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
					wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
					if(wifiLock != null)
					{
						// Not reference counted, so the single release in finally frees the lock.
						wifiLock.setReferenceCounted(false);
						try
						{
							wifiLock.acquire();
						}
						catch (UnsupportedOperationException e)
						{
							// A failed acquire is only logged; the download goes on without the
							// lock.
							e.printStackTrace();
						}
					}

					String fromUri = url;
					String toPath = f.getAbsolutePath();
					Intent intent = new Intent();
					intent.setAction(BROADCAST_DOWNLOADING);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					if(originalIntent != null)
						intent.putExtras(originalIntent.getExtras());
					// Extras are copied first so these puts win; TO_PATH becomes the resolved
					// file, including any guessed name.
					intent.putExtra(EXTRA_FROM_URI, fromUri);
					intent.putExtra(EXTRA_TO_PATH, toPath);
					broadcastManager.sendBroadcast(intent);

					// Stored in the field before the download starts so a cancel from
					// onStartCommand or onDestroy can reach it.
					progressListener = new ProgressListener(url, new Intent(originalIntent));
					Downloader.download(url, f, acceptHeader, unacceptableMimeTypes, progressListener);

					result = f;
				}
				catch(IOException e)
				{
					// The error is broadcast here and result stays null, which tells
					// onHandleIntent not to report success.
					e.printStackTrace();
					broadcastError(url, e.getMessage(), originalIntent);
				}
				finally
				{
					// Released only if held, since acquire may have failed above.
					if(wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
				}
			}
			else
				result = f;
		}
		return result;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if(originalIntent != null)
			intent.putExtras(originalIntent.getExtras());
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	final class ProgressListener implements Downloader.DownloadCallback
	{
		private String fromUri;
		private long totalBytes;
		private Intent originalIntent;
		boolean cancelled;

		ProgressListener(String fromUri, Intent originalIntent)
		{
			super();
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		@Override
		public final int getBufferSize()
		{
			// Five percent of the total size, but at least 2 MiB: a total of 100,000,000 bytes
			// gives 5,000,000; a total of 0 gives 2,097,152.
			return Math.max((int)(totalBytes * 0.05), 2048 * 1024);
		}

		@Override
		public final void setTotalBytes(long value)
		{
			totalBytes = value;
		}

		@Override
		public final boolean onProgress(long downloadedBytes)
		{
			// Returns false after sending a progress broadcast; once cancelled it returns true and
			// broadcasts nothing.
			boolean result = false;
			if(!cancelled)
			{
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PROGRESS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				if(originalIntent != null)
					intent.putExtras(originalIntent.getExtras());
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_PROGRESS_BYTES, downloadedBytes);
				intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
				broadcastManager.sendBroadcast(intent);
			}
			else
				result = true;
			return result;
		}
	}
}
