/*
 * Runs playlist jobs one request at a time on a background worker: it loads a saved playlist from
 * a file, expands the shared current playlist with tracks from string-array resources, and saves a
 * playlist to a file. Callers start it with an intent whose action picks the job, and results go
 * out as local broadcasts. A successful load or expand also replaces the static current playlist.
 * Each step records a status both in a volatile field and in private shared preferences, so other
 * components can ask through the static helpers whether work is under way. A cancel intent is
 * acted on in onStartCommand, which marks the active loader and expander as cancelled so the
 * running job reports a cancellation.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1616208092_f12ce04b71_PlaylistManager extends IntentService {
	// Prefixes of the actions, broadcasts and extras handled by this service.
	private static final String ACTION_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208092_f12ce04b71.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.";
	/**
	 * Status is persisted under this preferences name so the static readStatus can read it from
	 * any context without a service instance.
	 */
	private static final String SHARED_PREFERENCES_NAME = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208092_f12ce04b71.PlaylistManager";

	private LocalBroadcastManager broadcaster;
	/**
	 * Volatile because onStartCommand and onDestroy touch it on the main thread while the worker
	 * uses it; it holds either the running load or the running save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Shared with other components through the static accessors and replaced by broadcastLoaded
	 * and broadcastExpanded; not volatile.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Only the cancel branch of onStartCommand assigns it, so once true it stays true for this
	 * service instance.
	 */
	private volatile boolean cancelled;

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1616208092_f12ce04b71_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public Audioplayer_1616208092_f12ce04b71_PlaylistManager() {
		super("Audioplayer_1616208092_f12ce04b71_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader holds the save in progress, so it is left running; only a
		// pending or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs before the intent reaches the worker queue, so a cancel takes effect
		// while an earlier request is still being handled; the cancel intent is still queued and
		// ignored by onHandleIntent.
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// passes 0, which loadPlaylist treats as no age limit.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked after loading, so a cancel that arrived during the load wins even if a
				// playlist was built; && binds tighter than ||, so each null check guards its own
				// isCancelled call.
				if (cancelled || (loader != null) && (loader.isCancelled()) || (expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist means the file was missing, stale or failed, and the NOT_LOADED
				// broadcast carries the status loadPlaylist set, such as STALE or NOT_FOUND.
				if (playlist != null) {
					broadcastLoaded(playlist, filename);
				} else {
					broadcastNotLoaded(filename);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so the whole expand works on one playlist even if another
				// component replaces the static value meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlist = null;
				String playlistId = oldPlaylist.id;

				// An absent extra yields 0, which is not a valid resource id, so getStringArray
				// below needs all four ids supplied.
				int tracksResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
						0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; if the flag is set, savePlaylist then rejects
				// it and broadcasts ERROR_SAVING.
				boolean saveAfterExpand = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (oldPlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The new builder keeps the old id and title and copies the remaining
						// metadata; the four arrays are handed to addTracks together.
						expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
						if (expander != null) {
							String[] tracks = resources.getStringArray(tracksResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.category = oldPlaylist.category;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after building so a cancel during addTracks or build reports
				// CANCELLED_EXPANDING instead of publishing the result.
				if ((expander != null) && (expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// AudioService is told first; broadcastExpanded then replaces the current
					// playlist before notifying receivers.
					AudioService.onPlaylistExpanded(playlist);
					broadcastExpanded(playlist);
					if (saveAfterExpand) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the static current playlist is; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// already handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh
	 * enough; every other outcome returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before load, so time spent reading the file does not count toward the
				// playlist's age.
				long nowMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = nowMillis - loader.timestamp;
					// With maxAgeMillis 86,400,000 and a timestamp two hours old, ageMillis is
					// 7,200,000 and the playlist is FRESH; a timestamp in the future gives a
					// negative age and counts as STALE; maxAgeMillis of 0 or less accepts any age.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Success returns early after broadcasting SAVED; a null playlist, a null or empty filename,
	 * or an IOException all fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && !(filename.equals(""))) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the loader while status is SAVING keeps onDestroy from cancelling this
			// save.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every change updates both the field and the stored copy, so the static query helpers see the
	 * same value the service holds.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		persistStatus(STATUS, status);
	}

	private void persistStatus(String name, PlaylistStatus loadStatus) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		if (sp == null) {
			return;
		}
		SharedPreferences.Editor editor = sp.edit();
		if (editor == null) {
			return;
		}
		editor.putString(name, loadStatus.name());
		// commit writes synchronously on the worker thread, so the status is stored before the
		// next step or broadcast.
		editor.commit();
	}

	/**
	 * The result is UNKNOWN when nothing was stored. A stored value must be a PlaylistStatus name, or
	 * valueOf throws IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(
				SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((sp == null) || !sp.contains(STATUS)) {
			return status;
		}
		status = PlaylistStatus.valueOf(sp.getString(STATUS,
				PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * These helpers read the persisted status rather than the field, so they work from any
	 * component without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audioplayer_1616208092_f12ce04b71_PlaylistManager.class);
		intent.setAction(ACTION_LOAD);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000, which fits in an int before widening to long.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day

	private static final String PLAYLIST_MANAGER_EXPANDED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_MANAGER_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_MANAGER_NOT_LOADED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_MANAGER_SAVED = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_MANAGER_ERROR = ACTION_PREFIX
			+ "broadcast.ERROR";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX
			+ "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX
			+ "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX
			+ "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * Preferences key for the persisted status, separate from EXTRA_STATUS used in broadcasts.
	 */
	private static final String STATUS = "STATUS";

	/**
	 * Exposes the prefix that the broadcast action names are built from.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The current playlist is set before sending, so a receiver calling getCurrentPlaylist sees
	 * the loaded playlist.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_MANAGER_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			setCurrentPlaylist(playlist);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status as it stands when the broadcast is built, naming why nothing was
		// loaded.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * The status extra tells receivers which step failed or was cancelled; filename and playlist
	 * id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_MANAGER_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
