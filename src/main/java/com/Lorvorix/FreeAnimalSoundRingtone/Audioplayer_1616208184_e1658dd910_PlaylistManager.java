package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1616208184_e1658dd910_PlaylistManager extends IntentService
{

	/**
	 * Handle an intent. This method runs on separate thread thus it should be
	 * OK to run blocking I/O in here.
	 */
	@Override
	protected void onHandleIntent( Intent intent )
	{
		// A null intent carries no action, so there is nothing to handle.
		if( intent == null )
			return;

		final String action = intent.getAction();
		if( ACTION_LOAD.equals( action ) )
		{
			// LOADING is persisted before the file name is checked, so isLoadingOrExpanding
			// reports true from here on, even for a request that fails at once.
			setStatus( PlaylistStatus.LOADING );
			final String fileName = intent.getStringExtra( EXTRA_FILENAME );
			// A caller that omits the extra gets the one-day limit (1000 * 60 * 60 * 24 =
			// 86,400,000 ms). createLoadIntent always passes 0, which turns the age check off.
			long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DEFAULT_CACHE_LIFETIME_MILLIS );
			// A missing or empty file name fails before any file access. The error broadcast then
			// carries no file name.
			if( fileName == null || "".equals( fileName ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( fileName, null );
				return;
			}
			Playlist listToLoad = loadPlaylist( fileName, maxAgeMillis );
			// A cancel request can arrive on the main thread while loadPlaylist runs. It is
			// checked afterwards and wins over a list that did parse.
			if( cancelled || ( store != null && store.isCancelled() ) || ( expander != null && expander.isCancelled() ) )
			{
				setStatus( PlaylistStatus.CANCELLED_LOADING );
				broadcastError( fileName, null );
			}
			else if( listToLoad != null )
				broadcastLoaded( fileName, listToLoad );
			else
			// errors
			{
				// A null list without cancellation means not found, stale or an I/O error. The
				// status that loadPlaylist persisted tells receivers which one.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( PLAYLIST_NOT_LOADED );
				broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
				broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
				broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
				broadcastManager.sendBroadcast( broadcastIntent );
			}
		}
		else if( ACTION_EXPAND.equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			Playlist newList = null;
			String newListId = "";
			Playlist oldList = currentPlaylist;
			if( oldList != null )
			{
				newListId = oldList.id;
				final int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				final int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				final int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				final int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				final String fileName = intent.getStringExtra( EXTRA_FILENAME );
				// A null file name passes this test. If the flag is set, savePlaylist then rejects
				// it and broadcasts ERROR_SAVING after the expansion has already been broadcast.
				final boolean save = !"".equals( fileName ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
				if( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldList.id );
					return;
				}
				else if( oldList != null )
				{
					Resources res = getResources();
					if( res != null )
					{
						// The builder is kept in a field so onStartCommand and onDestroy can
						// cancel it while addTracks runs.
						expander = new Playlist.PlaylistBuilder( oldList.id, oldList.title );
						if( expander != null )
						{
							String[] files = res.getStringArray( filesResId );
							String[] titles = res.getStringArray( titlesResId );
							String[] descriptions = res.getStringArray( descriptionsResId );
							String[] trackTypes = res.getStringArray( trackTypesResId );
							// The new list keeps the old list's id, title, base URL and player flags.
							// Only its tracks come from the four resource arrays.
							expander.baseUrl = oldList.baseUrl;
							expander.shoutcastFlag = oldList.shoutcastFlag;
							expander.showPlayingQueue = oldList.showPlayingQueue;
							expander.version = oldList.version;
							newList = expander.addTracks( files, titles, descriptions, trackTypes ).build();
						}
					}
				}
				// Cancellation through the builder wins over a built list, so a cancelled
				// expansion is never broadcast or saved.
				if( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, newListId );
				}
				else if( newList != null )
				{
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService gets the new list before broadcastExpanded makes it the
					// current playlist.
					AudioService.onPlaylistExpanded( newList );
					broadcastExpanded( newList );
					// The save runs only after the expanded broadcast, so receivers see the
					// expansion before the save result.
					if( save )
						savePlaylist( newList, fileName );
				}
				else
				// errors
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, newListId );
				}
			}
			else
			// errors
			{
				// With no current playlist there is nothing to expand. The error broadcast carries
				// neither a file name nor a playlist id.
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
		}
		else if( ACTION_SAVE.equals( action ) )
		{
			setStatus( PlaylistStatus.SAVING );
			final String fileName = intent.getStringExtra( EXTRA_FILENAME );
			// This saves whatever list is current when the intent is handled. A null list or an
			// empty name ends in ERROR_SAVING.
			savePlaylist( currentPlaylist, fileName );
		}
		else if( ACTION_CANCEL.equals( action ) )
		{
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Try to load a playlist from specified file, it is possible to
	 * enforce cache lifetime by providing a positive value of maximum allowed
	 * age for the cached file via {@code maxAgeMillis} parameter.
	 *
	 * @param fileName
	 *            file containing playlist data
	 * @param maxAgeMillis
	 *            maximum allowed age for cached version of the playlist
	 * @return parsed playlist or {@code null} if not found or too old
	 */
	private Playlist loadPlaylist( String fileName, long maxAgeMillis )
	{
		Playlist list = null;
		// The file object is kept in a field so a cancel request can mark it while load() runs.
		store = new Playlist.PlaylistFile();
		if( store != null )
			try
			{
				long now = System.currentTimeMillis();
				store.load( this, fileName );
				// A cancelled or failed load sets no status here and returns null.
				if( !store.isCancelled() && !store.isFailed() )
				{
					// Age is measured from the time before loading began. A timestamp in the
					// future gives a negative age, which counts as stale. With maxAgeMillis =
					// 86,400,000, a file written 25 hours earlier has an age of 90,000,000, so it
					// is STALE and null is returned. A zero or negative limit accepts any age.
					long age = now - store.timestamp;
					if( maxAgeMillis > 0 && ( age < 0 || age > maxAgeMillis ) )
						setStatus( PlaylistStatus.STALE );
					else
					{
						list = store.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService sees the list before broadcastLoaded makes it the current
						// playlist.
						AudioService.onPlaylistLoaded( list );
					}
				}
			}
			catch( FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// for NOT_FOUND to be told apart from ERROR_LOADING.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		return list;
	}

	/**
	 * Store playlist in specified file.
	 *
	 * @param list
	 *            pointer to parsed playlist
	 * @param fileName
	 *            file where playlist will be stored
	 */
	private void savePlaylist( Playlist list, String fileName )
	{
		// A null list or a null or empty name falls through to ERROR_SAVING and an error
		// broadcast.
		if( list != null && fileName != null && !"".equals( fileName ) )
		{
			setStatus( PlaylistStatus.SAVING );
			store = new Playlist.PlaylistFile( list );
			if( store == null )
				return;
			try
			{
				store.save( this, fileName );
				setStatus( PlaylistStatus.SAVED );
				broadcastSaved( fileName );
				// This return skips the error path. An IOException falls through to ERROR_SAVING.
				return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( fileName, null );
	}

	/**
	 * These fields are written on the worker thread and read from onStartCommand and onDestroy on
	 * the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile store;
	private volatile boolean cancelled;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the list outlives this service instance and other classes can read it through the
	 * accessors.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist( Playlist newList )
	{
		currentPlaylist = newList;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Remember status of current operation to be queried from other places.
	 *
	 * @param newStatus
	 *            status to remember
	 */
	private void setStatus( PlaylistStatus newStatus )
	{
		// The status is kept in memory for error broadcasts and persisted so the static queries
		// can read it without a service instance.
		status = newStatus;
		persistStatus( STATUS, newStatus );
	}

	/**
	 * Put indicated status of current playlist operation into preferences with
	 * specified key.
	 *
	 * @param key
	 *            key under which indicated status will be written
	 * @param value
	 *            value that will be written
	 */
	private void persistStatus( String key, PlaylistStatus value )
	{
		final SharedPreferences prefs = getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		if( prefs != null )
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if( editor != null )
			{
				editor.putString( key, value.name() );
				// commit() writes synchronously, so the new status is readable once setStatus
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Get status of current playlist operation from preferences.
	 *
	 * @param context
	 *            real context from the client's activity
	 * @return status of latest playlist operation or {@code PlaylistStatus.UNKNOWN}
	 */
	private static PlaylistStatus readStatus( final ContextWrapper context )
	{
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences( PREFS, Context.MODE_PRIVATE );
		if( prefs != null && prefs.contains( STATUS ) )
		{
			final String stringValue = prefs.getString( STATUS, PlaylistStatus.UNKNOWN.name() );
			// A stored name must match a PlaylistStatus constant, because valueOf throws
			// otherwise.
			value = PlaylistStatus.valueOf( stringValue );
		}
		return value;
	}

	/**
	 * These read the persisted status, so they report the last operation even after the service
	 * has stopped.
	 */
	static boolean isExpanding( ContextWrapper context )
	{
		return readStatus( context ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus value = readStatus( context );
		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		final PlaylistStatus value = readStatus( context );
		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent( Context context, String fileName )
	{
		final Intent intent = new Intent( ACTION_LOAD, null, context, Audioplayer_1616208184_e1658dd910_PlaylistManager.class );
		intent.putExtra( Audioplayer_1616208184_e1658dd910_PlaylistManager.EXTRA_FILENAME, fileName );
		intent.putExtra( Audioplayer_1616208184_e1658dd910_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}

	/**
	 * Prefix used as a namespace for action strings.
	 */
	final public static String PREFIX = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.";

	public static String getPrefix()
	{
		return PREFIX;
	}

	/**
	 * Possible actions initiated by Intents sent to service.
	 */

	// load playlist from given file
	final public static String ACTION_LOAD = PREFIX + "action.LOAD";
	// expand playlist loaded previously and optionally save it
	final public static String ACTION_EXPAND = PREFIX + "action.EXPAND";
	// write current playlist to given file
	final public static String ACTION_SAVE = PREFIX + "action.SAVE";
	// cancel possible ongoing operation
	final public static String ACTION_CANCEL = PREFIX + "action.CANCEL";
	final public static String PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	final public static String PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	final public static String PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	final public static String PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	final public static String ERROR = PREFIX + "broadcast.ERROR";
	/**
	 * Extras used for receiving/sending parameters from Intents/Broadcasts
	 */

	// (in/out) filename where playlist to load/save is stored
	final public static String EXTRA_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";

	// (in/out) indicates status of the current playlist operation, to be
	// broadcasted in case of errors
	final public static String EXTRA_STATUS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";

	// (out) id of the playlist
	final public static String EXTRA_PLAYLIST_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";

	// (in) maximum allowed age of cached playlist
	final public static String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// (in) integer resource id pointing to list of file names to be played for
	// this playlist configuration
	final public static String EXTRA_FILES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";

	// (in) integer resource id pointing to list of titles for files played in
	// this playlist configuration
	final public static String EXTRA_TITLES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";

	// (in) integer resource id pointing to list of descriptions for files played
	// in this playlist configuration
	final public static String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	// (in) integer resource id pointing to list of track types for files played
	// in this playlist configuration
	final public static String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// (in) boolean value to indicate whether newly expanded playlist should be
	// saved
	final public static String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Other constants
	 */
	final public static long DEFAULT_CACHE_LIFETIME_MILLIS = 1000L * 60L * 60L * 24L;
	/**
	 * PREFS is PREFIX without its trailing dot and names the preferences file.
	 */
	final public static String PREFS = PREFIX.substring( 0, PREFIX.length() - 1 );
	public final static String STATUS = "STATUS";

	/**
	 * Broadcast a message about playlist being loaded.
	 *
	 * @param fileName
	 *            source file name
	 * @param list
	 *            pointer to the playlist that was loaded
	 */
	private void broadcastLoaded( String fileName, Playlist list )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_LOADED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The list is set before the broadcast so a receiver calling getCurrentPlaylist gets this
		// list.
		currentPlaylist = list; // save current list during broadcast
		broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, list.id );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Broadcast a message about playlist being expanded.
	 *
	 * @param list
	 *            pointer to the playlist that was expanded
	 */
	private void broadcastExpanded( Playlist list )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_EXPANDED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		currentPlaylist = list; // save current list during broadcast
		broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, list.id );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Broadcast a message about playlist being saved.
	 *
	 * @param fileName
	 *            source file name
	 */
	private void broadcastSaved( String fileName )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( PLAYLIST_SAVED );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Broadcast a message about error during playlist operation. Status contains
	 * information about operation and failure point.
	 *
	 * @param fileName
	 *            source file name
	 * @param failedListId
	 *            playlist id if it is known
	 */
	private void broadcastError( String fileName, String failedListId )
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( ERROR );
		broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
		// The status lets receivers tell which operation failed and at which stage.
		broadcastIntent.putExtra( EXTRA_STATUS, status.name() );
		if( fileName != null )
			broadcastIntent.putExtra( EXTRA_FILENAME, fileName );
		if( failedListId != null )
			broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, failedListId );
		broadcastManager.sendBroadcast( broadcastIntent );
	}

	/**
	 * Default service constructor, the name is used for the worker thread.
	 */
	public Audioplayer_1616208184_e1658dd910_PlaylistManager()
	{
		super( "Audioplayer_1616208184_e1658dd910_PlaylistManager" );
	}

	/**
	 * Initialize broadcast manager.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance( this );
	}

	/**
	 * Cancel operations that are still in progress.
	 */
	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Only loading and expanding are cancelled on
		// destroy.
		if( status != PlaylistStatus.SAVING && store != null && ( store.isPending() || store.isRunning() ) )
			store.state = Playlist.PlaylistFile.State.CANCELLED;
		if( expander != null && ( expander.isPending() || expander.isRunning() ) )
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Respond to possible cancellation of operation. Cancellation messages are
	 * processed as soon as they arrive, before other intents in the queue.
	 *
	 * @param intent
	 *            intent bringing cancellation message
	 * @param flags
	 *            no detailed info provided, possibly START_FLAG_RETRY or
	 *            START_FLAG_REDELIVERY
	 * @param startId
	 *            ordinal number of the request starting from the service start
	 * @return as described in IntentService documentation, determines behaviour
	 *         in case service was executing but then killed by Android
	 *         framework
	 */
	@Override
	public int onStartCommand( Intent intent,
			int flags,
			int startId )
	{
		if( intent != null )
		{
			String action = intent.getAction();
			if( action != null && ACTION_CANCEL.equals( action ) )
			{
				// This runs on the main thread while onHandleIntent may still be busy. The worker
				// sees the flag and the cancel signals at its next check.
				cancelled = true;
				// signal running tasks to stop immediately
				if( store != null )
					store.state = Playlist.PlaylistFile.State.CANCELLED;
				if( expander != null )
					expander.cancel();
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent, where the cancel action is ignored.
		return super.onStartCommand( intent, flags, startId );
	}

}
