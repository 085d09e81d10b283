/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. onStartCommand handles ACTION_CANCEL on the main
 * thread before the intent is queued, so it can set the cancelled flag and cancel the playlistFile
 * or playlistBuilder that onHandleIntent is using. Every status change goes through setStatus,
 * which keeps it in a volatile field and in private SharedPreferences, where the static
 * isLoadingOrExpanding-style checks read it. The static currentPlaylist is shared with callers:
 * loads and expansions set it just before broadcasting, expansion uses it as its source, and
 * ACTION_SAVE writes it to a file.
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

public class Audioplayer_1616208245_34552869ea_PlaylistManager extends IntentService {
    /**
     * Mirrors the last value given to setStatus; it is volatile because the worker thread writes
     * it while onDestroy on the main thread reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These hold the file and builder of the current or most recent operation and are never
     * cleared, so later checks in this instance can see an earlier operation's object.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel request and never reset, so once true every later LOAD or EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Preference key under which setStatus stores the status name.
     */
    private static final String STATUS = "STATUS";
    private LocalBroadcastManager broadcastManager;
    /**
     * Returns the prefix that the ACTION_ constants start with; the EXTRA_ keys use a different
     * prefix and do not match it.
     */
    public static String getActionPrefix() {
        return "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.";
    }

    /**
     * Shared across the app through the static getter and setter; broadcastLoaded and
     * broadcastExpanded replace it, while EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Audioplayer_1616208245_34552869ea_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super(Audioplayer_1616208245_34552869ea_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // LocalBroadcastManager delivers only to receivers in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel running file operations, except while saving.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isPending() || playlistFile.isRunning())) {
            // A save is spared because savePlaylist sets status to SAVING before it replaces
            // playlistFile, so the test above sees the save's file; a finished operation is
            // neither pending nor running and is left alone.
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // A builder exists only once an EXPAND has been handled by this instance.
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for cancellation requests.
        if (intent != null) {
            String action = intent.getAction();
            if (Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, ahead of queued
                // work, which is how a cancel reaches the operation onHandleIntent is running; the
                // worker checks these flags after that operation returns.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // Passing the intent on queues it for onHandleIntent, cancel intents included, where
        // ACTION_CANCEL then does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, the maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day;
            // createLoadIntent always sends 0, which loadPlaylist treats as no limit.
            final long maxAgeMilliSeconds = intent.getLongExtra(Audioplayer_1616208245_34552869ea_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // A missing or empty filename fails at once with ERROR_LOADING and no file is touched.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliSeconds);
                // Cancellation is tested before the result, so even a playlist that did load is
                // reported as CANCELLED_LOADING; playlistBuilder may still hold a builder from an
                // earlier EXPAND in this instance.
                if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    broadcastLoaded(loadedPlaylist, filename);
                } else {
                    // The broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the file ended cancelled or failed
                    // without throwing.
                    broadcastNotLoaded(filename);
                }
            }
        } else if (Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The current playlist is not cleared while it is being expanded.
            Playlist playlist = Audioplayer_1616208245_34552869ea_PlaylistManager.getCurrentPlaylist();
            // Expansion starts from the shared current playlist, so a load or setCurrentPlaylist
            // must have supplied one first.
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            Playlist expandedPlaylist = null;
            // The id is kept apart so the error broadcasts below can name the playlist.
            String playlistId = playlist.id;
            // Each of these extras names a string-array resource, and each defaults to 0 when
            // absent.
            int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            boolean save = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing filename passes this test, since "".equals(null) is false; savePlaylist
            // then reports ERROR_SAVING after the EXPANDED broadcast.
            if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                save = true;
            }

            // A cancel that arrived before this point stops expansion before any resource is read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // Storing the builder in the field lets onStartCommand and onDestroy cancel
                    // this build while it runs.
                    playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                    if (playlistBuilder != null) {
                        String[] files = resources.getStringArray(fileResId);
                        String[] titles = resources.getStringArray(titleResId);
                        String[] descriptions = resources.getStringArray(descResId);
                        String[] trackTypes = resources.getStringArray(trackTypeResId);

                        // Metadata is carried over from the source playlist, while addTracks
                        // receives the four resource arrays.
                        playlistBuilder.author = playlist.author;
                        playlistBuilder.description = playlist.description;
                        playlistBuilder.category = playlist.category;
                        playlistBuilder.artwork = playlist.artwork;
                        expandedPlaylist = playlistBuilder
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    }
                }
            }
            // A build cancelled part-way is reported as cancelled even if build() still returned a
            // playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (expandedPlaylist != null) {
                // Order matters here: AudioService hears of the new playlist first,
                // broadcastExpanded then makes it current and notifies receivers, and only
                // afterwards is it saved, so status moves EXPANDED, SAVING, then SAVED or
                // ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastExpanded(expandedPlaylist);
                if (save) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // Reached when resources were null or build() returned null.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_SAVE.equals(action)) {
            // SAVE writes whatever getCurrentPlaylist holds; with none set, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // Nothing to do, handled above.
        }
    }

    /**
     * Reads filename into a new PlaylistFile and returns its playlist only when it is fresh
     * enough, otherwise null, setting FRESH, STALE, NOT_FOUND or ERROR_LOADING along the way. When
     * the file ends cancelled or failed without an exception, the status is left as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;
        // The new file replaces playlistFile before loading, so a cancel request changes this
        // object's state.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // now is taken before load(), so the time spent reading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A maxAgeMillis of 0 or less accepts any age. With the one-day default, a
                    // file stamped two hours ago has age 7,200,000 and is FRESH; a timestamp in
                    // the future gives a negative age and is STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its parent IOException, so a missing file
                // gets NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes playlist to filename and broadcasts SAVED or an error; a null playlist or a null or
     * empty filename fails before any file is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile only after status is already SAVING keeps onDestroy from
            // cancelling this write.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy match.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        writeToPrefs(STATUS, status);
    }

    /**
     * Stores the enum name under key in this service's private preferences; commit() completes the
     * write before setStatus returns.
     */
    private void writeToPrefs(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored, otherwise turns the stored name back into
     * the enum with valueOf. The value is whatever was last written, even after the service has
     * stopped.
     */
    private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS)) {
            String statusName = settings.getString(STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * These checks read the stored status, not the field, so they work from any context without a
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD request with max age 0, so loadPlaylist accepts the file however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_LOAD, null, context,
                Audioplayer_1616208245_34552869ea_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is set before sending, so receivers fetch the loaded playlist with
        // getCurrentPlaylist; the intent carries only the filename and id.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with loading, the playlist becomes current before it is announced by id.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the status; filename and playlist id are added only when non-null, so
     * receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(Audioplayer_1616208245_34552869ea_PlaylistManager.ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Name of the private preferences file that holds the stored status.
     */
    private static final String PREFS_NAME =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager";

    public static final String ACTION_LOAD =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.action.LOAD";

    public static final String ACTION_EXPAND =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.action.EXPAND";

    public static final String ACTION_SAVE =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.action.SAVE";

    public static final String ACTION_CANCEL =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.action.CANCEL";

    public static final String EXTRA_FILENAME =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";

    public static final String EXTRA_PLAYLIST_ID =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_FILES_RES_ID =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String ACTION_BROADCAST_PLAYLIST_LOADED =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.broadcast.PLAYLIST_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_BROADCAST_PLAYLIST_SAVED =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.broadcast.PLAYLIST_SAVED";

    public static final String ACTION_BROADCAST_ERROR =
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208245_34552869ea.PlaylistManager.broadcast.ERROR";
}
