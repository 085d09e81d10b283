/*
 * Runs playlist jobs on an IntentService worker thread, one intent at a time. LOAD reads a
 * playlist file and checks its age, EXPAND adds tracks from string-array resources to the current
 * playlist, and SAVE writes the current playlist to a file. CANCEL is handled earlier, in
 * onStartCommand on the main thread, so it can reach a job that is already running. Results go out
 * as local broadcasts. The static currentPlaylist is shared state: LOAD and EXPAND replace it, and
 * EXPAND and SAVE read it, so EXPAND needs a prior LOAD or setCurrentPlaylist. Each status change
 * is also written to SharedPreferences so the static is* checks can read it from any context.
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

public class Audioplayer_1616208210_fbf4194e54_PlaylistManager extends IntentService
{
   /**
    * Holds the file helper of the latest load or save in a field so CANCEL and onDestroy, running
    * on the main thread, can mark it cancelled while the worker uses it.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   /**
    * Static, so the playlist outlives a single service instance and is shared with callers of the
    * static accessors.
    */
   private static Playlist currentPlaylist;
   /**
    * Set only by a CANCEL intent and never cleared here, so every later LOAD or EXPAND on the same
    * instance reports cancellation.
    */
   private volatile boolean cancelRequested;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager localBroadcastManager;
   
   public Audioplayer_1616208210_fbf4194e54_PlaylistManager()
   { super("Audioplayer_1616208210_fbf4194e54_PlaylistManager");}
   
   /**
    * Lets other code supply the playlist that a later EXPAND or SAVE will work on without a LOAD.
    */
   static void setCurrentPlaylist(Playlist playlist)
   { currentPlaylist = playlist; }
   
   static Playlist getCurrentPlaylist()
   { return currentPlaylist; }
   
   public void onCreate()
   {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   public void onDestroy()
   {
      // A save in progress is left to finish; only loads, or file jobs outside the SAVING status,
      // are marked cancelled.
      if ((status != PlaylistStatus.SAVING)
       && (playlistFile != null)
       && ((playlistFile.isPending()) || (playlistFile.isRunning())))
         playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      if ((playlistBuilder != null)
       && ((playlistBuilder.isPending()) || (playlistBuilder.isRunning())))
         playlistBuilder.cancel();
      super.onDestroy();
   }
   
   /**
    * Runs on the main thread before the intent joins the worker queue, so cancellation takes
    * effect at once instead of after the current job.
    */
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.CANCEL".equals(action))
         {
            cancelRequested = true;
            if (playlistFile != null)
               playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            if (playlistBuilder != null)
               playlistBuilder.cancel();
            stopSelf();
         }
      }
      // Every intent is still queued, CANCEL included, and onHandleIntent ignores CANCEL.
      return super.onStartCommand(intent, flags, startId);
   }
   
   protected void onHandleIntent(Intent intent)
   {
      if (intent != null)
      {
         String action = intent.getAction();
         if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.LOAD".equals(action))
         {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME");
            // Defaults to 24 h, which is 86,400,000 ms; createLoadIntent passes 0, which turns the
            // age check off.
            long maxAgeMillisecs = intent.getLongExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60L * 60L * 1000L);
            if ((filename == null) || ("".equals(filename)))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               // A null filename adds no FILENAME extra to the error broadcast.
               sendErrorBroadcast(filename, null);
            }
            else
            {
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // The result is published only if none of the three cancel sources fired: the flag,
               // the file helper or the builder.
               if ((!cancelRequested) && ((playlistFile == null) || (!playlistFile.isCancelled())) && ((playlistBuilder == null) || (!playlistBuilder.isCancelled())))
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent bc_intent = new Intent();
                        bc_intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", filename);
                        bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(bc_intent);
                     }
                  }
                  else
                  {
                     Intent bc_intent = new Intent();
                     bc_intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING, or
                     // still LOADING when the file reported failure without throwing.
                     bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS", status.name());
                     bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", filename);
                     localBroadcastManager.sendBroadcast(bc_intent);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  sendErrorBroadcast(filename, null);
               }
            }
         }
         else
         if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.EXPAND".equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Copies the static to a local so a concurrent setCurrentPlaylist cannot change the
            // source partway through the expansion.
            Playlist tmpPlaylist = currentPlaylist;
            if (tmpPlaylist == null)
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               sendErrorBroadcast(null, null);
            }
            else
            {
               String tmpId = tmpPlaylist.id;
               // A missing resource-ID extra defaults to 0, which getStringArray cannot resolve,
               // so it throws Resources.NotFoundException.
               int resfiles_files = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID", 0);
               int resfiles_titles = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID", 0);
               int resfiles_description = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int resfiles_trackType = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME");
               boolean save_after_expanding = false;
               // A null filename passes this test, because "".equals(null) is false, and
               // savePlaylist later rejects it with ERROR_SAVING.
               if (!"".equals(filename))
                  save_after_expanding = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               Playlist playlist = null;
               if(cancelRequested)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, tmpPlaylist.id);
                  return;
               }
               else
                  if (tmpPlaylist != null)
                  {
                     Resources res = getResources();
                     if (res != null)
                     {
                        // Stored in the field so a CANCEL arriving during addTracks or build can
                        // reach it.
                        playlistBuilder = new Playlist.PlaylistBuilder(tmpPlaylist.id, tmpPlaylist.title);
                        if (playlistBuilder != null)
                        {
                           String[] files = res.getStringArray(resfiles_files);
                           String[] titles = res.getStringArray(resfiles_titles);
                           String[] description = res.getStringArray(resfiles_description);
                           String[] trackType = res.getStringArray(resfiles_trackType);
                           // Copies location and extra data from the current playlist so the
                           // expanded playlist keeps the same file and folder identity.
                           playlistBuilder.folder = tmpPlaylist.folder;
                           playlistBuilder.fileName = tmpPlaylist.fileName;
                           playlistBuilder.subfolder = tmpPlaylist.subfolder;
                           playlistBuilder.extra = tmpPlaylist.extra;
                           playlist = playlistBuilder.addTracks(files, titles, description, trackType).build();
                        }
                     }
                  }
               // Checked after build, so a cancelled build reports CANCELLED_EXPANDING even if it
               // returned a playlist.
               if((playlistBuilder != null) && (playlistBuilder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  sendErrorBroadcast(null, tmpId);
               }
               else
                  if (playlist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);
                     // This is passed the new, expanded playlist.
                     AudioService.onPlaylistExpanded(playlist);
                     if (playlist != null)
                     {
                        Intent bc_intent = new Intent();
                        bc_intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        localBroadcastManager.sendBroadcast(bc_intent);
                     }
                     // The save runs on the same worker thread, after the broadcast, and moves the
                     // status on to SAVING and then SAVED or ERROR_SAVING.
                     if(save_after_expanding)
                        savePlaylist(playlist, filename);
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     sendErrorBroadcast(null, tmpId);
                  }
            }
         }
         else
         if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.SAVE".equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME");
            // A null currentPlaylist or a missing filename ends in ERROR_SAVING inside
            // savePlaylist.
            savePlaylist(currentPlaylist, filename);
         }
         else
         if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.CANCEL".equals(action))
         {
            // cancelling is handled in onStartCommand
         }
      }
   }
   
   /**
    * Returns a playlist only when the file loads, is not cancelled or failed, and is fresh enough;
    * otherwise it returns null and the status says why.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      Playlist playlist = null;
      playlistFile = new Playlist.PlaylistFile();
      if (playlistFile != null)
         try
         {
            // Taken before the load, so the age is measured from the time of the request and time
            // spent loading is not counted.
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            if ((!playlistFile.isCancelled()) && (!playlistFile.isFailed()))
            {
               long age = now - playlistFile.timestamp;
               // Example: maxAge 86,400,000 and a timestamp 25 h old give an age of 90,000,000, so
               // the playlist is STALE. A timestamp in the future, where age is below 0, is stale
               // too. A maxAge of 0 or less skips the check.
               if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
               {
                  setStatus(PlaylistStatus.STALE);
               }
               else
               {
                  playlist = playlistFile.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // AudioService hears of the load here, before onHandleIntent checks for
                  // cancellation, so it is told even when the load is later reported as cancelled.
                  AudioService.onPlaylistLoaded(playlist);
               }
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
      return playlist;
   }
   
   private void savePlaylist(Playlist playlist, String filename)
   {
      if ((playlist == null) || (filename == null) || ("".equals(filename)))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         sendErrorBroadcast(filename, null);
         return;
      }
      // The SAVING status makes onDestroy leave this save running.
      setStatus(PlaylistStatus.SAVING);
      // Overwrites the field, so from now on cancel and onDestroy act on this save helper instead
      // of any earlier load helper.
      playlistFile = new Playlist.PlaylistFile(playlist);
      if (playlistFile == null)
         return;
         try
         {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
         }
   }
   
   /**
    * Updates the field and the stored copy together so in-process senders and static readers
    * agree.
    */
   private void setStatus(PlaylistStatus value)
   { status = value; 
     saveStatus("STATUS", value); }
   
   private void saveStatus(String key, PlaylistStatus value)
   {
      SharedPreferences prefs = getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager", MODE_PRIVATE);
      if(prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null)
         {
            editor.putString(key, value.name());
            // commit writes synchronously on the worker thread, so the value is on disk when
            // setStatus returns.
            editor.commit();
         }
      }
   }
   
   /**
    * Returns UNKNOWN when no status has been stored yet; stored values always come from name(), so
    * valueOf can parse them.
    */
   private static PlaylistStatus readStatus(ContextWrapper ctx)
   {
      PlaylistStatus status;
      
      status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = ctx.getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager", MODE_PRIVATE);
      if((prefs != null) && (prefs.contains("STATUS")))
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      return status;
   }
   
   /**
    * Reads the stored status, which stays until the next setStatus, so these checks report the
    * last recorded state even when no service is running.
    */
   static boolean isExpanding(ContextWrapper ctx)
   { return (readStatus(ctx) == PlaylistStatus.EXPANDING); }
   
   static boolean isLoadingOrExpanding(ContextWrapper ctx)
   { 
      PlaylistStatus status = readStatus(ctx);
      return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
   }
   
   static boolean isSavingOrExpanding(ContextWrapper ctx)
   { 
      PlaylistStatus status = readStatus(ctx);
      return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
   }
   
   /**
    * Max age 0 means the loaded file is accepted whatever its timestamp.
    */
   static Intent createLoadIntent(Context ctx, String filename)
   {
      Intent result = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1616208210_fbf4194e54_PlaylistManager.class);
      result.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", filename);
      result.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return(result);
   }
   
   private void sendSavedBroadcast(String filename)
   {
      Intent bc_intent = new Intent();
      bc_intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.broadcast.PLAYLIST_SAVED");
      bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
      bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", filename);
      localBroadcastManager.sendBroadcast(bc_intent);
   }
   
   /**
    * Always carries the current status; the filename and playlist ID are added only when they are
    * not null.
    */
   private void sendErrorBroadcast(String filename, String playlistId)
   {
      Intent bc_intent = new Intent();
      bc_intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager.broadcast.ERROR");
      bc_intent.addCategory(Intent.CATEGORY_DEFAULT);
      bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS", status.name());
      if(filename != null)
         bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", filename);
      if(playlistId != null)
         bc_intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      localBroadcastManager.sendBroadcast(bc_intent);
   }
   
   /**
    * Every action and broadcast name in this class starts with this prefix; the extra keys use a
    * shorter one.
    */
   public static String getActionPrefix()
   { return("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208210_fbf4194e54.PlaylistManager."); }

}
