/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast whose action starts with ACTION_BASE. A load reads a
 * Playlist.PlaylistFile, checks its age and, when the file is accepted, publishes it as the shared
 * static currentPlaylist. An expand rebuilds currentPlaylist with tracks from four string-array
 * resources and can save the result afterwards, and a save writes currentPlaylist to a file. Each
 * step records a PlaylistStatus both in a field and in SharedPreferences, and cancellation comes
 * in on the main thread through onStartCommand.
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
 * IntentService handles intents one at a time on a worker thread. Status goes to both a field and
 * SharedPreferences so the static checks can read it from other components.
 */
public class Audioplayer_1616208143_43e71ed87d_PlaylistManager extends IntentService
{
	/**
	 * Name of the SharedPreferences file that holds the last status under the STATUS key.
	 * readStatus and writeStatus must both use it.
	 */
	private static final String PREFS_NAME = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.PlaylistManager";
	
	private static final String STATUS = "STATUS";
	/**
	 * Volatile because it is written on the worker thread and read in onDestroy on the main
	 * thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * The name passed to super becomes the name of the IntentService worker thread.
	 */
	public Audioplayer_1616208143_43e71ed87d_PlaylistManager()
	{
		super("Audioplayer_1616208143_43e71ed87d_PlaylistManager");
	}

	/**
	 * Every intent action and broadcast action below is built from this prefix.
	 */
	private static final String ACTION_BASE = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.PlaylistManager.";
	static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";	
	
	/**
	 * Results go back as broadcasts. PLAYLIST_LOADED and PLAYLIST_NOT_LOADED answer ACTION_LOAD,
	 * and PLAYLIST_EXPANDED answers ACTION_EXPAND. PLAYLIST_SAVED answers a successful save, and
	 * ERROR answers any failed or cancelled step, with EXTRA_STATUS set.
	 */
	private static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";	
	private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR = ACTION_BASE + "broadcast.ERROR";
	
	/**
	 * EXTRA_FILENAME is used in both directions: in load, expand and save requests and in most
	 * result broadcasts. EXTRA_STATUS appears only in broadcasts and holds PlaylistStatus.name().
	 */
	static final String EXTRA_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";	
	static final String EXTRA_FILES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";
	
	
	/**
	 * These are written on the worker thread and read from onStartCommand and onDestroy on the
	 * main thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Builder of the expand in progress. It is kept in a field so that onStartCommand and
	 * onDestroy can cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * File task of the latest load or save. It is replaced at each one and cancelled by setting
	 * its state field.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * LocalBroadcastManager delivers these broadcasts only to receivers registered inside this
	 * app's process.
	 */
	private LocalBroadcastManager broadcaster;
	
	// the single playlist shared across the app
	private static Playlist currentPlaylist;

	/**
	 * Lets other components replace the shared playlist, which ACTION_EXPAND and ACTION_SAVE then
	 * work on.
	 */
	static void setCurrentPlaylist(Playlist pl)
	{
		currentPlaylist = pl;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcast helpers rely on this field. onCreate runs before any intent is handled, so
		// it is set before first use.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * An IntentService is destroyed once its queue is empty or after stopSelf. A still pending or
	 * running file task or expand builder is marked cancelled here.
	 */
	@Override
	public void onDestroy()
	{
		// cancel a running file task, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		// The expand builder is cancelled whatever the status is, unlike the file task.
		if (expandTask != null)
		{
			if (expandTask.isPending() || expandTask.isRunning())
				expandTask.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued. Cancel is handled here because a
	 * queued ACTION_CANCEL would wait until the running load or expand finished.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Only cancel is acted on here; every other action is simply queued for the worker.
			if (ACTION_CANCEL.equals(action))
			{
				// The flag lets the worker see the cancel when its current load or expand checks
				// it.
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expandTask != null)
					expandTask.cancel();
				// stopSelf leads to onDestroy, which again marks any pending tasks cancelled.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and later reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) 
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				// LOADING is stored before any checks, so the static checks report a load in
				// progress at once.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default max age is one day; createLoadIntent passes 0
				// instead.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						DateUtils.DAY_IN_MILLIS);
				
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// loadPlaylist replaces playlistFile with a new task, and that task is what a
				// cancel from the main thread reaches.
				Playlist pl = loadPlaylist(filename, maxAge);
				// This catches a cancel from onStartCommand that arrived while loading. It is
				// reported as an error broadcast with status CANCELLED_LOADING.
				if (cancelled || 
						(playlistFile != null && playlistFile.isCancelled()) || 
						(expandTask != null && expandTask.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if (pl != null) 
				{
					if (pl != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced before the broadcast is sent, so a
						// receiver that calls getCurrentPlaylist already sees the new one.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								pl.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					return;
				}
				
				// nothing loaded: report the current status
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// This is the status loadPlaylist left, for example STALE or NOT_FOUND, or still
				// LOADING if the file task was cancelled or failed.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			} 
			else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// currentPlaylist is read once into a local, so a concurrent setCurrentPlaylist
				// cannot change it in the middle of the expand.
				Playlist currentPl = currentPlaylist;
				Playlist pl = null;
				// The id is kept separately so that error broadcasts after the build can still
				// name the playlist.
				String currentPlaylistId = (currentPl != null) 
					? currentPl.id : null;

				if (currentPl != null)
				{
					// A missing resource-id extra defaults to 0, which getStringArray rejects with
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(
							EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
								false);

					// A cancel that arrived before the expand began stops it before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPl.id);
						return;
					}
					else if (currentPl != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The builder starts with the current playlist's id and title. It is
							// stored in expandTask before addTracks runs, so a cancel from the
							// main thread can reach it.
							expandTask = new Playlist.PlaylistBuilder(
									currentPl.id, currentPl.title); 
							if (expandTask != null)
							{	
								final String[] allHrefs = 
									resources.getStringArray(filesResId);
								final String[] allTitles = 
									resources.getStringArray(titlesResId);
								final String[] allDescriptions = 
									resources.getStringArray(
											descriptionsResId);
								final String[] allTrackTypes = 
									resources.getStringArray(
											trackTypesResId);
									
								// Metadata that the constructor does not set is copied from the
								// current playlist, so the expanded playlist keeps it.
								expandTask.baseUrl = currentPl.baseUrl;
								expandTask.description = currentPl.description;
								expandTask.author = currentPl.author;
								expandTask.version = currentPl.version;
								pl = expandTask.addTracks(
										allHrefs, allTitles, allDescriptions, 
										allTrackTypes).build();
							}
						}
					}
					
					// expandTask may have been cancelled from the main thread while addTracks
					// ran.
					if (expandTask != null && expandTask.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
						return;
					}
					
					if (pl != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// This is called with the expanded playlist; currentPlaylist is replaced
						// only afterwards.
						AudioService.onPlaylistExpanded(pl);
						
						if (pl != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = pl;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									pl.id);							
							broadcaster.sendBroadcast(broadcastIntent);
						}
						
						if (saveAfterExpanding)
						{
							// The expanded broadcast is already sent, so the status moves on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(pl, filename);
						}
						return;
					}
					// Reached when getResources returned null or build produced no playlist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				
				// With no current playlist there is nothing to expand, so the error carries
				// neither a filename nor an id.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} 
			else if (ACTION_SAVE.equals(action)) 
			{
				// A save uses the shared playlist as it stands now. savePlaylist sets SAVING again
				// and handles a null playlist or filename itself.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} 
			else if (ACTION_CANCEL.equals(action))
			{
				// handled in onStartCommand()				
			}
		}
	}
	
	/**
	 * Returns null unless the file was read and its age accepted. A cancelled or failed file task
	 * returns null without changing the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		// Each load gets a fresh file task that replaces the earlier one in the field, so a cancel
		// reaches only the current task.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// The time is taken before loading, so the load time is not counted in the age.
				long now = System.currentTimeMillis();
				// A missing file throws FileNotFoundException, recorded below as NOT_FOUND. Any
				// other IOException becomes ERROR_LOADING.
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed())
				{				
					return playlist;
				}
				// a max age of zero or less accepts the file at any age
				long age = now - playlistFile.timestamp;
				// A negative age, meaning a timestamp later than now, counts as stale. With a max
				// age of 86400000, a file 90000000 ms old is STALE.
				if (maxAgeMillisecs <= 0 || 
						(age >= 0 && age <= maxAgeMillisecs))
				{
					// toPlaylist runs only for an accepted file. AudioService is told here, before
					// the cancel check in onHandleIntent, so it is notified even when the load
					// then reports CANCELLED_LOADING.
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					// A stale file is not converted, and onHandleIntent then broadcasts
					// PLAYLIST_NOT_LOADED with status STALE.
					setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * A null playlist or an empty filename reports ERROR_SAVING without creating a file task.
	 */
	private void savePlaylist(Playlist pl, String filename)
	{
		if (pl == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING stops onDestroy from cancelling playlistFile in the middle of a write.
		setStatus(PlaylistStatus.SAVING);
		// The save task is built from the playlist and replaces the field, so a cancel from
		// onStartCommand sets this task's state.
		playlistFile = new Playlist.PlaylistFile(pl);
		if (playlistFile == null)
		{
			return;
		}
		
		try
		{
			playlistFile.save(this, filename);
			// SAVED is stored only when save returns without throwing. An IOException falls
			// through to ERROR_SAVING below.
			setStatus(PlaylistStatus.SAVED);	
			broadcastSaved(filename);
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// set both the field and SharedPreferences, which the static 
		// status checks read
		status = newStatus;
		// commit() writes synchronously, so a readStatus right after sees the new value.
		writeStatus(STATUS, newStatus);
	}	
	
	/**
	 * The enum is stored by name and readStatus converts it back with valueOf, so renaming a
	 * PlaylistStatus constant makes older stored values unreadable.
	 */
	private void writeStatus(String key, PlaylistStatus state)
	{
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, state.name());
				// Commit the edits!
				editor.commit();			
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. A stored name that matches no PlaylistStatus constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	private static PlaylistStatus readStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = wrapper.getSharedPreferences(PREFS_NAME, 
				ContextWrapper.MODE_PRIVATE);
		
		if (settings != null)
		{
			if (settings.contains(STATUS))
				status = PlaylistStatus.valueOf(settings.getString(STATUS, 
						PlaylistStatus.UNKNOWN.name()));		
		}
		return status;
	}
	
	/**
	 * Each static check reads SharedPreferences, so it works from any component without a
	 * reference to the running service, but it sees only the last stored status.
	 */
	static boolean isExpanding(ContextWrapper wrapper)
	{
		return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * SAVED, EXPANDED and all the error and cancelled states give false here.
	 */
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.SAVING || 
				status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Builds an explicit intent for this service class that carries ACTION_LOAD and the filename.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, 
				null, context,
				Audioplayer_1616208143_43e71ed87d_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the age check, so the file loads however old it is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	private void broadcastSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so a receiver
	 * must allow either one to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);			
		// This reads the status field, so callers set the status before broadcasting.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());				
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);		
	}
	
	/**
	 * This is the same string as ACTION_BASE. The broadcast action names are private, so receivers
	 * match on this prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208143_43e71ed87d.PlaylistManager.";
	}	
}
