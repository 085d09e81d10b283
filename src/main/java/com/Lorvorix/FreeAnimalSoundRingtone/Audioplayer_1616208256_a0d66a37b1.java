/*
 * This activity lists sound tracks, plays them through a bound audio service, and sets a chosen
 * track as ringtone, notification or alarm sound. The playlist is either built here from resource
 * arrays or loaded and expanded by the PlaylistManager service. That service answers through local
 * broadcasts to PlaylistManagerReceiver, which hands each new playlist to refreshAdapter and to
 * the audio service. onStart binds the player service and registers the receivers, and onStop
 * undoes both and saves an expandable playlist. Context menu actions are routed by group id, and
 * ringtone-type actions pass through write-settings and storage permission checks. pendingGroup
 * and pendingItemId carry the user's choice across those system screens.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Main audio player activity.
 */
public class Audioplayer_1616208256_a0d66a37b1 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

    //Constants:
    private static final String FILENAME_PLAYLIST = "Audioplayer_1616208256_a0d66a37b1_playlist.json";
    /**
     * Asset folder set on every playlist built here. Track-info lookup joins it in front of an
     * asset's uri, and setAudioAs passes it to the ringtone service as the audio folder.
     */
    private static final String PLAYLIST_CACHE_PREFIX = "Audioplayer_1616208256_a0d66a37b1/playlist_8";
    /**
     * When the cache service connects, it is given this file as its current file, and
     * FILENAME_SCRAPER_CACHE is loaded there only if missing.
     */
    private static final String FILENAME_CACHE = "audio_cache.dat";
    private static final String FILENAME_SCRAPER_CACHE = "Audioplayer_1616208256_a0d66a37b1_cache.dat";
    /**
     * Ids passed to showDialog. DIALOG_GET_TRACK_INFO is the indeterminate spinner shown while a
     * fetch runs, and DIALOG_TRACK_INFO is the result dialog filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * The repeat mode is stored in this file under PREF_REPEAT_MODE as the enum constant's name.
     * Renaming a RepeatMode constant therefore makes getSavedRepeatMode's valueOf throw
     * IllegalArgumentException for values stored earlier.
     */
    private static final String SHARED_PREFS_NAME = "com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Index of the track the service is asked to play, attached to every play intent sent from
     * here.
     */
    private static final String EXTRA_TRACK_INDEX = "com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY";
    /**
     * Used only when the cache service is not bound: the download request is then delivered by
     * startService instead of a direct call.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD";
    private static final String EXTRA_PLAYLIST_FILENAME = "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME";

    //Ad-related values:
    private static boolean firstLaunch = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //Instance state:
    private String statusText;
    /**
     * True from the moment onTrackInfoLoaded shows the info dialog until its OK button or cancel.
     * It is kept in saved state, and on recreation it makes the playlist reload use a maximum age
     * of 0.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog. It is captured in onSaveInstanceState and re-applied by a
     * posted scrollTo once the description is filled in.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before showDialog so onPrepareDialog can
     * find it, and cleared when the fetch finishes or is cancelled. If it is saved non-null,
     * onCreate treats the restore as an interrupted fetch.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so the spinner's cancel listener and onDestroy can cancel it.
     */
    TrackInfoFetchTask trackInfoTask;
    /**
     * Compared with a live stream's URI by isNewHtml. An equal value makes onPrepareDialog skip
     * the network fetch and show an empty result. It is saved and restored with the instance
     * state, and volatile because it is read across threads.
     */
    volatile String lastHtml;

    //Main data:
    int sourceId = -1;
    /**
     * Decided in onCreate from the track type and file arrays, or restored from state. It governs
     * whether onStop saves the playlist file and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both a playlist and the service exist. onCreate
     * resets it, so only an explicit AutoPlayTrack index starts playback on launch.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause. While it is true, onUserLeaveHint and onDestroy do not send the stop
     * action, so rotating keeps the sound playing.
     */
    private boolean retainingInstance;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and also when refresh is not offered.
     * startRefreshAnimation falls back to startProgressWhenReady in that case, and
     * onCreateOptionsMenu starts the spinner later.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private CacheRefreshTask cacheRefreshTask;
    private CacheEventListener cacheEventListener;

    //Pending action data:
    private int pendingGroup = -1;
    private int pendingItemId = -1;
    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    //Toast:
    private Toast toast = null;

    //System UI visibility flags:
    private int flagA = -536870913;
    private int flagB = -536870913;

    //Feature flags:
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;

    //Broadcast receivers:
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    //Supporting services:
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is raised when bindService is called and serviceBound when the connection
     * arrives. onStart skips binding while either is set, and onStop unbinds if either is set,
     * covering a bind still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;

    //Player view:
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Flipped on each blinkTask run; the next run shows the time view when it is true and hides it
     * otherwise.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private View trackInfoView;

    //Toggles the visibility of the current time text:
    private RepeatingTask blinkTask = new RepeatingTask(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    //Updates the seek bar and current time once a second while playing:
    private Runnable seekBarUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000L);
                    }
                }
            }
        }
    };

    //Toolbar color:
    private int swatchColor;

    //Display rotation when the activity was created:
    private int startRotation = -1;

    //Index of track in intent to autoplay:
    private int autoPlayTrack = -1;

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names read from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1616208256_a0d66a37b1_activity_title);
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which must contain the recycler and contentAdLayout
        // views that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // On connect this reconciles playlists. A service with an empty or missing playlist is
        // given this one. A service holding a matching playlist lends its own instance, so both
        // sides share one object and its current index. A service holding any other playlist keeps
        // it.
        playerConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder is expected to be a ServiceBinder whose serviceRef yields the
                // AudioService; any other binder fails this cast.
                audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                serviceBound = true;
                if (playlist != null && audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                        audioService.setLoadingPlaylist(false);
                    } else if (playlist.matches(servicePlaylist)) {
                        //Use the service's copy of the same playlist:
                        playlist = servicePlaylist;
                        audioService.playerType = 1;
                        audioService.setLoadingPlaylist(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }

                    // An explicit track index from the launching intent takes precedence over a
                    // generic autoplay. As in refreshAdapter, it plays only when the service is
                    // stopped or paused on another playlist, so a recreated screen does not restart
                    // it. Both are cleared so a later reconnect does not start playback again.
                    // Autoplay waits for a playlist; if it arrives later, refreshAdapter performs it.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
                            playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

        cacheConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The cache file is chosen first, then the scraper cache is loaded if it is not
                // already present.
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                cacheBound = true;
                audioCacheService.setCurrentFile(FILENAME_CACHE);
                audioCacheService.loadIfMissing(FILENAME_SCRAPER_CACHE);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // Dropped on disconnect so a stale listener is not kept for a service that is
                // gone.
                cacheEventListener = null;
            }
        };

        //Set up toolbar:
        setToolbarTitle(R.string.Audioplayer_1616208256_a0d66a37b1_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Tells the RecyclerView that its own size does not depend on adapter contents, so item
        // changes do not relayout the recycler itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an id not yet resolved from SoundboardInfo.
        if (sourceId == -1) {
            sourceId = SoundboardInfo.getDefaultId(this);
        }

        // True when a track-info fetch was in progress at save time. Together with
        // showingTrackInfo it forces a fresh playlist load with maximum age 0.
        boolean savedScrapedData = false;

        if (savedInstanceState != null) {
            // These keys must match the ones written in onSaveInstanceState; a mismatch silently
            // yields false, null or 0.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                savedScrapedData = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved status line, such as an error from the audio service, is written back into
            // the title view.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Check if a track should be played automatically:
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to -1 when the extra is absent, which means nothing to autoplay.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Unless the manager is already loading or expanding, expandable playlists are loaded through
        // the PlaylistManager service. The others are built here from the track resource arrays.
        if (!Audioplayer_1616208256_a0d66a37b1_PlaylistManager.isLoadingOrExpanding(this)) {
            //Check if playlist is expandable and build one manually if not:
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_types,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_files);
            if (playlistExpandable) {
                //Playlist is expandable; we will need a menu item to start the PlaylistManager service:
                needRefreshAction = true;

                //Load the playlist file:
                long maxAge = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || savedScrapedData) {
                    maxAge = 0;
                }
                Intent serviceIntent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.action.LOAD", null, this, Audioplayer_1616208256_a0d66a37b1_PlaylistManager.class);
                serviceIntent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
                serviceIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                // The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
                // handled in PlaylistManagerReceiver.
                startService(serviceIntent);
            } else {
                //Build the playlist manually:
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The same asset folder is set on the backup playlist in expandPlaylist, so both builds
                // read the same asset files.
                builder.folder = PLAYLIST_CACHE_PREFIX;

                // addTracks returns the builder, so the result is reassigned before the remaining
                // fields are set.
                builder = builder.addTracks(
                    this,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_files,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_titles,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_descriptions,
                    R.array.Audioplayer_1616208256_a0d66a37b1_track_types
                );
                builder.source = Playlist.PlaylistSource.MANUAL;
                // Modes come from getShuffleMode and getRepeatMode, so a saved repeat preference
                // applies to the local playlist from the start.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                // The playlist exists immediately, so the adapter is filled here. audioService is
                // normally still null at this point, so autoplay waits for onServiceConnected.
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flags are recomputed; on recreation the restored
            // values stand. No playlist is built in this branch, and the list fills when the
            // manager broadcasts its result.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audioplayer_1616208256_a0d66a37b1_track_types,
                        R.array.Audioplayer_1616208256_a0d66a37b1_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running when the activity is recreated keeps its spinner.
            if (Audioplayer_1616208256_a0d66a37b1_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys pressed on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);

        //Save the display rotation so we know whether it has changed when the activity is paused:
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
    }

    private static String getEventKey() {
        // Yields "soundboard_event".
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reread on every start, so a preference change made elsewhere applies when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once. serviceBinding covers the gap before onServiceConnected, so a quick restart
        // does not issue a second bindService.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // BIND_AUTO_CREATE creates the service if it is not running. The extra marks player
            // type 1, the same value this class sets on audioService.playerType.
            Intent serviceIntent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.soundboard.action.START", null, this, SoundboardService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 1);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        //Set up receiver for broadcast intents from the audio service:
        if (audioServiceReceiver == null) {
            // These are LocalBroadcastManager registrations, so only broadcasts sent inside this
            // process reach the receiver.
            IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.POSITION_CHANGED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.TRACK_CHANGED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        //Set up ringtone service callbacks:
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //Set up playlist services receiver:
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen only the ad is refreshed; the playlist itself is not
        // reloaded.
        if (playlistExpandable) {
            AdHelper.refresh();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        //If playing and the rotation has not changed, send the stop action to the service:
        if (audioService != null && audioService.isPlaying()) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                int rotation = display.getRotation();
                if (startRotation == rotation) {
                    // The stop request goes through startService with the action string the
                    // service supplies, addressed to the service's own class.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
        }

        // The first fully visible row is stored so refreshAdapter can scroll back to it. The
        // retain flag is reset after that, so a later non-configuration destroy will stop playback
        // again.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adContainer);
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves through Home or a similar route. Playback is stopped unless
        // a configuration change is retaining the instance.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while an expansion runs, because expandPlaylist asks the manager to save after
        // expanding.
        if (playlistExpandable && !Audioplayer_1616208256_a0d66a37b1_PlaylistManager.isExpanding(this)) {
            //Save the current state of the playlist for next time:
            savePlaylistFile();
        }

        // Cancelling makes the task's loop end early through its isCancelled checks.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        //Unbind the player service, also while its connection is still pending:
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        //Clean up the receiver for intents from the audio service:
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        //Clean up the receiver for intents from the ringtone service:
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        //Clean up the receiver for intents from the playlist services:
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so they are looked up again after the next start. stopRefreshAnimation
        // also clears startProgressWhenReady; onCreate restarts the spinner if the activity is
        // rebuilt mid-expansion.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // Stops playback on a real destroy. onRetainCustomNonConfigurationInstance has already run
        // by this point during a configuration change, so rotation skips the stop.
        if (audioService != null && !retainingInstance && audioService.isPlaying()) {
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }

        //Clean up dialogs:
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Raised before delegating, so onDestroy, which follows during the same configuration
        // change, sees it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null. Its presence on restore is what marks an interrupted fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    //============================================================================================
    //Main helper methods:
    private void expandPlaylist() {
        // Sends EXPAND with the four track resource ids and the playlist file name. Before that,
        // it places a manual backup playlist in the manager's static current playlist. The spinner
        // runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1616208256_a0d66a37b1_PlaylistManager.class);
        //Include a manual playlist as a backup:
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_CACHE_PREFIX;
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audioplayer_1616208256_a0d66a37b1_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616208256_a0d66a37b1_track_files);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616208256_a0d66a37b1_track_titles);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1616208256_a0d66a37b1_track_descriptions);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616208256_a0d66a37b1_track_types);

        intent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
        // With this set, the manager saves the expanded playlist itself. That is why onStop and
        // the PLAYLIST_EXPANDED handler do not save again.
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and otherwise swaps its playlist. It then restores the
     * list position and runs any pending autoplay. Autoplay happens only when the service is
     * stopped, or paused on another playlist.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        //If the adapter hasn't been set up yet, set it up:
        int rowResId = R.layout.audio_list_row_audioplayer_1616208256_a0d66a37b1;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowResId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        //Start a pending autoplay:
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Example: if the service is paused on a playlist matching this one, neither
                // branch plays. autoPlayTrack is still cleared, so the user's paused position
                // survives.
                boolean shouldSetSelection = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                } else if (audioService.isPaused() && !shouldSetSelection) {
                    //Even though it was paused, it is not playing the current playlist.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean shouldSetSelection = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !shouldSetSelection) {
                    //Even though it was paused, it is not playing the current playlist.
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    //============================================================================================
    //Player helper methods:
    @Override
    public final void onPlaylistItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist's current index, then looks the item up through the adapter. Without an
     * adapter, an item or a service, nothing is sent. Otherwise the service gets this playlist and
     * a play intent for the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        //Load the current track:
        AudioItem audioItem;
        // recyclerView is assumed non-null here; it is assigned in onCreate before any caller can
        // run.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        } else {
            audioItem = null;
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
            audioService.setLoadingPlaylist(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);

            //Clear the track title view so that it is looked up again:
            trackTitleView = null;

            // The play intent doubles as the bind intent when no connection exists yet, and
            // serviceBinding is raised so onStart does not bind again.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, then persists it. Menu entries pass a null
     * message and change silently; the repeat indicator passes text and shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String displayMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                // commit writes synchronously, so the next getSavedRepeatMode already sees the new
                // name.
                editor.commit();
            }
        }

        //Show the new mode to the user:
        if (displayMessage != null && displayMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(displayMessage);
                toast.show();
            }
        }
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The stored value defaults to OFF when nothing was saved, so the fallbacks below run only
        // when no preferences object is returned.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The local starts as SEQUENTIAL, so this returns SEQUENTIAL in every case. Built
        // playlists and the receivers therefore always get sequential order.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name; an absent key yields OFF.
            return Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    //============================================================================================
    //Playlist helper methods:
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    editor.commit();
                }
            }
        }
    }

    //Options menu methods:
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.soundboard_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the repeat submenu entry for the current mode; OFF and any unlisted mode map to
        // repeat_mode_off.
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                consumed = true;
                // This item always answers with the no-current-track toast and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The position is saved first so refreshAdapter restores the same row once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.repeat_mode_off: {
                // The repeat entries are consumed only when a playlist exists; otherwise the item
                // falls through to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.share: {
                String postStr = "";
                // The share text comes from the service's track title, unless it equals the
                // no_track string, plus the URI of a remote item. Without anything playing it
                // comes from the local current item. If both yield nothing, the source name is
                // used.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    // A title equal to the no_track string counts as no title, so the share text
                    // is not built from that placeholder.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        postStr = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        // A single space separates the title text from the remote URI, and is
                        // added only when title text exists.
                        if (postStr.length() > 0) postStr += " ";
                        postStr += currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    postStr = getNowPlayingText(playlist.getCurrentItem());
                }
                if (postStr.length() == 0) {
                    postStr = getString(R.string.listening_to, SoundboardInfo.getName(this, sourceId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, postStr);
                startActivity(shareIntent);
                consumed = true;
            	break;
            }
            default: {
            }
        }

        if (consumed) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds a playlist matching this one, whether or not it is actually
        // playing.
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    @Override
    public final void onCreatePlaylistItemMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist row index; -1 skips handling and goes straight to super.
        int index = item.getItemId();
        if (index != -1) {
            boolean handled = true;
            switch (item.getGroupId()) {
                case 1: //Ringtone
                    if (showRingtoneMenu) {
                        // Without WRITE_SETTINGS, requestWriteSettings explains and opens the
                        // system screen. onActivityResult resumes with the same group and row once
                        // the permission is there.
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2: //Notification
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3: //Alarm
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4: {
                    //Share:
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String postStr = getNowPlayingText(audioItem);
                                // An item with neither title nor URI gives empty text, so the
                                // source name is shared instead.
                                if (postStr.length() == 0) {
                                    postStr = getString(R.string.listening_to, SoundboardInfo.getName(this, sourceId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, postStr);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    //Track info:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(index);
                        if (infoItem != null) {
                            // Stored before showDialog because onPrepareDialog reads it to decide
                            // which fetch to start.
                            pendingItem = infoItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                }
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        // Only cacheable items that are not live streams can be queued for
                        // download.
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            //Create a pending intent to play the track once it is downloaded:
                            int playNowRequestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.audio.action.PLAY", null, Audioplayer_1616208256_a0d66a37b1.this, SoundboardService.class);
                            intent.putExtra(EXTRA_TRACK_INDEX, index);
                            intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                            if (playlist != null) {
                                intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1616208256_a0d66a37b1_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TITLE", title);
                            }
                            // The play intent carries a PendingIntent that starts a LOAD of
                            // FILENAME_PLAYLIST in the PlaylistManager service.
                            Intent loadPlaylistIntent = Audioplayer_1616208256_a0d66a37b1_PlaylistManager.createLoadIntent(Audioplayer_1616208256_a0d66a37b1.this, FILENAME_PLAYLIST);
                            int loadPlaylistRequestCode = RequestCodes.next();
                            PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(Audioplayer_1616208256_a0d66a37b1.this, loadPlaylistRequestCode, loadPlaylistIntent, 0);
                            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPendingIntent);
                            PendingIntent playNowPendingIntent = PendingIntent.getService(Audioplayer_1616208256_a0d66a37b1.this, playNowRequestCode, intent, 0);

                            //Queue up the track for download:
                            if (playNowPendingIntent != null) {
                                //If the service is connected, use it directly:
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playNowPendingIntent);
                                } else {
                                    // Fallback when the cache service is not bound: the same
                                    // request is sent as a DOWNLOAD intent, with autoplay on and
                                    // the play PendingIntent attached.
                                    Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                    downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                                    downloadIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT", playNowPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audioplayer_1616208256_a0d66a37b1.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            // Plain download with no autoplay, sent directly or by intent as for
                            // group 11.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent intent = new Intent(ACTION_CACHE_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancellation needs a bound cache service; there is no intent fallback for
                    // it.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 15: //Play
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pauses only when the row is the current track of a playlist the service
                    // holds; other rows are ignored.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setLoadingPlaylist(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17: {
                    // Same rule as pause: only the service's current track of a matching playlist
                    // is stopped.
                    if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 1;
                        audioService.setLoadingPlaylist(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // If the row is the service's current track, its position is reset before
                        // its cache progress is cleared. For any other row only the progress is reset
                        // to 0. The list is redrawn either way, as long as something changed.
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 1;
                            audioService.setLoadingPlaylist(false);
                            audioService.resetPosition();
                            if (audioCacheService != null) {
                                // Progress is keyed by the playlist's item key, not the URI used
                                // by the other cache calls.
                                audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemKey(index), 0);
                            changed = true;
                        }
                        if (changed) {
                            //Update UI:
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached copy directly when bound, otherwise through a
                            // DELETE intent carrying the URI.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Records the choice, then checks storage permission. If it is missing, either a rationale
     * dialog leads to the request or the request is made directly. The group is used as the
     * request code, so onRequestPermissionsResult can map 1, 2 or 3 back to a ringtone type. If
     * granted, the sound is set at once and the pending state cleared.
     */
    private void setAudioWithPermission(int group, int index) {
        pendingGroup = group;
        pendingItemId = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //Permission is not granted.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                //Show an explanation first.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int option) {
                                switch (option) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code is pendingGroup, which still holds the
                                        // group recorded above.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1616208256_a0d66a37b1.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroup
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining or dismissing the rationale drops the pending
                                        // action, as does the cancel listener below.
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                    default:
                                        pendingGroup = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingGroup = -1;
                                pendingItemId = -1;
                            }

                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        group
                );
            }
        } else {
            //Permission has already been granted.
            switch (group) {
                case 1: {
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingGroup = -1;
            pendingItemId = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, buttonListener)
                .setNegativeButton(android.R.string.cancel, buttonListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        boolean handled = true;
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingGroup = -1;
        pendingItemId = -1;
    }

    /**
     * Stores the pending action and asks before leaving the app. Accepting opens the system
     * write-settings screen with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int group, int index) {
        pendingGroup = group;
        pendingItemId = index;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int option) {
                        switch (option) {
                            case DialogInterface.BUTTON_POSITIVE:
                                //Open the system screen for granting the write settings permission:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open directly on this
                                // app's entry.
                                intent.setData(Uri.parse("package:com.Lorvorix.FreeAnimalSoundRingtone"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                            default:
                                pendingGroup = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingGroup = -1;
                        pendingItemId = -1;
                    }

                }
        );
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for this permission, so it is treated as
        // granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    //Dialog methods:
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner cancels the fetch and removes the dialog, but
                            // only while a task is recorded.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        }
                    }
                );
                break;
            }
            case DIALOG_TRACK_INFO: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both OK and cancel clear the flag, so a later save no longer
                                // reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
                break;
            }
        }
        if (dialog == null) {
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Filled only while showingTrackInfo is set; otherwise the view keeps whatever it last
            // showed.
            if (showingTrackInfo && trackInfoView != null) {
                //Title is always present:
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleTextView.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title string instead.
                        titleTextView.setText(getString(R.string.track_has_no_title));
                    }
                }

                //Individually hide or show elements based on availability:
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The saved offset is applied through post, so it runs after the text
                        // change has been handled rather than during this call.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GET_TRACK_INFO) {
            // Three paths follow. A live stream with a new URI is fetched with MediaLoader. A
            // repeated live stream URI goes straight to an empty result. Any other item reads
            // metadata from its asset file or its URL.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // A failed fetch records the URI in lastHtml, so the next request for
                        // the same stream skips the fetch.
                        MediaLoader loader = new MediaLoader(new AudioItemDownloadListener(this, item));
                        trackInfoTask = loader;
                        loader.execute(item.uri);
                    } else {
                        onTrackInfoLoaded(item, DownloadResult.empty());
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback callback = new AudioItemTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetOpenTask assetTask = new AssetOpenTask(callback);
                        trackInfoTask = assetTask;
                        AssetFileDescriptor afd;
                        try {
                            String filename = item.uri;
                            // The asset path is the playlist folder, a slash and the uri; for
                            // example, folder "f" and uri "a.mp3" give "f/a.mp3". An empty folder
                            // leaves the uri as is.
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            // openFd throws an IOException when the asset is missing or stored
                            // compressed. The catch clears the fetch state and posts
                            // ShowAudioItemInfoRunnable for the item instead.
                            afd = this.getAssets().openFd(filename);
                            assetTask.execute(afd);
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowAudioItemInfoRunnable(this, item));
                            }
                        }
                    } else {
                        UrlMetadataTask metadataTask = new UrlMetadataTask(callback);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(item.uri);
                    }
                }
            } else {
                // With no pending item, as after recreation without one, the spinner is removed
                // through a post, so removal happens after the current show completes.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the fetch state, then does the UI work through the handler, which was created on the
     * main thread with the activity. That work closes the spinner, builds the title and stream
     * statistics, clears artist, album and year, and shows the result dialog.
     */
    void onTrackInfoLoaded(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // DownloadResult.empty() is recognised by reference, so only that very
                    // instance counts as no data.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String songTitle = result.getSongTitle();
                        if (songTitle.length() > 0) {
                            // With item title "Lion" and song title "Roar", the title becomes
                            // "Lion", two line separators, then "Roar".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        StringBuilder results = new StringBuilder();

                        //Server online / offline:
                        results.append(getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        results.append(lineSeparator);

                        //Listeners:
                        results.append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners));
                        results.append(lineSeparator);
                        results.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
                        results.append(lineSeparator);
                        results.append(getString(R.string.metadata_max_listeners, result.maxListeners));
                        results.append(lineSeparator);

                        //Bit-rate:
                        results.append(getString(R.string.metadata_bitrate, result.bitrate));

                        trackInfoShoutcast = results.toString();
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description always comes from the item itself, whatever the fetch
                    // returned.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String html) {
        // True for a non-null value that differs from lastHtml. For example, with lastHtml equal
        // to a stream's URI, a second request for that stream returns false and skips the fetch. A
        // null URI always returns false.
        return html != null && !html.equals(lastHtml);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                //Returned from the write settings screen:
                if (canWriteSettings()) {
                    if (pendingGroup != -1 && pendingItemId != -1) {
                        setAudioWithPermission(pendingGroup, pendingItemId);
                    }
                    break;
                } else {
                    pendingGroup = -1;
                    pendingItemId = -1;
                    break;
                }
            }
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    //Track methods:
    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none.
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: storage mounted, playlist present, row valid, not a live stream,
     * telephony for ringtones. The first failure shows its own toast. Otherwise SetRingtoneService
     * gets the item, the folder and the type, and reports back to SetRingtoneReceiver.
     */
    private void setAudioAs(int index, int type) {
        //Check to see if there is a usable external storage location to write the file:
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    //Live streams cannot be set:
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getTypeName(type)),
                            Toast.LENGTH_LONG
                        ).show();
                    } else {
                        //A ringtone is only useful on a device with telephony:
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            //External storage is not available:
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used by this class have names; any other value throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }

    private static boolean isStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        // Only the fully mounted read-write state counts; MEDIA_MOUNTED_READ_ONLY and the rest
        // fail.
        return (Environment.MEDIA_MOUNTED.equals(storageState));
    }

    /**
     * Joins the optional parts inside parentheses after the title. For example, title "Lion",
     * album "Wild" and year "2001" give "Lion (Wild, 2001)". A remote item appends a space and its
     * URI. Without a title, the URI alone is used; with neither, the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String postStr = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String year = item.year;
                String shoutcast = item.shoutcast;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasBitrate = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasYear || hasBitrate) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", ";
                            title += year;
                        }
                        if (hasBitrate) {
                            title += ", ";
                            title += shoutcast;
                        }
                    } else if (hasYear) {
                        title += year;
                        if (hasBitrate) {
                            title += ", ";
                            title += shoutcast;
                        }
                    } else if (hasBitrate) {
                        title += shoutcast;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                postStr = title;
            } else {
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    postStr = item.uri;
                }
            }
        }

        // Text that is still empty stays empty, so callers can test length() == 0 and fall back to
        // the source name.
        return postStr.length() > 0 ? getString(R.string.listening_to, postStr) : "";
    }

    //Player methods:
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 1;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audioplayer_1616208256_a0d66a37b1.this, audioService.getClass());
                    // getCurrentIndex can be -1 when no row is selected, and that value is sent as
                    // is.
                    intent.putExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 1);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                //The new shuffle mode is not applied:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, saving each step and showing
                // its toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the item exists. Otherwise it
     * records the request, and onCreateOptionsMenu starts the spinner once the item is inflated.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred request too, so a menu created later does not start a spinner that was
     * already stopped.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    //============================================================================================
    //Files:
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.action.SAVE", null, this, Audioplayer_1616208256_a0d66a37b1_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, FILENAME_PLAYLIST);
        Audioplayer_1616208256_a0d66a37b1_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean cachedFileExists(String path) {
        // Requires a bound cache service and a non-empty path, which the service maps to a file
        // location. Called from CacheRefreshTask on its background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    //============================================================================================
    //UI:
    private void showStatusText(String text) {
        // Kept in statusText as well, so the text survives recreation through saved state.
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 is ignored, so the previous colour stays.
        if (color != -1) {
            swatchColor = color;
        }
    }

    //============================================================================================
    //Broadcast receivers:
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which moves the bar to the start.
                    int seekPos = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                //Nothing to update.
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.TRACK_CHANGED".equals(action)) {
                //Nothing to update.
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered only between onStart and onStop; both outcomes from SetRingtoneService are
         * received and take no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
                //Nothing to do.
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR".equals(action)) {
                //Nothing to do.
            }
        }
    }

    //Receives the status of loading, expanding and saving the playlist file:
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        //Keeps the service's current track selected in the new playlist and hands the playlist to the service:
        private void restoreSelection(Playlist newPl) {
            // The caller has already made playlist the new one, so isSame compares the service's
            // object with it. If the service holds a different object that matches neither, it
            // returns without handing over. Otherwise the service's current track is located in
            // the new playlist, first by index, then by item, then by URI.
            if (audioService != null && newPl != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.ensureLoaded();
                    if (!servicePlaylist.isSame(playlist)) {
                        if (!servicePlaylist.matches(newPl)) {
                            return;
                        }
                        int newIndex = servicePlaylist.getCurrentIndex();
                        // Example: the service plays row 4, and the new list has one track
                        // inserted earlier. Row 4 now holds another item, indexOf finds the track
                        // at 5, and 5 becomes current.
                        if (newIndex == -1 || !AudioItem.same(newPl.getItem(newIndex), audioService.getCurrentItem())) {
                            //See if the track is in the new playlist:
                            AudioItem curItem = audioService.getCurrentItem();
                            if (curItem != null) {
                                newIndex = newPl.indexOf(curItem);
                                if (newIndex == -1) {
                                    newIndex = newPl.indexOfUri(curItem.uri);
                                }
                            } else {
                                newIndex = -1;
                            }
                        }
                        if (newPl.isValidIndex(newIndex)) {
                            newPl.setCurrentIndex(newIndex);
                        }
                    }
                    // The service's playback state is copied so the new playlist reflects whether
                    // the track is playing or paused.
                    newPl.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPl);
                audioService.playerType = 1;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // newTrack is computed before the field is replaced, so it is true when the
                // service has no playlist or one matching the old one. With no service it stays
                // false, and the later audioService calls are skipped.
                boolean newTrack = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.matches(playlist)) {
                        newTrack = true;
                    }
                }
                // The repeat and shuffle modes are read before the swap, then applied to the
                // loaded playlist, so a reload does not reset them.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPl = Audioplayer_1616208256_a0d66a37b1_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreSelection(playlist);
                    //Load the adapter with data, and restore the position of the list:
                    refreshAdapter();
                    // A loaded playlist is saved back at once, carrying the modes and selection
                    // just applied.
                    savePlaylistFile();
                    if (newTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //Build the playlist instead:
                expandPlaylist();
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving here, since the manager was asked to
                // save after expanding; the spinner is stopped at the end.
                boolean newTrack = false;
                if (audioService != null) {
                    Playlist otherPlaylist = audioService.getPlaylist();
                    if (otherPlaylist == null || otherPlaylist.matches(playlist)) {
                        newTrack = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPl = Audioplayer_1616208256_a0d66a37b1_PlaylistManager.getCurrentPlaylist();
                if (newPl != null) {
                    playlist = newPl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreSelection(playlist);
                    //Load the adapter with data, and restore the position of the list:
                    refreshAdapter();
                    if (newTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 1;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //Nothing to do.
            } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208256_a0d66a37b1.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only an expansion failure stops the spinner; load and save errors
                            // leave the screen unchanged.
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    //Brings the cache states of the playlist items up to date:
    final class CacheRefreshTask extends AsyncTask<Object, String, Boolean> {

        /**
         * Must be set before execute: doInBackground reads the activity's playlist and services
         * through it, off the main thread.
         */
        Audioplayer_1616208256_a0d66a37b1 owner;

        @Override
        protected final Boolean doInBackground(Object[] params) {
            // Only used for the null check; the loops read owner.playlist directly on each pass.
            Playlist newPl = owner.playlist;
            boolean anyChanged = false;
            if (newPl != null && owner.audioCacheService != null) {
                boolean keepCachedFiles = CacheSettings.keepCachedFiles();
                boolean downloadQueuedItems = CacheSettings.downloadQueuedItems();
                // With a service, each row's cache entry is reconciled and the service's current
                // track gets a live state. Without one, only the pinned and downloaded entries are
                // reconciled.
                if (owner.audioService != null) {
                    boolean servicePlaylistIsThis = owner.playlist.matches(owner.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and the later checks also require servicePlaylistIsThis.
                    AudioItem curItem = servicePlaylistIsThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = owner.playlist.size();
                    // isCancelled is tested on every pass, so the cancel issued in onStop ends the
                    // loop early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem curr = owner.playlist.getItem(i);
                        if (curr != null) {
                            String uri = curr.uri;
                            boolean isInList = curr.matches(curItem);
                            if (owner.audioCacheService.isTracked(uri)) {
                                //Find out the actual state of the item in the cache:
                                CacheItem item = owner.audioCacheService.getCacheItem(uri);
                                // A pinned entry stays pinned only if cached files are kept and
                                // its file still exists; otherwise it is unpinned. An unpinned
                                // DOWNLOADED entry becomes pinned in that same case, and otherwise
                                // falls back to NONE.
                                if (item.pinned) {
                                    //The cached file is no longer usable:
                                    if (!(keepCachedFiles && owner.cachedFileExists(item.filePath))) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && owner.cachedFileExists(item.filePath)) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                                CacheItem.CacheState state = item.state;
                                // With downloadQueuedItems set, queued items are queued again. Live
                                // streams and items that are not downloadable are excluded.
                                if (downloadQueuedItems && state == CacheItem.CacheState.QUEUED) {
                                    if (curr.isCacheable() && !curr.type.isLiveStream()) {
                                        owner.audioCacheService.download(curr.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylistIsThis || !isInList)) {
                                    //Not the current track any more:
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    anyChanged = true;
                                }
                            }
                            // The current track becomes STREAMING or PLAYING while the service
                            // plays, and PAUSED while paused; a stopped service leaves its state
                            // as is.
                            if (servicePlaylistIsThis && isInList) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    anyChanged = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int len, i;
                    // Same reconciliation as above, without any playing-state updates, because no
                    // service is available.
                    for (i = 0, len = owner.playlist.size(); i < len && !isCancelled(); i++) {
                        AudioItem curr = owner.playlist.getItem(i);
                        if (curr != null) {
                            String uri = curr.uri;
                            if (owner.audioCacheService.isTracked(uri)) {
                                CacheItem item = owner.audioCacheService.getCacheItem(uri);
                                if (item.pinned) {
                                    if (!(keepCachedFiles && owner.cachedFileExists(item.filePath))) {
                                        owner.audioCacheService.setPinned(uri, false);
                                        anyChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCachedFiles && owner.cachedFileExists(item.filePath)) {
                                        owner.audioCacheService.setPinned(uri, true);
                                    } else {
                                        owner.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            // True when any state or pin change was made, which tells onPostExecute to redraw.
            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean anyChanged) {
            // The list is redrawn only when something changed, the task was not cancelled and the
            // recycler still exists.
            if (!isCancelled() && anyChanged && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }
}
