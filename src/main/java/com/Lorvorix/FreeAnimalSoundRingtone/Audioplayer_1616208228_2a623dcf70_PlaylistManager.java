/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through in-process local broadcasts. A load reads a file through
 * Playlist.PlaylistFile, checks its age and publishes the result as the static current playlist.
 * An expand rebuilds that current playlist with tracks from four string-array resources through
 * Playlist.PlaylistBuilder, and can then save it. A save writes the current playlist to a named
 * file. Each status change is also stored in shared preferences so the static helpers can report
 * progress without a service instance, and a cancel request is caught in onStartCommand and raises
 * volatile flags that the worker checks.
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
 * IntentService handles one queued intent at a time, so only one load, expand or save runs at
 * once; the main thread and the worker share the volatile fields below.
 */
public class Audioplayer_1616208228_2a623dcf70_PlaylistManager
	extends IntentService
{
	/*** ACTIONS ******************************************************************/
	
	private static final String ACTION_LOAD				= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND			= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE				= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL			= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.CANCEL";
	private static final String EXTRA_FILENAME			= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID		= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID		= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID	= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS	= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Returns the prefix shared by the four action strings and the five broadcast actions, so a
	 * caller can match intents from this service by prefix; the extra keys use a different prefix
	 * and do not match.
	 */
	public static String getActionPrefix()						{ return "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager."; }
	
	/*** BROADCAST_ACTIONS ********************************************************/
	
	private static final String BROADCAST_PLAYLIST_LOADED	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR				= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED	= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	/*** EXTRAS *******************************************************************/
	
	private static final String EXTRA_PLAYLIST_ID			= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS				= "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";
	
	/*** PREFERENCES **************************************************************/
	
	private static final String PREFERENCE_NAME				= "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager";
	private static final String PREFERENCE_STATUS			= "STATUS";
	
	/*** STATIC METHODS ***********************************************************/
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The max age is set to 0, and loadPlaylist treats any value of 0 or less as no age limit,
		// so a file loaded through this intent is never reported STALE.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1616208228_2a623dcf70_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Static so it outlives a service instance; successful loads and expands set it, and expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	static void setCurrentPlaylist(Playlist list)	{ currentPlaylist = list; }
	static Playlist getCurrentPlaylist()			{ return currentPlaylist; }
	
	/*** MEMBER FIELDS ************************************************************/
	
	private volatile PlaylistStatus		status;
	/**
	 * Holds the loader for both loading and saving; a cancel or onDestroy reaches it by setting
	 * its state field to CANCELLED.
	 */
	private volatile Playlist.PlaylistFile		loader;
	private volatile Playlist.PlaylistBuilder	expander;
	private LocalBroadcastManager	broadcastManager;
	/**
	 * Set only by a cancel request in onStartCommand and read by the worker in onHandleIntent.
	 */
	private volatile boolean	cancelled;
	
	/*** SERVICE LIFECYCLE METHODS ************************************************/
	
	public Audioplayer_1616208228_2a623dcf70_PlaylistManager()
	{
		super("Audioplayer_1616208228_2a623dcf70_PlaylistManager");
		// Only the in-memory status starts as UNKNOWN; the stored preference is untouched until
		// the first setStatus.
		status = PlaylistStatus.UNKNOWN;
		loader = null;
		expander = null;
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
		// A pending or running loader is cancelled on teardown except while status is SAVING, so a
		// save in progress is not marked cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread as each intent arrives, before it is queued, so a
		// cancel takes effect while an earlier intent is still running on the worker; the cancel
		// intent is still queued and is ignored later in onHandleIntent.
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistFile.State.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Stored first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent, the limit is one day.
				long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				// A null or empty filename skips the loader and ends as ERROR_LOADING with an
				// error broadcast.
				if (filename != null && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// A cancel that arrived during the load wins over a list that did load.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction(BROADCAST_PLAYLIST_LOADED);
							response.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before sending so a receiver that calls getCurrentPlaylist
							// sees the new list.
							currentPlaylist = playlist;
							response.putExtra(EXTRA_FILENAME, filename);
							response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(response);
						}
					}
					else
					{
						// Here loadPlaylist left status as NOT_FOUND, STALE, ERROR_LOADING, or
						// LOADING when the loader failed without throwing; the status name goes
						// out with the broadcast so receivers can tell these apart.
						Intent response = new Intent();
						response.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra(EXTRA_STATUS, status.name());
						response.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(response);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				String savePlaylistFilename = null;
				Playlist playlist = null;
				// Read once so the list that is expanded and the id used in error broadcasts stay
				// the same for the whole request.
				Playlist originalPlaylist = currentPlaylist;
				String id = (originalPlaylist != null ? originalPlaylist.id : null);
				
				if (originalPlaylist != null)
				{
					// Each resource id is 0 when its extra is absent.
					int filesResId			= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId			= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId	= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					savePlaylistFilename	= intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename turns saving off; a null filename keeps the flag, and
					// savePlaylist then ends in ERROR_SAVING with an error broadcast.
					if ("".equals(savePlaylistFilename))
						saveAfterExpanding = false;
					
					// A cancel received before this point stops the expansion before any resources
					// are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						Resources resources = null;
						if (originalPlaylist != null)
							resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (expander != null)
							{
								// The four arrays are passed to addTracks in the order files,
								// titles, descriptions, types.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								// Copies the original's metadata so the expanded playlist keeps
								// its base URL, file, folder and version alongside the id and
								// name.
								expander.baseUrl = originalPlaylist.baseUrl;
								expander.fileName = originalPlaylist.fileName;
								expander.folder = originalPlaylist.folder;
								expander.version = originalPlaylist.version;
								playlist = expander.addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Checks the builder's own flag after build, because a cancel or onDestroy
					// during addTracks reaches the builder through expander.cancel(); the shared
					// cancelled flag is not checked again here.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else
					{
						if (playlist != null)
						{
							// When a save follows, status moves on to SAVING and then SAVED or
							// ERROR_SAVING, so the last stored status reflects the save.
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is passed the expanded playlist, not the original one.
							AudioService.onPlaylistExpanded(playlist);
							
							if (playlist != null)
							{
								Intent response = new Intent();
								response.setAction(BROADCAST_PLAYLIST_EXPANDED);
								response.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(response);
							}
							
							// The save runs in the same worker call, with the filename taken from
							// the expand intent.
							if (saveAfterExpanding)
								savePlaylist(playlist, savePlaylistFilename);
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					}
				}
				else
				{
					// With no current playlist, the error broadcast carries neither a filename nor
					// an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Uses whatever currentPlaylist holds when this intent is handled, so a SAVE
				// queued after a LOAD or EXPAND writes the list that request produced.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*** HELPER METHODS ***********************************************************/

	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
	{
		Playlist result = null;
		// A new loader replaces the previous one in the shared field, so a cancel reaches the most
		// recent one.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so load time does not add to the age: a file
				// stamped 1000 ms before this call is 1000 ms old even if the load takes 5 s.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed loader returns null with status still LOADING; the caller
				// turns a cancel into CANCELLED_LOADING, while a failure goes out as LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					long timeDiff = (now - loader.timestamp);
					// A timestamp later than now gives a negative difference and counts as
					// STALE. For example, a file modified 2 h ago gives 7200000, which is within
					// the 86400000 default, so it is FRESH.
					if (maxAgeMilliSecs <= 0 || (timeDiff >= 0 && timeDiff <= maxAgeMilliSecs))
					{
						result = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before the caller sends PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(result);
					}
					else
						setStatus(PlaylistStatus.STALE);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException and must be caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean saved = false;
		
		// A null playlist or a null or empty filename skips the write and falls through to the
		// error path.
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The saving loader goes into the shared field; onDestroy's SAVING check then keeps it
			// from being cancelled.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try
			{
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
			catch (IOException e)
			{
				// A write error leaves saved false, so the block below records ERROR_SAVING.
				e.printStackTrace();
			}
		}
		// One failure path covers both invalid input and write errors; broadcastError omits the
		// filename when it is null.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status)
	{
		// Broadcasts read the in-memory value, while the stored copy serves the static queries.
		this.status = status;
		saveStatus(PREFERENCE_STATUS, status);
	}

	private void saveStatus(String name, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, status.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on to the next step.
				editor.commit();
			}
		}
	}

	private static PlaylistStatus readStatus(ContextWrapper context)
	{
		// With no stored value the result is UNKNOWN.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFERENCE_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the stored status, so any ContextWrapper such as an activity can call this; the
		// value is the last status written and stays stored after the service stops.
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*** BROADCASTING *************************************************************/

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name comes from the in-memory field, so each caller sets the status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
}
