/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and keeps the result in a static playlist slot that other code reads through getCurrentPlaylist.
 * onHandleIntent dispatches on the intent action. Loading reads a playlist file and checks its
 * age. Expanding builds a new playlist from the current one plus tracks taken from string-array
 * resources, and may then save it. Saving writes the current playlist to a file. Each step records
 * its status both in a volatile field and in private SharedPreferences, so static helpers such as
 * isLoadingOrExpanding can query progress from any context, and outcomes go out as local
 * broadcasts.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves playlists one request at a time on its worker
 * thread. It reports results by broadcast and hands the playlist over through getCurrentPlaylist.
 */
public class Audioplayer_1616208127_8dbb376053_PlaylistManager extends IntentService {

    /**
     * Static slot shared between this service and its callers. It is written on the worker thread
     * after a successful load or expand, and read at the start of expand and save. An expand
     * therefore needs an earlier load or a setCurrentPlaylist call, or it fails with
     * ERROR_EXPANDING.
     */
    private static Playlist sharedPlaylist;

    static void setCurrentPlaylist(Playlist newPlaylist) { sharedPlaylist = newPlaylist; }
    static Playlist getCurrentPlaylist() { return sharedPlaylist; }

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent writes them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the file helper of the current load or save. savePlaylist replaces it, so after a save
     * it refers to the save helper rather than the loader.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only a cancel request sets this flag, and nothing here clears it, so it stays set for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;

    public Audioplayer_1616208127_8dbb376053_PlaylistManager() {
        super("Audioplayer_1616208127_8dbb376053_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so the manager exists before the first
        // broadcast is sent.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check leaves the helper alone during a save, because playlistLoader then
        // refers to the save helper.
        if (status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // A cancel is handled here, on the main thread, because onHandleIntent takes intents
            // strictly one after another. A cancel queued behind a running load would only be seen
            // once that load had finished.
            if (Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        // The superclass still queues every intent, including a cancel, which onHandleIntent then
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audioplayer_1616208127_8dbb376053_PlaylistManager.EXTRA_FILENAME);
            // The default maximum age is one day.
            final long maxAge = intent.getLongExtra(Audioplayer_1616208127_8dbb376053_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
            }
            else {
                // loadPlaylist sets the status itself. It returns null for a stale, missing,
                // failed or cancelled file.
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked after loading because the flag can be set from the main
                // thread while the load runs. A cancel wins even if a playlist was produced.
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The slot is updated before the broadcast, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        sharedPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The extra carries the status left by loadPlaylist, for example STALE or
                    // NOT_FOUND, so receivers can tell why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        }
        else if(Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // The shared slot is read once into a local, so a concurrent setCurrentPlaylist cannot
            // change the base in the middle of the expansion.
            final Playlist basePlaylist = sharedPlaylist;
            if (basePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            final String basePlaylistId = basePlaylist.id;
            Playlist newPlaylist = null;

            // Each id falls back to 0 when its extra is missing. getStringArray throws
            // Resources.NotFoundException for an id with no resource, so callers must supply all
            // four arrays.
            final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A save after expanding needs both the flag and a filename that is not empty. A null
            // filename passes this test, but savePlaylist then reports ERROR_SAVING.
            final boolean isSaveNeeded = !"".equals(filename) &&
                    intent.getBooleanExtra(Audioplayer_1616208127_8dbb376053_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, basePlaylist.id);
                return;
            } else if (basePlaylist == null) {
                // nothing to do
            } else {
                Resources resources = getResources();
                if (resources == null) {
                    // nothing to do
                } else {
                    // The builder starts from the base id and title, so the expanded playlist
                    // keeps the id that the broadcasts below report.
                    playlistExpander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                    if (playlistExpander == null) {
                        // nothing to do
                    } else {
                        final String[] mediaItemFilenames = resources.getStringArray(filesId);
                        final String[] mediaItemTitles = resources.getStringArray(titlesId);
                        final String[] mediaItemDescriptions = resources.getStringArray(descriptionsId);
                        final String[] mediaItemTypes = resources.getStringArray(trackTypesId);

                        // carry the base playlist's properties over to the expanded one
                        playlistExpander.title = basePlaylist.title;
                        playlistExpander.author = basePlaylist.author;
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.artwork = basePlaylist.artwork;
                        newPlaylist = playlistExpander.addTracks(mediaItemFilenames, mediaItemTitles, mediaItemDescriptions, mediaItemTypes).build();
                    }
                }
            }
            // A cancelled builder, whether stopped by onStartCommand or onDestroy, takes
            // precedence over any playlist it built.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, basePlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService learns of the expanded playlist before the shared slot is replaced
                // and before the broadcast is sent.
                AudioService.onPlaylistExpanded(newPlaylist);

                if (newPlaylist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    sharedPlaylist = newPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

                // The save runs on the same worker thread before this intent finishes. SAVING and
                // SAVED then overwrite EXPANDED, and a saved or error broadcast follows the
                // expanded one.
                if (isSaveNeeded) {
                    savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, basePlaylistId);
            }
        }
        else if(Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Audioplayer_1616208127_8dbb376053_PlaylistManager.EXTRA_FILENAME);
            // Saves whatever the shared slot holds. If it is empty, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(sharedPlaylist, filename);
        }
        else if(Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }
    }

    /**
     * Returns the loaded playlist, or null. It sets the status to FRESH, STALE, NOT_FOUND or
     * ERROR_LOADING. When the helper reports a cancel or a failure, the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the time spent loading does not count
                // toward the file's age.
                long timestampMs = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                    // nothing to do
                } else {
                    long ageMillis = timestampMs - playlistLoader.timestamp;
                    // A maximum age of zero or less turns the check off, as createLoadIntent does.
                    // With one day, 86400000 ms, a file stamped 90000000 ms ago is stale. A
                    // negative age, meaning a timestamp later than now, is also treated as stale.
                    if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        newPlaylist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This handler comes before the IOException one because FileNotFoundException is
                // its subclass. A missing file gets its own status and no stack trace.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return newPlaylist;
    }

    /**
     * Validates its input, records SAVING, writes the playlist through a new file helper, and then
     * sends a saved or an error broadcast. Its status ends as SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Because this replaces playlistLoader, onDestroy's SAVING guard applies to this helper.
        playlistLoader = new Playlist.PlaylistFile(playlist);
        if (playlistLoader == null) return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first because sendErrorBroadcast reads it. The stored copy lets
        // static readers see progress without an instance of this service.
        status = newStatus;
        putStatus(KEY_STATUS, newStatus);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, which is acceptable on the worker thread. The value
                // is stored before the step's broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing is stored. valueOf accepts the stored text because putStatus
     * only ever writes enum names.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null &&
                settings.contains(KEY_STATUS)) {
            status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * These helpers read the last recorded status, not whether the service is running now.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sets the maximum age to 0, which turns off the age check, so a load started from this intent
     * accepts a file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                Audioplayer_1616208127_8dbb376053_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1616208127_8dbb376053_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    private void sendSavedBroadcast(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status name is always attached; the filename and playlist id only when given. Load and
     * save errors pass the filename, and expand errors pass the base playlist id.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208127_8dbb376053.PlaylistManager.";
    }

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208127_8dbb376053.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Receivers must register for these full action strings with the LocalBroadcastManager, since
     * the broadcasts are sent only through it.
     */
    private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
