package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Service that manages the audio download cache: it keeps a registry of loaded caches,
// runs downloads through FileDownloader and coordinates loading and saving of the cache
// files, keeping the current cache and the receivers aligned.
public class AudioCacheService extends Service implements CacheEventListener
{
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    private static final String CACHE_PREFS_NAME = "AudioCacheService";
    private static final String NOT_FOUND_PREFIX = "notfound_";
    
    private LocalBroadcastManager broadcaster;
    
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of requests that put the service in the foreground. It is clamped at 0, and
     * stopForeground runs when it drops to 0.
     */
    private int activeDownloads;
    
    private Set<String> pendingDownloads;
    
    // Map of name -> AudioCacheMap for all currently loaded caches identified by filename.
    // Only the "current" cache is monitored/managed, and is found in the 'cache' object.
    private static Map<String, AudioCacheMap> caches;
    
    // Name of the currently active cache.  The 'cache' field holds a reference to the data
    // for this cache.
    private String currentFile = "";

    // File waiting to be loaded once the running save has finished.
    private String pendingFile = "";

    // The name of the cache that is currently being saved, if any.
    private String savingFile;
    
    // Optional listener that also receives item status changes.
    private CacheEventListener.CacheStatusListener externalListener;

    // Reports the result of evicting an item's file
    private AudioCacheMap.EvictionListener evictionListener = new AudioCacheMap.EvictionListener()
    {
        @Override
        public void onEvict(String key, String filepath, boolean wasFileDeleted)
        {
            if (wasFileDeleted)
            {
                broadcastDeleted(key, filepath);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
            }
        }
    };

    // We keep track of when the map in the cache was last changed and also when it was last saved.
    private long lastChangeTime;
    private long lastSaveTime;
    
    // The cache which is currently "live"
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), evictionListener);

    // Records and broadcasts item status changes
    private CacheEventListener.CacheStatusListener statusListener = new CacheEventListener.CacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            // Record this update so we know that we need to save it later
            lastChangeTime = System.currentTimeMillis();

            // Tell the world about the state change
            Intent intent = new Intent();
            intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.STATUS", state.name());
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILE", key);
            broadcaster.sendBroadcast(intent);

            // And pass the buck up the chain
            if (externalListener != null)
            {
                externalListener.onStatusChanged(key, state);
            }
        }
    };
    
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * 
     * Service base class overrides
     * 
     */
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Get a reference to the broadcast manager so we can send update notifications as we go
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Create a notification channel on Android 8.0+. Pre-8.0 is a no-op.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and above every notification needs a channel; creating one with an existing id
        // is allowed. Low importance keeps download updates silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Create the primary cache
        if ( cache == null || cache == AudioCacheMap.EMPTY )
        {
            cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
        }
        cache.statusListener = statusListener;
        
        // Create a FileDownloaderReceiver to respond to download events
        if (downloaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        // Create an AudioCacheSaverReceiver to respond to cache save operations
        if (saverReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // No save is in progress at start; startSaving refuses only a name equal to
                // savingFile.
                savingFile = "";
            }
        }

        // Create an AudioCacheLoaderReceiver to respond to cache load operations
        if (loaderReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        
        // Create an AudioCacheUpdaterReceiver to respond to the results of the cache updater
        if (updaterReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Every start intent must carry an action; a null action throws here.
        String action = intent.getAction();
        if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.START"))
        {
            // Nothing to do; the service only needs to be running.
        }
        else if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.SAVE_CACHE"))
        {
            // Request to save the current cache
            String cacheName = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");
            // Falls back to the last current file when no name is given. If both are empty,
            // startSaving ignores the request.
            if ((cacheName == null || cacheName.length() == 0) && currentFile != null && currentFile.length() > 0)
            {
                // If we weren't given a name to save to, use the one we last loaded...
                cacheName = currentFile;
            }

            // Did we specify 'only if changed' with extra option to only save if there are changes?
            if(!intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                // Handle the request...
                saveCache(cacheName);
            }
        }
        else if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.LOAD_CACHE"))
        {
            // Request a cache to be loaded
            String cacheName = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");
            if ( (cacheName == null || cacheName.length() == 0)
                    && currentFile != null && currentFile.length() > 0)
            {
                cacheName = currentFile;
            }
                        
            // Handle the request...
            startLoading(cacheName);
        }
        else if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.SET_ITEM"))
        {
            // No work is done for this command.
        }
        else if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD"))
        {
            // Add a download request to the queue
            String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT");
                       
            // Handle the request...
            startDownload(itemKey, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DELETE"))
        {
            // Add a delete request to the queue
            String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
            
            // Handle the delete request
            deleteCachedFile(itemKey);
        }
                
        // Don't restart this service if the system has to kill it.
        return START_NOT_STICKY;
    }

    private void startForegroundNotification(Notification notification)
    {
        // This is an active task that requires the user to be aware it is running, so the
        // service is moved to the foreground while it lasts.
        activeDownloads++;
        // Repeated calls with the same id replace the foreground notification rather than adding
        // another.
        startForeground(R.id.audio_download_notification, notification);
    }
    
    /**
     * Saves the live map under currentFile only when changes are newer than the last confirmed
     * save. With an empty currentFile, startSaving does nothing and the changes stay unsaved.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges())
        {
            startSaving(currentFile, cache);
        }
    }

    private void saveCache(String filename)
    {
        // Make sure to save whatever is in the current cache.
        startSaving(filename, cache);
    }
    
    private void startSaving(String filename, AudioCacheMap data)
    {
        // Empty names, a null map and a name whose save is still running are ignored. savingFile
        // is cleared only by the saver's SAVED, CANCELLED or ERROR result, or by onCreate and
        // onDestroy.
        if (filename != null && filename.length() > 0 && data != null && !filename.equals(savingFile))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            
            // Put this where it can be found again by any potential in-line loads
            registerCache(filename, data);
            
            // Fill the extras needed by AudioCacheSaver
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", filename);

            // Save this as the current thing we're trying to save so we can handle out of order issues
            savingFile = filename;
            
            // ContextCompat starts a foreground service on API 26 and above and a plain one below.
            // On 26+ the platform expects the started service to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }
        
    private String loadingFile;
    
    final void startLoading(String filename)
    {
        // The same guard applies to loads. A name already loading is not requested again until a
        // result for it clears loadingFile.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFile))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            
            // Fill the extras needed by AudioCacheLoader
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", filename);
            
            loadingFile = filename;
            
            startService(intent);
            
            // Clearing this here keeps the saver receivers from loading the same file a second
            // time.
            if (filename.equals(pendingFile))
            {
                pendingFile = "";
            }
        }
    }
        
    public static void registerCache(String filename, AudioCacheMap data)
    {
        if (filename != null && filename.length() > 0)
        {
            // Create the static map if it has not yet been created
            if (caches == null)
            {
                // ConcurrentHashMap rejects null keys and values. Null data never reaches put
                // because of the branch below.
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            
            // There should always be a map object even if none of the caches have been loaded yet
            if (caches != null)
            {
                // If we're loading this as the current cache then put it in the map so we know about it
                if (data != null)
                {
                    caches.put(filename, data);
                }
                // Otherwise, we must be removing it, so delete it
                else
                {
                    caches.remove(filename);
                }
                
            }
        }
    }
        
    public static AudioCacheMap findCache(String filename)
    {
        // Nothing to find without a name or a registry
        if (filename == null || filename.length() == 0 || caches == null)
        {
            // A null name, an empty name or a registry not yet created all return null rather than
            // throwing.
            return null;
        }
        
        return caches.get(filename);
    }
    
    public final void loadIfMissing(String filename)
    {
        // filename must not be null. Names flagged as not found and the current file are never
        // requested.
        if (filename.length() > 0)
        {
            boolean shouldLoad = true;
            String key = NOT_FOUND_PREFIX + filename;
            
            if(filename.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences(CACHE_PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null)
                {
                    // The flag is written by the loader receiver after a merge, or after
                    // FILE_NOT_FOUND on a merge load. An unknown key defaults to false, so new
                    // names are loaded.
                    shouldLoad = !preferences.getBoolean(key, false);
                }
            }
            
            // The current file is never merge-loaded; the LOADED merge path skips that case too.
            if(shouldLoad && !filename.equals(currentFile))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", filename);
                // MERGE_AND_DELETE sends the loader results down the merge path: absorb the live
                // map, delete the file and flag the name as not found.
                intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.MERGE_AND_DELETE", true);
                
                startService(intent);
            }
        }
    }
    
    /**
     * Makes filename the live cache. An unregistered name gets a new empty map that is registered
     * at once and filled by a background load. A registered one is reattached to this service's
     * listeners.
     */
    private void switchTo(String filename, boolean mergePreviousCache)
    {
        // Find the cache to load (if it exists already)
        AudioCacheMap cache = findCache(filename);
        if(cache == null)
        {
            // Starting a completely new cache -- switch immediately since there isn't anything 
            // we need to merge.
            this.cache = new AudioCacheMap(defaultCacheSize(), evictionListener);
            this.cache.statusListener = statusListener;
            
            // Put the newly created map into the common cache collection.  It'll be needed again soon...
            registerCache(filename, this.cache);
            
            // Go get the data for this file (will require a background load).
            startLoading(filename);
        }
        else
        {
            // Set callbacks since the cache may have been idle for some time
            cache.evictionListener = evictionListener;
            cache.statusListener = statusListener;
            
            // Merge the previous cache into this one if asked to
            if(mergePreviousCache && this.cache != null && cache != this.cache)
            {
                cache.mergeFrom(this.cache);
            }
            
            this.cache = cache;
        }
        
        // Remember the new current file name
        this.currentFile = filename;
    }
    
    /**
     * filename must not be null. An empty name is ignored, and so is the name that is already
     * current.
     */
    public final void setCurrentFile(String filename)
    {
        if (filename.length() > 0)
        {
            // If this is the first assignment for this cache then it gets handled differently.
            boolean isInitialState = cache == null;
            if (isInitialState == false)
            {
                // No need to change anything unless this is a different filename
                if (filename.equals(currentFile))
                {
                    return;
                }
                
                // If there is currently no cache being maintained then immediately switch to the new one
                if (currentFile == null || currentFile.length() <= 0)
                {
                    // Clean switch since the current cache isn't valid.
                    switchTo(filename, true);
                    return;
                }

                // We are switching caches so save the one we're using now just in case
                registerCache(currentFile, this.cache);
                saveCache(currentFile);
            }
            
            // Either there is no current map (so the next one must be literally new) or we already saved the current one in an orderly fashion.
            switchTo(filename, false);
        }
    }

    private boolean hasUnsavedChanges()
    {
        // Both stamps are wall-clock milliseconds and the test is strict. A change at 5000 with a
        // save at 5000 counts as saved; a change at 5001 does not. Both start at 0, so a fresh
        // service reports no unsaved changes.
        return lastChangeTime > lastSaveTime;
    }
    
    private void addPendingDownload(String key)
    {
        // The set is created on first use and set back to null when it empties, so null means no
        // downloads are pending.
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);       
    }
    
    final boolean isPendingDownload(String key)
    {
        // A null key and a null set both report not pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final boolean download(String key)
    {
        return startDownload(key, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            // The builder is created once and shared. Text and progress set on it carry into every
            // later build() until they are overwritten, so startDownload resets the text to ""
            // while any earlier progress bar stays.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    public final boolean startDownload(String itemKey, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // If we have a download already underway then we can ignore this
        if (isPendingDownload(itemKey))
        {
            // A key that is already pending counts as accepted. There is no second download, no
            // notification and no change to the counter.
            return true;
        }
                
        // Don't do anything unless we have a map to work with
        if(cache == null || itemKey == null || itemKey.length() <= 0)
        {
            return false;
        }

        // Retrieve the item for the download key. Return items which were previously cached
        // and are still present on the filesystem.
        File downloadFile = null;
        // A known item is reused only when overwrite is false and its file is still on disk.
        // Otherwise it is downloaded again into a new temporary path.
        if(!overwrite && cache.isTracked(itemKey))
        {
            String currentPath = cache.getFilePath(itemKey);
            downloadFile = new File(currentPath);
            
            if (downloadFile.exists())
            {
                cache.setState(itemKey, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(itemKey, currentPath);

                return true;
            }
        }

        // also abort if we can't store files anywhere.
        if (CacheSettings.isStorageAvailable() == false)
        {
            return false;
        }

        // Run in the foreground with a notification while the download goes on.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        // Mark the item as queued.
        cache.setState(itemKey, CacheItem.CacheState.QUEUED);
                
        // Prepare the cache directory in case it doesn't exist yet.
        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();
        
        // Reserve a target path for the download.
        String filePath = cache.createTempPath(itemKey);
        // The path is stored in the map before the intent is built, because TO_PATH is read back
        // from the map.
        cache.setFilePath(itemKey, filePath);
        
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", itemKey);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH", cache.getFilePath(itemKey));
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", autoplay);
        // Tags the download with the cache that is live now. The receivers route the result
        // elsewhere if currentFile has changed by the time it arrives.
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
        {
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT", autoplayIntent);
        }

        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.OVERWRITE", false);
        
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        
        // Ask for more
        startService(intent);
                        
        // Remember the key so we don't also do this same file
        addPendingDownload(itemKey);
        
        // This was successful
        return true;
    }
    
    public final void cancelDownload(String key)
    {
        // Don't do anything unless we have a map to work with
        if(cache == null || key == null || key.length() <= 0  )
        {
            return;
        }

        CacheItem.CacheState state = cache.getState(key);
        // Only queued or running downloads are cancelled. Items in any other state are left alone
        // and nothing is broadcast. The state change and bookkeeping happen later, in the
        // CANCELLED handler.
        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
        {
            // Ask the downloader to cancel the queued or running download.
            Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", key);
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUDIO_CACHE_FILENAME", currentFile);
            
            // Ask nicely for stop
            startService(intent);
        }
    }
    
    /*
     * 
     * Data functions
     * 
     */
    public final boolean deleteCachedFile(String uri)
    {
        // This is allowed if we have a cache, storage is available and the cache knows about this item.
        if (cache == null 
                || uri == null
                || uri.length() <= 0
                || CacheSettings.isStorageAvailable() == false
                || !cache.isTracked(uri))
        {
            // false means the request was refused. true means either there was nothing to delete
            // or the deletion has started; the outcome is broadcast later only when a file
            // existed.
            return false;
        }

        // Can't delete what doesn't exist...
        final String path = cache.getFilePath(uri);
        if (path == null || path.length() <= 0)
        {
            return true;
        }
        
        // Ignore cases where file doesn't exist yet.
        if (new File(path).exists())
        {
            // Delete and notify on completion
            new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
            {
                @Override
                public final void onResult(boolean success)
                {
                    if (success)
                    {
                        // Unpin so this can be removed
                        cache.setPinned(uri, false);
                        
                        // Mark it ready for next time
                        cache.setState(uri, CacheItem.CacheState.READY);
                        
                        // Let everyone know
                        broadcastDeleted(uri, path);
                    }
                    else
                    {
                        // Couldn't delete the file
                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);            
        }
        else
        {
            // Couldn't delete what doesn't exist anyway
            cache.setPinned(uri, false);
            // With no file on disk the item is reset at once and no DELETED broadcast is sent.
            cache.setState(uri, CacheItem.CacheState.READY);
        }

        // Will notify sometime later
        return true;
    }
    
    public final String getCacheDirectory()
    {
        if (cache != null)
        {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getCacheItem(String key)
    {
        if (cache != null)
        {
            return cache.getItem(key);
        }
        // Callers get CacheItem.empty() rather than null when there is no live map.
        return CacheItem.empty();
    }

    public final boolean isTracked(String key)
    {
        if (cache != null)
        {
            return cache.isTracked(key);
        }
        return false;
    }

    public final boolean isCached(String key)
    {
        if (cache != null)
        {
            return cache.isTracked(key);
        }
        return false;
    }
    
    public final void setPinned(String key, boolean isPinned)
    {
        if (cache != null)
        {
            cache.setPinned(key, isPinned);
        }
    }
    
    public final void setProgress(String key, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemState(String key, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setState(key, state);
        }
    }

    public final void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        if (cache != null)
        {
            cache.setProgressAndState(key, progress, state);
        }
    }

    public final String getFilePath(String key)
    {
        if (cache != null)
        {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getTempPath(String key)
    {
        if (cache != null)
        {
            return cache.getTempPath(key);
        }
        return "";
    }

    /*
     * 
     * Specialized receiver class to respond to file downloader completion messages...
     * 
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            // Make sure we only listen to changes for this file
            String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUDIO_CACHE_FILENAME");
            // startDownload and cancelDownload send currentFile in this extra. Comparing it with
            // currentFile on receipt tells whether the result belongs to the map that is live now
            // or to a cache that was switched away from.
            boolean isCurrentFile = filename != null && filename.equals(currentFile);
            if ("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // Update the item state to "downloading"
                final String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
                
                if (itemKey != null && itemKey.length() > 0)
                {
                    // If this thread thinks this item belongs to it then respond to activity
                    if (isCurrentFile || cache.isTracked(itemKey))
                    {
                        final String path = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH");

                        // Let everyone else know...
                        cache.setState(itemKey, CacheItem.CacheState.DOWNLOADING);
                        
                        // Ensure anyone that receives the bookkeeping broadcast does not need to remember this.
                        addPendingDownload(itemKey);
                        
                        // Send a message with the path for easier tracking
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", itemKey);
                        downloadingIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH", path);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // The file is now in the cache
                final String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0)
                {
                    // If this thread thinks this item belongs to it then respond to activity
                    if (isCurrentFile || cache.isTracked(itemKey))
                    {
                        final String path = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH");
                        
                        // Just in case this item wasn't already protected, set the pin flag
                        cache.setPinned(itemKey, true);
                        
                        // Let everyone know...
                        cache.setState(itemKey, CacheItem.CacheState.DOWNLOADED);
                        
                        // Should the autoplay intent also be fired?
                        boolean autoplay = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            // Autoplay as soon as possible
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    
                                }
                            }
                        }
                        
                        boolean updateBookkeeping = false;
                        // The pending check has to run before the key is removed from
                        // pendingDownloads just below. Once it is removed, isPendingDownload would
                        // return false and the counter would not be lowered for a download this
                        // service queued.
                        if (isCurrentFile || isPendingDownload(itemKey))
                        {
                            updateBookkeeping = true;
                        }
                        
                        // This removes the item from bookkeeping and stops the service if
                        // this was the last thing going on.
                        if (pendingDownloads != null)
                        {
                            // Removal happens even when updateBookkeeping is false. The set drops
                            // back to null once it is empty.
                            pendingDownloads.remove(itemKey);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }
                        
                        // Send a message with the path for easier tracking
                        broadcastDownloaded(itemKey, path);
                        
                        // Only downloads counted on the way in are counted out. At zero, pending
                        // edits are saved before the service leaves the foreground.
                        if (updateBookkeeping)
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                
                                // If we have accumulated any edits they need to be saved
                                saveIfChanged();
                                
                                // Tell Android we are no longer being foreground
                                stopForeground(true);
                            }
                        }
                    }
                    
                    // If this doesn't belong to the current cache then route it to the correct one.
                    if (isCurrentFile == false)
                    {
                        // A result for another cache is forwarded even when the live map also
                        // tracks the key. AudioCacheUpdater is asked to record it in the named
                        // cache, and the updater results handled in AudioCacheUpdaterReceiver
                        // finish the pending bookkeeping.
                        String path = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH");
                        // Without a destination name or a path there is nothing for the updater to
                        // store, so the result is dropped.
                        if (filename != null && !filename.isEmpty() && path != null && !path.isEmpty())
                        {
                            // Let the updater store the item in the destination cache.
                            Intent updateIntent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copy all the extras to get the autoplay intent and other important information over.
                            if (intent != null)
                            {
                                updateIntent.putExtras(intent.getExtras());    
                            }

                            // putExtra after putExtras overrides any copied value with the same
                            // key, so these entries win over whatever the downloader broadcast
                            // carried.
                            updateIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUDIO_CACHE_FILENAME", filename);
                            
                            // KEY and PATH are the names AudioCacheUpdaterReceiver reads back from
                            // the updater results.
                            updateIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.KEY", itemKey);
                            updateIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PATH", path);       
                            
                            // Pop this new command in the queue
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                final String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0)
                {
                    if (isCurrentFile || cache.isTracked(itemKey))
                    {
                        final long progress = intent.getLongExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TOTAL_BYTES", 0);

                        // Show the file name of the local path in the foreground notification,
                        // stripped after the last '/' or '\' delimiter.
                        String displayName = "";
                        String toPath = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH");
                        if (toPath != null)
                        {
                            // Example: "/sdcard/cache/bark.mp3" gives "bark.mp3", "C:\tmp\moo.wav"
                            // has no '/' and gives "moo.wav", and "oink.ogg" is shown whole. A '/'
                            // anywhere wins, so "a/b\c" gives "b\c".
                            int offset = toPath.lastIndexOf('/');
                            if (offset < 0)
                            {
                                offset = toPath.lastIndexOf('\\');
                            }
                            if (offset >= 0)
                            {
                                displayName = toPath.substring(offset + 1);
                            }
                            else
                            {
                                displayName = toPath;
                            }
                        }
                        
                        // Update the foreground notification with some progress information
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) total, (int) progress, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                final String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0)
                {
                    // If this is somehow not in the cache then just exit
                    if (isCurrentFile || cache.isTracked(itemKey))
                    {
                        // Let everyone else know...
                        cache.setState(itemKey, CacheItem.CacheState.CANCELLED);
                        
                        // This was a pending download if we know about it or if it belongs to the current cache.
                        if (isCurrentFile || isPendingDownload(itemKey))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            
                            // This is now officially done and no longer part of processing
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                
                                // If we have accumulated any edits they need to be saved
                                saveIfChanged();
                                
                                // Tell Android we are no longer being foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.FileDownloader.broadcast.ERROR".equals(action))
            {
                // The FileDownloader had a problem downloading this
                final String itemKey = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI");
                if (itemKey != null && itemKey.length() > 0)
                {
                    // If this is somehow not in the cache then just exit
                    if (isCurrentFile || cache.isTracked(itemKey))
                    {
                        // Let everyone else know...
                        cache.setState(itemKey, CacheItem.CacheState.ERROR);
                        
                        // Echo this to the main Activity to handle the actual Android UI bits
                        final String errorMessage = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE");
                        // A custom message goes out in the FILE extra of the ERROR broadcast.
                        // Without one, the generic error with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            // Pass through custom error message
                            Intent echoIntent = new Intent();
                            echoIntent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.ERROR");
                            echoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            echoIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILE", errorMessage);
                            broadcaster.sendBroadcast(echoIntent);
                        }
                        else
                        {
                            // Use default error message
                            broadcastError();
                        }
                        
                        // This was a pending download if we know about it or if it belongs to the current cache.
                        if (isCurrentFile || isPendingDownload(itemKey))
                        {
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(itemKey);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }
                            
                            // This is now officially done and no longer part of processing
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                
                                // If we have accumulated any edits they need to be saved
                                saveIfChanged();
                                
                                // Tell Android we are no longer being foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }   
    }
    
    /*
     * 
     * Specialized receiver class to respond to file saver completion messages...
     * 
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");    
                
                // Make absolutely certain that this message is about the cache we're currently trying to save
                if (filename != null && filename.equals(savingFile))
                {
                    // Record when we did this so we know not to do it again for a while
                    lastSaveTime = System.currentTimeMillis();
                    
                    // Echo this to the main Activity
                    Intent echoIntent = new Intent();
                    echoIntent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.SAVED");
                    echoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    echoIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(echoIntent);

                    // We're done with this one
                    savingFile = "";
                    
                    // If we have a file waiting for its turn then start that now that the last one is finished
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        
                        // That one is being loaded too, so no sense in loading it again
                        pendingFile = "";
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");    

                // Make absolutely certain that this message is about the cache we're currently trying to save
                if (filename != null && filename.equals(savingFile))
                {
                    // Echo this to the main Activity
                    broadcastCancelled(filename);

                    // We're done with this one
                    savingFile = "";
                    
                    // If we have a file waiting for its turn then start that now that the last one is finished
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);

                        // That one is being loaded too, so no sense in loading it again
                        pendingFile = "";
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");

                // Make absolutely certain that this message is about the cache we're currently trying to save
                if (filename != null && filename.equals(savingFile))
                {
                    // Echo this to the main Activity
                    broadcastError();
                            
                    // We're done with this one
                    savingFile = "";
                    
                    // If we have a file waiting for its turn then start that now that the last one is finished
                    if (pendingFile != null && pendingFile.length() > 0)
                    {
                        startLoading(pendingFile);
                        
                        // That one is being loaded too, so no sense in loading it again
                        pendingFile = "";
                    }
                }
            }
        }   
    }
    
    /*
     * 
     * Specialized receiver class to respond to file loader completion messages...
     * 
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            
            if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");
                
                if (filename != null && filename.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.MERGE_AND_DELETE", false);
                    // Merge loads come from loadIfMissing. The loaded map absorbs the live one and
                    // takes its place. Its file is then deleted and flagged so it is not loaded
                    // again.
                    if(merge)
                    {
                        boolean doContinue = false;
                        
                        // Find the cache to load (if it exists already)
                        if(filename.length() > 0 && !filename.equals(currentFile))
                        {
                            AudioCacheMap cache = findCache(filename);
                            // Nothing happens unless a map is registered under the loaded name.
                            // Without one, doContinue stays false and no LOADED broadcast is sent.
                            if(cache != null)
                            {
                                if (cache != null)
                                {
                                    // Reattach the callbacks
                                    cache.evictionListener = evictionListener;
                                    cache.statusListener = statusListener;
                                    
                                    // Absorb the current cache if they're different
                                    if(cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
                                    {
                                        cache.mergeFrom(AudioCacheService.this.cache);
                                    }
                                    
                                    // Switch to the loaded map
                                    AudioCacheService.this.cache = cache;
                                    // The loaded map has absorbed the live items and now stands
                                    // under the current file name, so later saves of currentFile
                                    // write the merged data. Its own name is dropped from the
                                    // registry further down.
                                    registerCache(currentFile, AudioCacheService.this.cache);
                                }
                                
                                // The merged cache file is no longer needed, so delete it.
                                File targetFile = getFileStreamPath(filename);
                                String targetPath = targetFile.getAbsolutePath();
                                if (targetFile.exists())
                                {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback()
                                    {
                                        @Override
                                        public final void onResult(boolean success)
                                        {
                                            // This is happening after it's been loaded and merged, so who cares if it worked...
                                        }
                                    }).execute(targetPath);
                                }
                                
                                // Remember not to look for this file again
                                String notFoundKey = NOT_FOUND_PREFIX + filename;
                                SharedPreferences prefs = getSharedPreferences(CACHE_PREFS_NAME, MODE_PRIVATE);
                                if (prefs != null)
                                {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    if (editor != null)
                                    {
                                        // apply() writes to disk in the background, but getBoolean
                                        // in this process sees the flag at once, so loadIfMissing
                                        // skips the name straight away.
                                        editor.putBoolean(notFoundKey, true);
                                        editor.apply();
                                    }
                                }
                                                                
                                // Drop the merged cache from the registry
                                if (filename.length() > 0 && caches != null)
                                {
                                    // Only the source name is removed; the merged map stays
                                    // registered under currentFile.
                                    caches.remove(filename);
                                }

                                doContinue = true;
                            }
                        }
                        
                        // Quit if we didn't actually do the merge.
                        if(doContinue)
                        {
                            // Make sure we persist after this
                            lastChangeTime = System.currentTimeMillis();
                            
                            // Echo this to the main Activity
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFile))
                    {
                        // The name equals currentFile. If a different map is now registered under
                        // it, the previous live map is merged into that one before it becomes
                        // live.
                        switchTo(filename, true);

                        // If this was the file that we were waiting for...
                        if (filename.equals(pendingFile))
                        {
                            pendingFile = "";
                        }
                        
                        // Make sure we persist after this
                        lastChangeTime = System.currentTimeMillis();
                        
                        // Echo this to the main Activity
                        broadcastLoaded(filename);
                        
                        // We're done with this one
                        loadingFile = "";
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");

                // Make absolutely certain that this message is about the cache we're currently trying to load
                if (filename != null && filename.equals(loadingFile))
                {
                    // Echo this to the main Activity
                    broadcastCancelled(filename);
                            
                    // We're done with this one
                    loadingFile = "";
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.MERGE_AND_DELETE", false);
                
                // For merge loads a missing file is expected. The name is flagged so loadIfMissing
                // stops asking, and nothing is broadcast.
                if(merge)
                {
                    if(filename != null && filename.length() > 0)
                    {
                        // Remember not to look for this file again
                        String notFoundKey = NOT_FOUND_PREFIX + filename;
                        SharedPreferences prefs = getSharedPreferences(CACHE_PREFS_NAME, MODE_PRIVATE);
                        if (prefs != null)
                        {
                            SharedPreferences.Editor editor = prefs.edit();
                            if (editor != null)
                            {
                                editor.putBoolean(notFoundKey, true);
                                editor.apply();
                            }
                        }
                    }
                }
                else
                {
                    // Make absolutely certain that this message is about the cache we're currently trying to load
                    if (filename != null && filename.equals(loadingFile))
                    {
                        // Echo the FILE_NOT_FOUND error as a generic error to keep the UI happy
                        broadcastError();
                                
                        // We're done with this one
                        loadingFile = "";
                    }
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.MERGE_AND_DELETE", false);

                // Errors on merge loads are dropped without setting the flag, so loadIfMissing
                // will request the file again next time.
                if(!merge)
                {
                    // Make absolutely certain that this message is about the cache we're currently trying to load
                    if (filename != null && filename.equals(loadingFile))
                    {
                        // Echo the load error as a generic error
                        broadcastError();
                                
                        // We're done with this one
                        loadingFile = "";
                    }
                }
            }
        }   
    }
    
    /*
     * Updater receiver class to finish download bookkeeping once the AudioCacheUpdater has
     * stored a completed download in a cache other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            
            if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Don't bother with anything if there was no key
                String key = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.KEY");
                // Results without a KEY are ignored entirely, including any autoplay request.
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                
                // Get the path off the extras
                String path = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PATH");
                
                // Should the autoplay intent also be fired?
                boolean autoplay = intent.getBooleanExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", false);
                if (autoplay)
                {
                    // Autoplay as soon as possible
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch (PendingIntent.CanceledException e)
                        {
                            
                        }
                    }
                }
                
                // Only keys this service counted lower the counter. Other results just broadcast
                // DOWNLOADED.
                if (isPendingDownload(key))
                {
                    // This is now officially done and no longer part of processing the same 
                    // state as the pending download queue
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // Send a message with the path for easier tracking
                    broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            
                            // If we have accumulated any edits they need to be saved
                            saveIfChanged();
                            
                            // Tell Android we are no longer being foreground
                            stopForeground(true);
                        }
                    
                    return;
                }                
                
                // Send a message with the path for easier tracking
                broadcastDownloaded(key, path);
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Don't bother with anything if there was no key
                String key = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }

                // A cancelled update for a key that is not pending changes nothing and broadcasts
                // nothing.
                if (isPendingDownload(key))
                {
                    // This is now officially done and no longer part of processing the same 
                    // state as the pending download queue
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    
                    // Completed processing for this item
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        
                        // If we have accumulated any edits they need to be saved
                        saveIfChanged();
                        
                        // Tell Android we are no longer being foreground
                        stopForeground(true);
                    }               
                }
            }
            else if ("com.Lorvorix.FreeAnimalSoundRingtone.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Don't bother with anything if there was no key
                String key = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.KEY");
                if (key == null || key.length() <= 0)
                {
                    return;
                }
                
                if (isPendingDownload(key))
                {
                    // This is now officially done and no longer part of processing the same 
                    // state as the pending download queue
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }
                    
                    // Completed processing for this item
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        
                        // If we have accumulated any edits they need to be saved
                        saveIfChanged();
                        
                        // Tell Android we are no longer being foreground
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /*
     * 
     * Basic onXXX overrides
     * 
     */
    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first so that no result arrives during teardown. The save and
        // load slots are released along with them.
        if(downloaderReceiver != null)
        {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null)
        {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if(loaderReceiver != null)
        {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if(updaterReceiver != null)
        {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        
        // By now the saver receiver is unregistered and savingFile has been reset to "", so
        // startSaving is not blocked by an earlier save of the same name. This instance will not
        // see the SAVED result, so lastSaveTime is not updated.
        saveIfChanged();

        // Null the current map listener to make sure there won't be a potential recursive dive into save again.
        if (cache != null)
        {
            // Detaching the listeners after the save request keeps the map, which may stay in the
            // static registry, from calling back into a destroyed service.
            cache.statusListener = null;
            cache.evictionListener = null;
        }        
        
        // With a null cache, the accessors return their defaults and setCurrentFile takes its
        // initial-state path.
        cache = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later clients after all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /*
     * 
     * Broadcast methods
     * 
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {        
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String fileName)
    {
        // Echo this to the main Activity
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fileKey, String filePath)
    {        
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", fileKey);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TO_PATH", filePath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        // Echo this to the main Activity
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // No file is named for a generic error
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        // Echo this to the main Activity
        Intent intent = new Intent();
        intent.setAction("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }
}
