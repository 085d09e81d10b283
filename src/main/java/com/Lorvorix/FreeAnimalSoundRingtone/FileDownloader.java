package com.Lorvorix.FreeAnimalSoundRingtone;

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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
	private final static String ACTION_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.";
	private final static String EXTRA_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.";
	public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	public final static String ACTION_DOWNLOADING = ACTION_PREFIX + "broadcast.DOWNLOADING";
	public final static String ACTION_PROGRESS = ACTION_PREFIX + "broadcast.PROGRESS";
	public final static String ACTION_DOWNLOADED = ACTION_PREFIX + "broadcast.DOWNLOADED";
	public final static String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public final static String ACTION_CANCELLED = ACTION_PREFIX + "broadcast.CANCELLED";
	public final static String EXTRA_FROM_URI = EXTRA_PREFIX + "extra.FROM_URI";
	public final static String EXTRA_TO_PATH = EXTRA_PREFIX + "extra.TO_PATH";
	public final static String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "extra.ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = EXTRA_PREFIX + "extra.OVERWRITE";
	public final static String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "extra.PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "extra.TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "extra.ERROR_MESSAGE";
	public final static String EXTRA_TIMESTAMP = EXTRA_PREFIX + "extra.TIMESTAMP";

	/**
	 * These fields are volatile because onStartCommand reads them on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	private volatile long timestamp;
    LocalBroadcastManager broadcastManager;
	DownloadProgressListener progressListener;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		// Flags the running listener too, so it stops sending progress broadcasts and onProgress
		// reports true.
		if (progressListener != null) progressListener.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here on the main thread, because a queued intent would only reach
		// onHandleIntent after the current download ends.
		if (intent != null) {
			final String action = intent.getAction();
			if (action != null && action.equals(ACTION_CANCEL)) {

				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// An empty url never matches the current download.
				long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				// A cancel request older than the current download is ignored, unless either
				// timestamp is unset.
				boolean isNotOlder = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

				// A missing url cancels whatever is running. Otherwise the url must equal the
				// active one and pass the timestamp check. For example, if the active timestamp is
				// 500, a request with 400 is ignored and one with 500 or 0 cancels.
				if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(fromUri) && isNotOlder)) {
					cancelled = true;
					if (progressListener != null) progressListener.cancelled = true;

					// Sends the active download's url rather than the request's, so a null-url
					// cancel still reports which download stopped.
					broadcastCancelled(fromUri, intent);
					stopSelf();
				}
			}
		}
		// Every intent, cancel included, still goes to the superclass.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; it is no download request.
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		// Stored before downloading so a cancel request can be matched against the current
		// download.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		// Both extras are required. If either is missing, only an error is broadcast.
		if (fromUri == null || toPath == null) {
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = startDownload(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked after the download returns, so a download cancelled part way through reports
		// CANCELLED instead of DOWNLOADED.
		if (cancelled) {
			broadcastCancelled(fromUri, intent);
			return;
		}
		// A null result means an error was already broadcast.
		if (toFile != null) {
			broadcastDownloaded(fromUri, toFile.getAbsolutePath(), intent);
		}
	}

	/**
	 * This method does the actual downloading using {@link HttpDownloader}.
	 * The class should already be running on it's own thread, so no extra
	 * threading is necessary.
	 * @param fromUri The URL to download
	 * @param toPath The destination of the downloaded file. If the value represents a directory
	 *               then the actual name of the downloaded file is chosen automatically
	 *               via {@link URLUtil#guessFileName(String, String, String)}.
	 * @param acceptHeader A string for the HTTP Accept header value
	 * @param unacceptableMimeTypes A collection of mime-types to reject before download
	 * @param overwrite If true the destination will always be overwritten if it exists.
	 *                  If false the existing file will be reused and no download occurs.
	 * @param intent The original intent
	 * @return The destination file, or null if the download failed
	 */
	private File startDownload(String fromUri, String toPath, String acceptHeader,
							   Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent)
	{
		if (fromUri == null || toPath == null) return null;

		File toFile = new File(toPath);
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				// This exception is not caught by the IOException handler below.
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}

		// An existing file is reused with no DOWNLOADING broadcast, but the caller still
		// broadcasts DOWNLOADED.
		if (!overwrite && toFile.exists()) {
			return toFile;
		}

		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Andromo-FileDownloader");

		try {
			if (lock != null) {
				// The lock is not reference counted, so one release undoes any acquire.
				lock.setReferenceCounted(false);
				try {
					// If acquiring fails, the download continues without the lock.
					lock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			broadcastDownloading(fromUri, toFile.getAbsolutePath(), intent);

			// The listener is kept in a field so cancel requests can flag it. It gets its own copy
			// of the intent.
			progressListener = new DownloadProgressListener(fromUri, new Intent(intent));
			HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			return toFile;
		}
		catch (IOException e) {
			e.printStackTrace();
			broadcastError(fromUri, e.getMessage(), intent);
		}
		finally {
			// Runs on success, on IOException, and on any other exception. isHeld skips the
			// release when acquiring failed.
			if (lock != null && lock.isHeld()) {
				lock.release();
			}
		}

		return null;
	}

	private void broadcastCancelled(String fromUri, Intent originalIntent) {

		// Set the broadcast intent up with specific action name
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_CANCELLED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include any extras from the original request
		if (originalIntent != null && originalIntent.getExtras() != null) broadcastIntent.putExtras(originalIntent.getExtras());
		// Include the url that was specified
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);

        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {

		// Set the broadcast intent up with specific action name
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADING);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include any extras from the original request
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		// Include the url that was specified
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		// Include the actual destination path
		broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);

        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {

		// Set the broadcast intent up with specific action name
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include any extras from the original request
		if (originalIntent != null && originalIntent.getExtras() != null) broadcastIntent.putExtras(originalIntent.getExtras());
		// Include the url that was specified
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		// Include the error message
		broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastDownloaded(String fromUri, String destinationPath, Intent originalIntent) {

		// Set the broadcast intent up with specific action name
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_DOWNLOADED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Include any extras from the original request
		if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
		// Include the url that was specified
		broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
		// Include the destination path
		broadcastIntent.putExtra(EXTRA_TO_PATH, destinationPath);

        broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Turns the downloader's progress callbacks for one download into ACTION_PROGRESS broadcasts.
	 */
	final class DownloadProgressListener implements HttpDownloader.ProgressListener {
		private long totalBytes;
		private String fromUri;
		private Intent originalIntent;
		boolean cancelled;

		DownloadProgressListener(String fromUri, Intent originalIntent) {
			this.fromUri = fromUri;
			this.originalIntent = originalIntent;
		}

		/**
		 * For example, 100 MiB gives 5 MiB, while 10 MiB gives 0.5 MiB, which is raised to 2 MiB.
		 * A total of 0, as before setTotalBytes, also gives 2 MiB.
		 */
		@Override
		public final int getProgressInterval() {
			// 5% of the total size, but at least 2 MiB
			return Math.max((int) (totalBytes * 0.05), 2097152);
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				// Send out progress results
				// Set the broadcast intent up with specific action name
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PROGRESS);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Include any extras from the original request
				if (originalIntent != null) broadcastIntent.putExtras(originalIntent.getExtras());
				// Include the url that was specified
				broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
				// Include the current progress of download
				broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
				// This is 0 if setTotalBytes was never called.
				broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

				// Broadcast the download state
                broadcastManager.sendBroadcast(broadcastIntent);
			}
			// Returns true once cancelled, after which no more progress is broadcast.
			return cancelled;
		}
	}
}
