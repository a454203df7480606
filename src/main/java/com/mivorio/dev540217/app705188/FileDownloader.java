/*
 * Runs file downloads on the IntentService worker thread. onHandleIntent reads the source URI,
 * target path, Accept header, rejected MIME types and overwrite flag from the intent extras, calls
 * downloadFile, then broadcasts a cancelled, downloaded or error result. downloadFile holds a
 * Wi-Fi lock around the HTTP transfer and feeds byte counts to DownloadProgressListener, which
 * broadcasts progress. Cancellation arrives through onStartCommand on the main thread, which sets
 * the cancelled flags that the worker and the listener read.
 */
package com.mivorio.dev540217.app705188;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Adds up the bytes reported during HttpHelper.download and broadcasts the running total with
	 * the file size on each onProgress call, which returns the cancelled flag.
	 */
	private final class DownloadProgressListener implements HttpHelper.ProgressListener {
		private long bytesDone = 0;
		private String fromUri;
		/**
		 * Set by onStartCommand or onDestroy; once true, onProgress stops broadcasting and returns
		 * true.
		 */
		boolean cancelled;

		DownloadProgressListener(String _fromUri) {
			fromUri = _fromUri;
		}

		@Override
		public final void addBytes(long num) {
			bytesDone += num;
		}

		@Override
		public final boolean onProgress(long fileSize) {
			if (!cancelled)
				broadcastProgress(fromUri, bytesDone, fileSize);
			return cancelled;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Returns the target file, or null when the URI or path is null or an IOException occurs, in
	 * which case the error is broadcast first. A directory path gets a file name guessed from the
	 * URL, and an existing file is returned untouched, with no broadcast, when overwrite is false.
	 */
	private File downloadFile(String uriStr, String pathStr, final String accept, final Collection<String> unacceptableTypes, boolean overwrite) {
		File resultFile = null;
		if (uriStr != null && pathStr != null) {
			resultFile = new File(pathStr);
			if (resultFile.isDirectory()) {
				// name the file after the source URL
				String filename = URLUtil.guessFileName(uriStr, null, null);
				if (filename == null) {
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				} else {
					resultFile = new File(resultFile, filename);
				}
			}

			// skip downloading existing files.
			if (!overwrite && resultFile.exists())
				return resultFile;

			// Holding a full Wi-Fi lock keeps the radio on during the transfer;
			// non-reference-counting means the single release in finally frees it.
			WifiManager.WifiLock wifiLock = ((WifiManager)getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
			try {
				if (wifiLock != null) {
					wifiLock.setReferenceCounted(false);
					try {
						// Acquire failures are only logged, so the download goes ahead without the
						// lock.
						wifiLock.acquire();
					} catch (final UnsupportedOperationException e) {
						e.printStackTrace();
					}
				}
				broadcastStarting(uriStr, resultFile.getAbsolutePath());
				// Kept in a field so onStartCommand and onDestroy can flag the running transfer as
				// cancelled.
				listener = new DownloadProgressListener(uriStr);
				if (uriStr == null)
					throw new IllegalArgumentException("spec cannot be null");
				final HttpURLConnection conn = HttpHelper.openConnection(uriStr, accept, null, 30000, 60000);
				if (conn != null) {
					// A null list skips the content-type check entirely.
					if (unacceptableTypes == null || !HttpHelper.hasUnacceptableType(conn, unacceptableTypes)) {
						HttpHelper.download(conn, resultFile, listener);
					} else {
						// Thrown as an IOException so the handler below nulls the result and
						// broadcasts the message.
						throw new FileNotFoundException("Unacceptable content-type.");
					}
				}
			} catch (final IOException e) {
				// A null result makes onHandleIntent skip the downloaded broadcast.
				resultFile = null;
				e.printStackTrace();
				broadcastError(uriStr, e.getMessage());
			} finally {
				// isHeld guards the case where acquire threw and nothing was held.
				if (wifiLock != null && wifiLock.isHeld())
						wifiLock.release();
			}
		}
		return resultFile;
	}

	private void broadcastCancelled(String fromUri) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_CANCELLED);
		bIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(bIntent);
	}

	private void broadcastError(String fromUri, String error) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_ERROR);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bIntent.putExtra(EXTRA_ERROR_MESSAGE, error);
		sendBroadcast(bIntent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_PROGRESS);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		bIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(bIntent);
	}

	private void broadcastStarting(String fromUri, String toPath) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_STARTING);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bIntent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(bIntent);		
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
		final Intent bIntent = new Intent();
		bIntent.setAction(ACTION_BROADCAST_DOWNLOADED);
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra(EXTRA_FROM_URI, fromUri);
		bIntent.putExtra(EXTRA_TO_PATH, toPath);
		bIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
		sendBroadcast(bIntent);
	}

	/**
	 * Actions of the status broadcasts, and extras carried either on them or on the intent that
	 * starts a download.
	 */
	public static final String ACTION_BROADCAST_STARTING		= "com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADING";
	public static final String ACTION_BROADCAST_DOWNLOADED		= "com.mivorio.dev540217.app705188.FileDownloader.broadcast.DOWNLOADED";
	public static final String ACTION_BROADCAST_ERROR			= "com.mivorio.dev540217.app705188.FileDownloader.broadcast.ERROR";
	public static final String ACTION_BROADCAST_CANCELLED		= "com.mivorio.dev540217.app705188.FileDownloader.broadcast.CANCELLED";
	public static final String ACTION_BROADCAST_PROGRESS		= "com.mivorio.dev540217.app705188.FileDownloader.broadcast.PROGRESS";
	public static final String EXTRA_FROM_URI					= "com.mivorio.dev540217.app705188.extra.FROM_URI";
	public static final String EXTRA_TO_PATH					= "com.mivorio.dev540217.app705188.extra.TO_PATH";
	public static final String EXTRA_ERROR_MESSAGE				= "com.mivorio.dev540217.app705188.extra.ERROR_MESSAGE";
	public static final String EXTRA_PROGRESS_BYTES				= "com.mivorio.dev540217.app705188.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES				= "com.mivorio.dev540217.app705188.extra.TOTAL_BYTES";
	public static final String EXTRA_ACCEPT_HEADER				= "com.mivorio.dev540217.app705188.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES	= "com.mivorio.dev540217.app705188.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_AUTOPLAY					= "com.mivorio.dev540217.app705188.extra.AUTOPLAY";
	public static final String EXTRA_OVERWRITE					= "com.mivorio.dev540217.app705188.extra.OVERWRITE";
	public static final String ACTION_CANCEL = "com.mivorio.dev540217.app705188.FileDownloader.action.CANCEL";
	/**
	 * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
	 * on the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Lets a cancel request be matched against the download now running.
	 */
	private volatile String currentUri;
	DownloadProgressListener listener;

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener so a running transfer stops reporting
		// progress.
		cancelled = true;
		if (listener != null)
			listener.cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Cancel intents are handled in onStartCommand and are not downloads.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String serverAccept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> mimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Overwriting is the default when the extra is missing.
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		if (currentUri != null && toPath != null) {
			final File result = downloadFile(currentUri, toPath, serverAccept, mimeTypes, overwrite);
			// Cancellation wins over the result, so a cancelled download never sends the
			// downloaded broadcast.
			if (cancelled)
				broadcastCancelled(currentUri);
			else if (result != null) {
				final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				broadcastDownloaded(currentUri, result.getAbsolutePath(), autoPlay);
			}
		} else {
			// The error broadcast may carry a null URI when that extra was missing.
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel is seen while the
		// worker is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {
				final String uriStr = intent.getStringExtra(EXTRA_FROM_URI);
				if (uriStr == null || (uriStr.length() > 0 && uriStr.equals(currentUri))) {
					cancelled = true;
					if (listener != null)
						listener.cancelled = true;
					broadcastCancelled(currentUri);
					stopSelf();
				}
			}
		}
		// The cancel intent is still queued here, which is why onHandleIntent returns early for
		// ACTION_CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
