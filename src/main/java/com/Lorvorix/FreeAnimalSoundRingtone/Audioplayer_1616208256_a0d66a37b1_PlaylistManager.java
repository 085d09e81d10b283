/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept in a status field that is
 * also written to shared preferences, so the static is...() helpers can check it from other
 * components. A load reads a file through Playlist.PlaylistFile, checks its age and makes the
 * result the static current playlist. An expand needs that current playlist: it builds a larger
 * one from it plus string-array resources, and may save it afterwards. A cancel is handled on the
 * main thread in onStartCommand, and the worker checks for it after each load or build.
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

public class Audioplayer_1616208256_a0d66a37b1_PlaylistManager extends IntentService {

    /**
     * Set to true by a cancel request on the main thread and read on the worker thread, hence
     * volatile; nothing in this class sets it back to false.
     */
    private volatile boolean cancelled;

    /**
     * The last stage reached; setStatus keeps it equal to the value persisted under "STATUS", and
     * error and not-loaded broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The PlaylistFile of the latest load or save; onStartCommand and onDestroy mark it cancelled
     * from the main thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so the playlist outlives this service instance; the load and expand paths replace it
     * only on success, before they broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * Shared prefix of the action and broadcast names below, which call it during class
     * initialization; the EXTRA keys use their own literal prefix.
     */
    public static String getActionPrefix() {
        return "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.";
    }

    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get them,
     * each with CATEGORY_DEFAULT.
     */
    public static final String BROADCAST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Holds PlaylistStatus.name(), never the enum itself.
     */
    public static final String EXTRA_STATUS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";
    /**
     * Missing means one day; 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * IDs of string-array resources for an expand; a missing extra reads as 0, which
     * Resources.getStringArray rejects with NotFoundException.
     */
    public static final String EXTRA_FILES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1616208256_a0d66a37b1_PlaylistManager() {
        super("Audioplayer_1616208256_a0d66a37b1_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before any queued intent reaches onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } // end onCreate()


    @Override
    public void onDestroy() {
        // A running load is marked cancelled when the service is destroyed, but a save is left
        // alone because status is SAVING.
        if (status != PlaylistStatus.SAVING  &&  this.loader != null)
                if (this.loader.isPending() || this.loader.isRunning())
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;

        if (this.builder != null  &&  (this.builder.isPending() || this.builder.isRunning()))
            this.builder.cancel();

        super.onDestroy();
    } // end onDestroy()


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the load or expand now running; super still queues it, and
        // onHandleIntent then ignores it.
        if (intent != null  &&  ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;

            if (this.loader != null)
                this.loader.state = Playlist.PlaylistFile.State.CANCELLED;
            if (this.builder != null)
                this.builder.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    } // end onStartCommand()


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the read, so isLoadingOrExpanding reports true while it runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Nothing is read; the error broadcast carries no filename when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Read the file.
                final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the read because loadPlaylist returns null on cancellation, and
                // that must not be reported as not loaded; a builder left from an earlier expand
                // also counts if it was cancelled.
                if (this.cancelled  || (this.loader != null  && this.loader.isCancelled())  || (this.builder != null  && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    // Set before the broadcast so receivers can call getCurrentPlaylist() at once.
                    setCurrentPlaylist(loadedPlaylist);

                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    // The reason is in status as set by loadPlaylist: NOT_FOUND, STALE or
                    // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                    // without throwing.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra(EXTRA_STATUS, this.status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist originalPlaylist = getCurrentPlaylist();
                // An expand without a successful earlier load fails here.
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = originalPlaylist.id;

                final String filename;
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                final boolean doSave;
                // A null filename passes this test ("".equals(null) is false), so doSave can be
                // true; savePlaylist then rejects the null name with ERROR_SAVING.
                if ("".equals(filename)  || !intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    doSave = false;
                else
                    doSave = true;

                final Playlist playlist;

                // A cancel that came before the build stops here with nothing built.
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    playlist = null;
                    return;
                } else if (originalPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Seeded with the original id and title and its existing fields, then
                        // addTracks appends the four resource arrays in extra order.
                        this.builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);

                        if (this.builder != null) {
                            final String[] files = res.getStringArray(filesResID);
                            final String[] titles = res.getStringArray(titlesResID);
                            final String[] descriptions = res.getStringArray(descriptionsResID);
                            final String[] trackTypes = res.getStringArray(trackTypesResID);

                            this.builder.title = originalPlaylist.title;
                            this.builder.files = originalPlaylist.files;
                            this.builder.description = originalPlaylist.description;
                            this.builder.trackTypes = originalPlaylist.trackTypes;
                            playlist = this.builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;

                // A cancel during the build is only seen after build() returns, and the built
                // playlist is then dropped.
                if (this.builder != null  && this.builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    // Ordering: AudioService, then current playlist, then broadcast, then an
                    // optional save, so receivers get EXPANDED before SAVED or ERROR.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist, which becomes current below.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        setCurrentPlaylist(playlist);

                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (doSave)
                        savePlaylist(playlist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current; if none was ever loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    } // end onHandleIntent()


    /**
     *  Creates/populates a Playlist from a configuration file.
     *
     * @param filename The config file to use.
     * @param expiryMillis The maximum age of the file; 0 or less means no limit.
     *
     * @return A Playlist object containing the track information in the configuration file.
     */
    private Playlist loadPlaylist(final String filename, final long expiryMillis) {
        // Returns null on cancel, failure, a missing file or a stale file; only a fresh file
        // yields a playlist, and status shows which case applied.
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistFile();
        if (this.loader != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the age.
                final long now = System.currentTimeMillis();
                this.loader.load(this, filename);

                if (!this.loader.isCancelled()  &&  !this.loader.isFailed()) {
                    final long age = now - this.loader.timestamp;
                    // Example: with expiryMillis 86,400,000 and a timestamp 90,000,000 ms before
                    // now, age exceeds the limit and the file is STALE; a timestamp in the future
                    // gives a negative age and is stale too.
                    if (expiryMillis > 0  &&  (age < 0  || age > expiryMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = this.loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService hears about the playlist before onHandleIntent makes it
                        // current.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (final FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    } // end loadPlaylist()


    private void savePlaylist(final Playlist playlist, final String filename) {
        // Shared by ACTION_SAVE and expand-then-save; a missing playlist or name ends in
        // ERROR_SAVING and an error broadcast.
        if (playlist == null  ||  filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field, so a cancel arriving now targets this save's PlaylistFile.
        this.loader = new Playlist.PlaylistFile(playlist);
        try {
            if (this.loader != null) {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            }
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    } // end savePlaylist()


    /**
     * The field serves this instance's broadcasts; the persisted copy serves readStatus in other
     * components.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        persistStatus("STATUS", status);
    }

    private void persistStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences sp = getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, which is acceptable on the worker thread and
                // means a readStatus call right after sees the new value.
                editor.commit();
            }
        }
    } // end persistStatus()

    private static PlaylistStatus readStatus(final ContextWrapper context) {
        // Returns UNKNOWN when nothing is stored. A stored name that is not a PlaylistStatus makes
        // valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = context.getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager", MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    } // end readStatus()


    /**
     * The stored status outlives the service, so this reflects the last stage written, even after
     * the service has stopped.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
    }


    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
    }


    /**
     * Sets the max age to 0, which turns off the age check that would otherwise default to one
     * day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1616208256_a0d66a37b1_PlaylistManager.class);
        intent.putExtra(Audioplayer_1616208256_a0d66a37b1_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audioplayer_1616208256_a0d66a37b1_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    private void broadcastSaved(final String filename) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    } // end broadcastSaved()


    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    } // end broadcastError()

} // end class Audioplayer_1616208256_a0d66a37b1_PlaylistManager
