/*
 * A background IntentService loads, expands and saves a playlist on its single worker thread and
 * reports outcomes through local broadcasts. Callers start it with an action intent, and
 * onHandleIntent handles LOAD, EXPAND and SAVE one at a time in arrival order. CANCEL is caught
 * earlier, in onStartCommand on the main thread, so it can flag work that is already running.
 * Status is kept in a volatile field and also committed to a private SharedPreferences file, so
 * the static helpers can read it from any context. The loaded or expanded playlist sits in a
 * static field, and EXPAND works from whatever LOAD or setCurrentPlaylist left there.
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

public class Audioplayer_1616208152_a1c375a4eb_PlaylistManager extends IntentService
{
	/**
	 * Actions and broadcasts share this prefix, and getActionPrefix exposes it.
	 */
	private static final String					ACTION_PREFIX		= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208152_a1c375a4eb.PlaylistManager.";
	public static final String					ACTION_LOAD			= ACTION_PREFIX + "action.LOAD";
	public static final String					ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String					ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	public static final String					ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	public static final String					BROADCAST_PREFIX	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208152_a1c375a4eb.PlaylistManager.broadcast.";
	public static final String					BROADCAST_PLAYLIST_LOADED	= BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String					BROADCAST_PLAYLIST_NOT_LOADED	= BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String					BROADCAST_PLAYLIST_EXPANDED	= BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String					BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String					BROADCAST_ERROR		= BROADCAST_PREFIX + "ERROR";
	/**
	 * Extra keys use a different prefix from actions, so receivers should use these constants
	 * rather than building keys themselves.
	 */
	public static final String					EXTRA_PREFIX		= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.";
	public static final String					EXTRA_FILENAME		= EXTRA_PREFIX + "FILENAME";
	public static final String					EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String					EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String					EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String					EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String					EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String					EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String					EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String					EXTRA_STATUS		= EXTRA_PREFIX + "STATUS";
	/** Default max age of playlist file in milliseconds */
	private static final long					DEFAULT_MAX_AGE_IN_MILLISECS	= 24 * 60 * 60 * 1000; // 24 hours
	/**
	 * SharedPreferences file name under which the last status survives across service instances;
	 * readStatus reads it.
	 */
	private static final String					STORE_STATUS_FILE	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208152_a1c375a4eb.PlaylistManager";
	private static final String					STATUS_KEY			= "STATUS";
	
	/** Status of loading, expanding or saving the playlist */
	private volatile PlaylistStatus					status				= PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a service instance that stops between intents, and package code
	 * shares it through the setter and getter.
	 */
	private static Playlist						currentPlaylist		= null;
	/**
	 * Reused for both loading and saving; onDestroy and CANCEL inspect whichever file object was
	 * assigned last.
	 */
	private volatile Playlist.PlaylistFile		loader				= null;
	private volatile Playlist.PlaylistBuilder	expander			= null;
	/**
	 * Set on the main thread and read on the worker thread. Nothing resets it, so once cancelled,
	 * later LOAD and EXPAND intents in the same instance also report cancellation.
	 */
	private volatile boolean 					cancelled			= false;
	
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1616208152_a1c375a4eb_PlaylistManager()
	{
		// Name given to the worker thread.
		super("Audioplayer_1616208152_a1c375a4eb_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1616208152_a1c375a4eb_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A save in progress is not marked cancelled, but a pending or running expansion is
		// cancelled regardless.
		if(status != PlaylistStatus.SAVING)
		{
			if(loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			// onStartCommand runs before the intent is queued. This lets CANCEL reach work already
			// running, which onHandleIntent would only see after the queue drained.
			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if(loader != null)
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
				
				if(expander != null)
					expander.cancel();
					
				stopSelf();
			}
		}
		
		// Super queues the intent, including CANCEL (which is a no-op there), for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the age limit defaults to 24 hours; createLoadIntent
				// passes 0, which disables the age check.
				final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_IN_MILLISECS);
				
				// An empty or null name fails at once. broadcastError still includes an empty
				// name, because it skips only null.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);
					
					// The check runs after loading, so a load that finished while CANCEL arrived
					// is discarded. The expander test catches an earlier cancelled expansion in
					// this instance.
					if(cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_LOADED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced only on a successful, non-cancelled
							// load.
							currentPlaylist = playlist;
							bintent.putExtra(EXTRA_FILENAME, filename);
							bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(bintent);
						}
					}
					else
					{
						// The status carried here is whatever loadPlaylist left: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader reported failure.
						Intent bintent = new Intent();
						bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						bintent.addCategory(Intent.CATEGORY_DEFAULT);
						bintent.putExtra(EXTRA_STATUS, status.name());
						bintent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bintent);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Works from a snapshot of the shared playlist taken when expansion starts.
				final Playlist playlist = currentPlaylist;
				String basePlaylistId = null;
				
				if(playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					basePlaylistId = playlist.id;
					// A missing extra yields id 0, which names no resource, so the getStringArray
					// calls below would throw.
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only with a non-empty name; a null name passes here but
					// savePlaylist rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename) ? false 
							: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					Playlist expandedPlaylist = null;
					
					if(cancelled)
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						final Resources res = getResources();
						
						if(res != null)
						{
							// The builder keeps the base id and title, copies the other metadata,
							// and then adds tracks from four parallel resource arrays.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							
							if(expander != null)
							{
								String[] filenames = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.artwork = playlist.artwork;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked after build, so a finished result is dropped and the
					// base playlist id is reported instead.
					if(expander != null && expander.isCancelled())
					{
						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else if (expandedPlaylist == null)
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, basePlaylistId);
					}
					else
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast goes out and before
						// currentPlaylist changes.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null)
						{
							final Intent bintent = new Intent();
							bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(bintent);
						}
						
						// Runs on this same thread, so the status moves from EXPANDED to SAVING
						// and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the shared field holds at this moment; null ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file loaded, was not cancelled or failed, and is young
	 * enough; otherwise it returns null and the status says why.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();
		
		if(loader != null)
		{
			try
			{
				// The time is taken before reading, so slow I/O doesn't add to the age. With
				// maxAge 86,400,000 and a timestamp 1,000 ms before now, age is 1,000 and the file
				// is fresh. A future timestamp gives a negative age, which counts as stale unless
				// maxAge is 0 or less.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				if(loader.isCancelled() || loader.isFailed())
					playlist = null;
				else
				{
					final long age = now - loader.timestamp;
					
					if(maxAgeInMillisecs <= 0 || (age >= 0 && age <= maxAgeInMillisecs))
					{
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch(FileNotFoundException e)
			{
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				playlist = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			// Replaces loader with a file wrapping this playlist. Because status is SAVING,
			// onDestroy leaves it alone.
			loader = new Playlist.PlaylistFile(playlist);
			
			if(loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Every transition is committed synchronously, so the persisted value matches the field before
	 * the following broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		storeStatus(STATUS_KEY, status);
	}
	
	private void storeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences shared = getSharedPreferences(STORE_STATUS_FILE, Context.MODE_PRIVATE);
		
		if(shared != null)
		{
			SharedPreferences.Editor sharedEdit = shared.edit();
			
			if(sharedEdit != null)
			{
				sharedEdit.putString(key, status.name());
				// commit blocks until written, unlike apply, so a static reader that checks right
				// after sees the new value.
				sharedEdit.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if no status has been stored. A stored value must be the exact name of a
	 * PlaylistStatus constant for valueOf to accept it.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences shared = context.getSharedPreferences(STORE_STATUS_FILE, Context.MODE_PRIVATE);
		
		if(shared != null && shared.contains(STATUS_KEY))
		{
			String strStatus = shared.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(strStatus);
		}
			
		return status;
	}
	
	/**
	 * These helpers read the persisted status, not the field, so they work without a service
	 * instance. If the service died mid-task, they keep returning the last stored value.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	static Intent createLoadIntent(Context packageContext, String filename)
	{
		// An explicit intent aimed at this service class, with no data URI.
		Intent result = new Intent(ACTION_LOAD, null, packageContext, Audioplayer_1616208152_a1c375a4eb_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent bintent = new Intent();
		
		bintent.setAction(BROADCAST_PLAYLIST_SAVED);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bintent);
	}
	
	private void broadcastError(String filename, String basePlaylistId)
	{
		final Intent bintent = new Intent();
		
		bintent.setAction(BROADCAST_ERROR);
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reports the current field, which is why each caller sets the status before calling this.
		bintent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
			bintent.putExtra(EXTRA_FILENAME, filename);
		
		if(basePlaylistId != null)
			bintent.putExtra(EXTRA_PLAYLIST_ID, basePlaylistId);
		
		broadcastManager.sendBroadcast(bintent);
	}
	
	/**
	 * Lets other classes build or match action strings with the same prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
}
