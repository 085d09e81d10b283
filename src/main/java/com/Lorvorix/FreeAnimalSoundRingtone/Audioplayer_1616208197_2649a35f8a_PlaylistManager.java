/*
 * Background service that handles playlist requests sent as intents: loading a saved playlist
 * file, expanding the current playlist with tracks from four string-array resources, and saving
 * the current playlist. Outcomes go out as local broadcasts carrying the file name, the playlist
 * id and, for failures, the status name. Successful loads and expansions also replace the static
 * current playlist and notify AudioService. A cancel acts on arrival in onStartCommand by marking
 * the live loader and builder, while the worker checks those marks after each blocking step.
 * Status changes are stored in private shared preferences, which the static isXxx queries read.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread. Progress
 * is kept in status and also written to shared preferences, so the static isXxx helpers can report
 * it from other components.
 */
public class Audioplayer_1616208197_2649a35f8a_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcasts share this prefix; getActionPrefix hands it to other classes.
	 */
	private static final String ACTION_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208197_2649a35f8a.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 * Extras use a different prefix from actions, with no screen segment, so senders and receivers
	 * must take the names from these constants.
	 */
	private static final String EXTRA_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	/**
	 * persistStatus and readStatus both append PlaylistManager to this, so they name the same
	 * preferences file.
	 */
	private static final String LOCAL_PREFS_PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208197_2649a35f8a.";
	/**
	 * Static so activities and the service share the playlist last loaded or expanded. The
	 * broadcast helpers replace it just before each success broadcast.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
	 * while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	/**
	 * broadcastError and broadcastPlaylistNotLoaded send this field's name, so each outcome must
	 * be stored before its broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true. After a cancel, later load and expand requests handled by this
	 * instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Set in onCreate; every broadcast helper uses it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService uses the name for its worker thread, which runs onHandleIntent for one intent
	 * at a time.
	 */
	public Audioplayer_1616208197_2649a35f8a_PlaylistManager() {
		super("Audioplayer_1616208197_2649a35f8a_PlaylistManager");
	}

	/**
	 * Replaces the playlist that the next expand or save request will read.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1616208197_2649a35f8a_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * May be null before any load or expand has succeeded and before any caller has set one.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread when the service stops, which also happens once the queue has
	 * emptied.
	 */
	@Override
	public void onDestroy() {
		// Stop unfinished work, but let a save in progress run on
		if (status != PlaylistStatus.SAVING) {
			// Only a pending or running read is marked; a finished one keeps its state.
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		// The builder is cancelled whatever the status, even while saving.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests take effect at once instead of waiting in the queue
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				// Either field may still hold the object of an earlier, finished request, which is
				// then marked as well.
				if (loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf() with no start id ends the service even if other requests are still
				// queued.
				stopSelf();
			}
		}
		// Every intent, cancel included, still goes to the queue; onHandleIntent returns at once
		// for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist loadedPlaylist;
		String fileName;
		// A null intent is ignored and leaves the stored status unchanged.
		if (intent == null)
			return; 
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Stored before the name is checked, so isLoadingOrExpanding is true even for a
			// request that fails at once.
			setStatus(PlaylistStatus.LOADING);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// The value is compared with millisecond timestamps and defaults to one day.
			// createLoadIntent passes 0, which turns the age check off.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// broadcastError leaves out a null name but sends an empty one.
			if ((fileName == null) || "".equals(fileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// loadPlaylist stores its own outcome status and keeps its PlaylistFile in loader for
			// the check below.
			loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
			// Cancellation is checked only after the read finishes, so AudioService may already
			// have been given the playlist.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				// Overrides whatever status loadPlaylist stored, FRESH included.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null result covers stale, not found, read error and a cancelled or failed read;
			// status tells receivers which one it was.
			if (loadedPlaylist != null)
				broadcastPlaylistLoaded(loadedPlaylist, fileName);
			else {
				broadcastPlaylistNotLoaded(fileName);
			}
			return;
		} 
		if (ACTION_EXPAND.equals(action)) {
			// Stored first, so isExpanding stays true for the whole build.
			setStatus(PlaylistStatus.EXPANDING);

			// Expansion always starts from the current playlist, never from the intent; without
			// one it fails at once.
			final Playlist originalPlaylist = Audioplayer_1616208197_2649a35f8a_PlaylistManager.currentPlaylist;
			String playlistId = null;
			if (originalPlaylist != null)
				playlistId = originalPlaylist.id;
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			// Stays null when resources are unavailable, which ends in ERROR_EXPANDING below.
			Playlist expandedPlaylist = null;
			// Each id defaults to 0, and getStringArray throws Resources.NotFoundException for an
			// id that does not exist, so callers must pass all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			// Off unless the sender sets it, so an expansion is saved only on request.
			boolean saveAfterBuild = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			fileName = intent.getStringExtra(EXTRA_FILENAME);
			// An empty name turns off saving. A null name is left as it is, and savePlaylist then
			// rejects it with ERROR_SAVING.
			if ("".equals(fileName)) {
				fileName = null;
				saveAfterBuild = false;
			}
			// This sticky flag only covers a cancel that came before this request; one arriving
			// during the build reaches the builder through expander.cancel().
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylist.id);
				return;
			} else if (originalPlaylist != null) {

				Resources resources = this.getResources();
				if (resources != null) {
					String[] fileList = null;
					String[] titleList = null;
					String[] descList = null;
					String[] typeList = null;
					// The builder takes the original id, title and metadata, so only the tracks
					// come from the resource arrays.
					expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
					if (expander != null) {
						fileList = resources.getStringArray(filesResId);
						titleList = resources.getStringArray(titlesResId);
						descList = resources.getStringArray(descsResId);
						typeList = resources.getStringArray(typesResId);
						expander.description = originalPlaylist.description;
						expander.author = originalPlaylist.author;
						expander.category = originalPlaylist.category;
						expander.artwork = originalPlaylist.artwork;
						expandedPlaylist = expander.addTracks(fileList, titleList, descList, typeList).build();
					}
				}
			}
			// Checked before the success branch so that a build cancelled part way is never
			// published.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				// EXPANDED is stored before AudioService and receivers hear of it, so a status
				// read from them already sees it.
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService receives the expanded playlist, and the broadcast publishes it and
				// makes it current.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				broadcastPlaylistExpanded(expandedPlaylist);
				// The save runs in the same call, after the expanded broadcast has gone out.
				if (saveAfterBuild) {
					// savePlaylist moves the status on to SAVING, then to SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, fileName);
					return;
				}
			} else {
				// Reached when resources were unavailable or build returned null.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
			// Stored before the playlist and name are checked; savePlaylist sets it again once
			// they pass.
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever playlist is current when the request is handled, not when it was
			// sent.
			loadedPlaylist = Audioplayer_1616208197_2649a35f8a_PlaylistManager.currentPlaylist;

			fileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(loadedPlaylist, fileName);
			return;
		} else if (ACTION_CANCEL.equals(action))
			return;
	}

	/**
	 * Reads fileName through a new PlaylistFile and returns a playlist only for a fresh copy,
	 * storing FRESH, STALE, NOT_FOUND or ERROR_LOADING. AudioService hears of a fresh load before
	 * onHandleIntent broadcasts it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so that cancel and onDestroy can mark this read as cancelled.
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the read's own duration does not add to
				// the age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled or failed read leaves the status at LOADING and returns null.
				if ((!loader.isCancelled()) && (!loader.isFailed())) {
					long loadTime = loader.timestamp;
					// Example: saved at 1,000 ms and now 86,402,000 gives an age of 86,401,000,
					// above a day (86,400,000), so STALE. A negative age, from a future timestamp,
					// is also stale.
					long age = currentTime - loadTime;
					// A max age of zero or less accepts a saved copy of any age
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// Only a fresh copy is converted, so AudioService never receives a stale
						// one.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	 * The save replaces loader, so a cancel from onStartCommand marks this save's file, while
	 * onDestroy leaves it alone as long as the status is SAVING.
	 */
	private void savePlaylist(Playlist loadedPlaylist, String fileName) {
		// A null playlist or a missing or empty name goes straight to ERROR_SAVING without
		// touching storage.
		if (loadedPlaylist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(loadedPlaylist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					// Only this path reports success; any failed check or IOException falls
					// through to ERROR_SAVING and an error broadcast.
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);

					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		this.status = newStatus;
		// Every transition is persisted, so readStatus still shows the last state after the
		// service has stopped.
		persistStatus("STATUS", newStatus);
	}

	/**
	 * property is the preference key; setStatus always passes STATUS, the key readStatus reads.
	 */
	private void persistStatus(String property, PlaylistStatus newStatus) {
		SharedPreferences prefs = this.getSharedPreferences(LOCAL_PREFS_PREFIX + "PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(property, newStatus.name());
				// commit() writes synchronously, so a status read right after this sees the new
				// value.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN until some status has been stored.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		String statusName = null;
		SharedPreferences prefs = context.getSharedPreferences(LOCAL_PREFS_PREFIX + "PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			String property = "STATUS";
			if (prefs.contains(property)) {
				// The default is never used, since contains was checked first.
				statusName = prefs.getString(property, PlaylistStatus.UNKNOWN.name());
				// valueOf throws for a name with no matching constant, so renaming or removing a
				// PlaylistStatus constant breaks values already stored.
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		return result;
	}

	/**
	 * Reads the stored status rather than a live field, so it answers from any context, whether
	 * the service is running or not.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1616208197_2649a35f8a_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * True from the start of a load or expand request until that request stores another status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1616208197_2649a35f8a_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts because an expand request with saving on goes on to save in the same call.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audioplayer_1616208197_2649a35f8a_PlaylistManager.readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Explicit intent for this service class with the LOAD action and the given file name.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1616208197_2649a35f8a_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 makes loadPlaylist accept a saved copy of any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	private void broadcastPlaylistLoaded(Playlist loadedPlaylist, String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Set before the intent is handed on, so receivers calling getCurrentPlaylist see the new
		// playlist.
		Audioplayer_1616208197_2649a35f8a_PlaylistManager.currentPlaylist = loadedPlaylist;
		i.putExtra(EXTRA_FILENAME, filename);
		// loadedPlaylist must not be null; onHandleIntent calls this only after a successful load.
		i.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
		broadcastManager.sendBroadcast(i);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_EXPANDED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1616208197_2649a35f8a_PlaylistManager.currentPlaylist = expandedPlaylist;
		// Unlike the load broadcast, only the id is sent, with no file name.
		i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * The saved playlist is the current one, so only the file name is sent.
	 */
	private void broadcastSaved(String fileName) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * A null name or id is left out of the intent rather than sent as null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// Lets receivers tell which step ended the request, e.g. ERROR_SAVING or
		// CANCELLED_EXPANDING.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Always sends the file name, which this path has already checked is neither null nor empty.
	 */
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the prefix that every action and broadcast name starts with.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

}
