/*
 * Runs playlist load, expand and save jobs as a queued background service and reports each outcome
 * through local broadcasts. Callers send intents built from the action and extra keys declared at
 * the end. onHandleIntent takes them one at a time on the worker thread, while a cancel intent is
 * acted on at once in onStartCommand. Each job records its progress in the status field and in
 * shared preferences, so the static query helpers can read it from other components. The latest
 * loaded or expanded playlist sits in a static field that expand and save use as input.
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

public class Audioplayer_1616208174_571f343de6_PlaylistManager extends IntentService {
    /**
     * Replaced only by a successful load or expand, or through setCurrentPlaylist. Expand and save
     * read it as their input. Being static, it outlives any single service instance within the
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Helper for the latest load or save. It is kept in a field so that handleActionCancel and
     * onDestroy can mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder for the latest expand, kept for the same reason as loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set on the main thread by a cancel intent. The load branch checks it after loading, and the
     * expand branch checks it before building.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1616208174_571f343de6_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audioplayer_1616208174_571f343de6_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast helper uses this, and onCreate always runs before any onHandleIntent
        // call.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, loader holds the save helper, so it is not marked cancelled and a running
        // save is left alone.
        if (status != PlaylistStatus.SAVING && loader != null
                && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread, so the cancel reaches a running job at once instead of
            // waiting behind it in the queue.
            if (ACTION_CANCEL.equals(action)) {
                handleActionCancel();
                stopSelf();
            }
        }

        // The cancel intent is still queued, but its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename ends the job with status ERROR_LOADING. The error
                // broadcast carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Returns null for a stale, missing, unreadable or cancelled file, and the
                    // status field records which case occurred.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation wins over any result, so a loaded playlist is discarded.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(INTENT_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Set before the broadcast is sent, so receivers of PLAYLIST_LOADED
                            // can read the new playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // Carries the status name, such as STALE or NOT_FOUND, so receivers can
                        // tell an outdated file from a missing one.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(INTENT_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Uses a local copy so that a setCurrentPlaylist call during the job cannot change
                // its input.
                Playlist current = currentPlaylist;
                if (current == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is kept for error broadcasts that are sent after the builder has run.
                String currentid = current.id;
                // Each resource id defaults to 0 when its extra is absent and is passed unchanged
                // to getStringArray.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename turns saving off here. With a null filename and the flag
                // set, save is true, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist result;

                // A cancel that arrives before this point ends the job with CANCELLED_EXPANDING
                // and the playlist id, and nothing is built.
                if (!cancelled) {
                    result = handleActionExpand(current, filesResourceId, titlesResourceId,
                            descriptionsResourceId, trackTypesResourceId);
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, current.id);
                    result = null;
                    return;
                }

                // Catches a cancel that arrived through the builder while addTracks was running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentid);
                    return;
                }

                if (result != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before it becomes current below.
                    AudioService.onPlaylistExpanded(result);

                    if (result != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(INTENT_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The current playlist is replaced only after AudioService has been
                        // notified, and before the broadcast.
                        currentPlaylist = result;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                        broadcaster.sendBroadcast(expandedIntent);
                    }

                    // The save happens after the expanded broadcast, so a failed save does not
                    // undo the expansion. It only adds an error broadcast.
                    if (save) {
                        savePlaylist(result, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if that is null, savePlaylist reports
                // ERROR_SAVING.
                Playlist current = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(current, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    private void handleActionCancel() {
        // Sets the flag for checks made later and also cancels the helpers of a job that is
        // already running.
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
    }

    private Playlist loadPlaylist(final String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        // A new helper is made for each load and stored before load runs, so a cancel can reach it
        // while it reads.
        loader  = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load.
                long now = System.currentTimeMillis();

                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;

                    // For example, with the one-day default and a file stamped two days ago, the
                    // age exceeds the limit and the status becomes STALE. A timestamp in the
                    // future gives a negative age and is also stale. A limit of 0 or less skips
                    // the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only fresh files are converted, and AudioService hears of the playlist
                        // before the loaded broadcast goes out.
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get its own status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private Playlist handleActionExpand(Playlist current, int filesResourceId, int titlesResourceId,
                                        int descriptionsResourceId, int trackTypesResourceId) {
        Playlist result = null;
        Resources resources = getResources();

        if (resources != null) {
            // Stored in the field before building, so onStartCommand and onDestroy can cancel it
            // during addTracks.
            expander = new Playlist.PlaylistBuilder(current.id, current.title);
            if (expander != null) {
                // Four parallel resource arrays supply file entries, titles, descriptions and
                // track types, and addTracks combines them.
                String[] fileEntries = resources.getStringArray(filesResourceId);
                String[] titles = resources.getStringArray(titlesResourceId);
                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                // Metadata is copied from the current playlist, so the expanded playlist keeps its
                // id, title, base URL, folder, author and language.
                expander.baseUrl = current.baseUrl;
                expander.folder = current.folder;
                expander.author = current.author;
                expander.language = current.language;
                result = expander.addTracks(fileEntries, titles, descriptions, trackTypes).build();
            }
        }

        return result;
    }

    private void savePlaylist(Playlist current, String filename) {
        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING.
        if (current != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is reused for saving, which is why onDestroy does not cancel it
            // while the status is SAVING.
            loader = new Playlist.PlaylistFile(current);
            if (loader == null) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Keeps the field and the stored preference in step, so in-process reads and readStatus agree.
     */
    private void setStatus(PlaylistStatus newstatus) {
        status = newstatus;
        putStatusPref("STATUS", status);
    }
	
	private void putStatusPref(String key, PlaylistStatus value) {
        SharedPreferences settings = getSharedPreferences(TAG, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor edit = settings.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                edit.commit();
            }
        }
    }
	
	/**
	 * Returns UNKNOWN when no status has been stored yet in the preferences file named by TAG.
	 */
	private static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(TAG, MODE_PRIVATE);

        if (settings != null && settings.contains("STATUS")) {
            value = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return value;
    }

    /**
     * True only while an expand job is in progress and has not yet reached a final status.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers avoid starting a job that would replace the current playlist while another is
     * being built.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Reports a job that is still writing or about to change the playlist that a save would write.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audioplayer_1616208174_571f343de6_PlaylistManager.ACTION_LOAD,
                null, context, Audioplayer_1616208174_571f343de6_PlaylistManager.class);
        intent.putExtra(Audioplayer_1616208174_571f343de6_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 disables the age check, because loadPlaylist only applies a limit when it is
        // greater than 0.
        intent.putExtra(Audioplayer_1616208174_571f343de6_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L); // no age limit
        return intent;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        // Sent only after save returns without an IOException, with the filename so receivers can
        // match their request.
        intent.setAction(INTENT_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(INTENT_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // By the time this is called, the status already holds the error or cancel value that
        // explains the broadcast.
        errorIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Names the preferences file used for status and forms the prefix of every action and
     * broadcast name.
     */
    public static final String TAG = "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208174_571f343de6.PlaylistManager";

    static public String getActionPrefix() {
        return TAG + ".";
    }

    /**
     * Action names are prefixed with TAG, while extra keys are fixed strings that do not depend on
     * TAG.
     */
    static public final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static public final String EXTRA_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";
    static public final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";

    static public final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static public final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static public final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static public final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static public final String EXTRA_FILES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";
    static public final String EXTRA_TITLES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";
    static public final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static public final String EXTRA_STATUS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";
    static public final String EXTRA_PLAYLIST_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * These broadcasts are sent through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    static public final String INTENT_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static public final String INTENT_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static public final String INTENT_ERROR = getActionPrefix() + "broadcast.ERROR";
    static public final String INTENT_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static public final String INTENT_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
}
