/*
 * Shows a list of sound tracks, plays them through a bound audio service, and lets the user set a
 * track as ringtone, notification or alarm sound, or share it. In onCreate the playlist is either
 * built straight from resource arrays or requested from a playlist manager service, whose local
 * broadcasts later hand the loaded or expanded playlist back through PlaylistManagerReceiver.
 * onStart binds the audio service and registers three local receivers, and onStop unbinds and
 * unregisters them, so each start is paired with one stop. The activity and the audio service work
 * on the same Playlist; the service connection, playTrack and syncServicePlaylist keep the two
 * pointing at matching lists. Setting a sound runs a chain of permission checks that parks the
 * menu type and row in pendingType and pendingTrackIndex until a result callback resumes it.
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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport and indicator buttons and its own
 * row-click and row-menu listener for the PlaylistAdapter it creates, so every row and button
 * event arrives in this class.
 */
public class Audioplayer_1616208184_e1658dd910 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

  private static boolean isFirstLaunch = true;

  /**
   * Static, so every instance of this activity shares one checker; isParentReachable asks it about
   * the parent labelled "material".
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
      return parentResolver.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
      return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audioplayer_1616208184_e1658dd910_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The local broadcast manager to register and unregister receivers
   */
  private LocalBroadcastManager localBroadcastManager;

  /**
   * The AudioService instance
   */
  private AudioService audioService;
  /**
   * The AudioCacheService instance
   */
  private AudioCacheService audioCacheService;

  /**
   * Each receiver is non-null only between its registration in onStart and its unregistration in
   * onStop; onStart's null check keeps a receiver from being registered twice.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;

  /**
   * onStop cancels this task with interruption and clears the field, so a sync never outlives the
   * visible activity.
   */
  private CacheSyncTask cacheSyncTask;
  private ServiceTask serviceTask;

  private Playlist playlist;

  /**
   * Replaced in onStart with the value from PodcastPreferences; the service itself is always
   * handed player type 1 by this activity.
   */
  private PlayerType playerType = PlayerType.STREAM;

  /**
   * The swatch reported when the toolbar swatch is ready
   */
  private int toolbarSwatch;
  /**
   * -1 means no soundboard chosen yet; onCreate replaces it with SoundboardInfo's default id,
   * whose name fills the share text when no track text is available.
   */
  int soundboardId = -1;
  /**
   * The view containing the track info
   */
  private View trackInfoView;
  /**
   * The view's scrollY is saved and restored if the orientation changes
   */
  int trackInfoScrollY;
  /**
   * The track info title
   */
  String trackInfoTitle;
  /**
   * The track info album
   */
  String trackInfoAlbum;
  /**
   * The track info artist
   */
  String trackInfoArtist;
  /**
   * The track info year
   */
  String trackInfoYear;
  /**
   * The track info shoutcast info
   */
  String trackInfoShoutcast;
  /**
   * The track info description
   */
  String trackInfoDescription;
  /**
   * The item whose track info is being fetched
   */
  AudioItem pendingTrackInfoItem;
  /**
   * A background task to fetch track info
   */
  TrackInfoFetchTask trackInfoTask;
  /**
   * The stream url whose track info could not be fetched last; it is saved with the instance state
   */
  volatile String lastHtml;
  /**
   * True when the track resources must be expanded by the playlist manager; it decides whether
   * onCreate loads a saved playlist file, whether onStop saves the playlist, and whether onRestart
   * refreshes the ad.
   */
  private boolean playlistExpandable;
  /**
   * When this is true start playback as soon as the service and playlist are ready
   */
  private boolean startPlaybackPending;
  /**
   * True if the instance is going to be retained; e.g., if the orientation is changed
   */
  private boolean retainingInstance;
  /**
   * The recycler view
   */
  protected RecyclerView recyclerView;
  /**
   * The layout manager for the recycler view
   */
  protected LinearLayoutManager layoutManager;
  /**
   * (Re)load playlist menu item; null if menu has not been created
   */
  private MenuItem refreshMenuItem;
  /**
   * True if show refresh progress as soon as the refresh menu item is ready
   */
  private boolean startProgressWhenReady;
  /**
   * True if the refresh item is in the action menu (set in onCreateOptionsMenu)
   */
  private boolean needRefreshAction;
  /**
   * True if the activity is displaying track info dialog
   */
  boolean showingTrackInfo;

  /**
   * <p>
   * The last rotation mode
   * </p>
   * <p>
   * This is needed to tell the difference between the user pressing the home
   * button to leave the app and an orientation change.
   * </p>
   *
   * @see #onPause
   */
  private int displayRotation = -1;

  /**
   * The display to show messages, usually current track title
   */
  private TextView trackTitleView;
  /**
   * The seek bar
   */
  private SeekBar seekBar;
  /**
   * The label for the current time in the progress indicator
   */
  private TextView currentTimeView;
  /**
   * Menu type (1 ringtone, 2 notification, 3 alarm) and track index waiting for a permission
   */
  private int pendingType = -1;
  private int pendingTrackIndex = -1;
  private int seekCachePosition = -536870913;
  private int seekCacheDuration = -536870913;
  /**
   * Track to play as soon as the service and the playlist are ready; -1 if none
   */
  private int autoPlayTrackIndex = -1;

  /**
   * The mode stored in shared preferences wins; loadRepeatMode returns null only when
   * getSharedPreferences returns null, and then the playlist's mode is used, then the service's,
   * then OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeat = loadRepeatMode();
    if (repeat == null) {
      if (playlist != null) {
        repeat = playlist.repeatMode;
      } else {
        if (audioService != null) {
          repeat = audioService.getRepeatMode();
        } else {
          repeat = Playlist.RepeatMode.OFF;
        }
      }
    }

    return repeat;
  }

  /**
   * The result feeds the playlist builders in onCreate and expandPlaylist, the loaded and expanded
   * playlists in PlaylistManagerReceiver, and the shuffle indicator click.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
    if (shuffle == null) {
      if (playlist != null) {
        shuffle = playlist.shuffleMode;
      } else {
        if (audioService != null) {
          shuffle = audioService.getShuffleMode();
        } else {
          shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
      }
    }

    return shuffle;
  }

  /**
   * A toast for showing minor informational messages
   */
  private Toast toast = null;
  // Handler used to post work to the UI thread
  private final Handler handler = new Handler();
  /**
   * serviceBound turns true only inside onServiceConnected; serviceBindRequested marks that
   * bindService was called, so onStart does not bind a second time while a connection is still
   * pending and onStop still unbinds in that case.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean serviceBindRequested = false;
  /**
   * Each flag decides whether its entry is added to the options menu or the row context menu, and
   * onContextItemSelected checks the same flag again before acting on a selected entry.
   */
  private boolean showShareMenu = true;
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * Flipped on each run of blinkTask, so the current-time label alternates between visible and
   * invisible.
   */
  private boolean blinkVisible = false;

  /**
   * The last text written to the status line by showTrackTitle; it is saved with the instance
   * state so onCreate can show it again after a rotation.
   */
  private String statusText;

  /**
   * Updates the cache state of the playlist items in the background
   */
  final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
    /**
     * Read in doInBackground without a null check, so it has to be set before execute is called;
     * the task reaches the playlist and both services only through it.
     */
    Audioplayer_1616208184_e1658dd910 activity;

    /**
     * Walks every playlist item and reconciles its cache record with the files on disk and, when
     * the audio service is bound, with what the service is playing. Returns true when it changed a
     * pin or a state, which tells onPostExecute to redraw the list; items the cache service does
     * not track are skipped.
     */
    @Override
    protected Boolean doInBackground(Object[] params) {
      boolean changed = false;
      Playlist playlist = activity.playlist;
      if (playlist != null && activity.audioCacheService != null) {
        // Both settings are read once per run, so a settings change made while the loop runs takes
        // effect on the next sync.
        boolean keepCached = CacheSettings.keepCachedFiles();
        boolean downloadQueued = CacheSettings.downloadQueuedItems();

        if (activity.audioService != null) {
          // Service states only apply to the playlist the service is using
          boolean samePlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          // When the service plays another playlist, rows are compared with AudioItem.empty()
          // instead of the service's track, so the current-item checks below never use a track
          // from a different list.
          AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            // Checked before each item so that cancel(true) from onStop ends the loop early;
            // whatever was changed up to that point is still returned.
            if (isCancelled()) {
              return changed;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;

              boolean isCurrentItem = audioItem.matches(serviceItem);

              if (activity.audioCacheService.isTracked(url)) {
                CacheItem item = activity.audioCacheService.getCacheItem(url);
                boolean pinned = false;
                // A pinned record stays pinned only when keeping cached files is on and its file
                // still exists on disk. Example: keepCached false leaves pinned false, so the pin
                // is cleared and the change is counted.
                if (item.pinned) {
                  if (keepCached) {
                    // Make sure file exists first
                    if (activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                      pinned = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                    }
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCached) {
                    // Make sure file exists first
                    if (activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                      pinned = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                    }
                  }

                  if (pinned) {
                    activity.audioCacheService.setPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState state = item.state;
                // Queued items are downloaded only when the setting allows it and the item is
                // cacheable and not a live stream; the download does not set changed.
                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    activity.audioCacheService.download(audioItem.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (samePlaylist == false || isCurrentItem == false) {
                    // This was playing before, but is not playing now
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // For items related to the current service-bound playlist, check the service state
              if (samePlaylist) {
                // Only the service's current track gets a live state: STREAMING or PLAYING while
                // playing, PAUSED while paused; a stopped service leaves the record as set above.
                if (isCurrentItem) {
                  if (activity.audioService.isPlaying()) {
                    if (activity.audioService.isStreaming()) {
                      activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                    } else {
                      activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                    }
                    changed = true;
                  } else if (activity.audioService.isPaused()) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                    changed = true;
                  }
                }
              }
            }
          }
        } else {
          // Without a bound audio service only the pin and downloaded checks run, so play states
          // stay as they are until the service is available.
          int count = activity.playlist.size();
          for (int i = 0; i < count; i++) {
            if (isCancelled()) {
              return changed;
            }
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem item = activity.audioCacheService.getCacheItem(url);
                boolean pinned = false;
                if (item.pinned) {
                  if (keepCached) {
                    // Make sure file exists first
                    if (activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                      pinned = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                    }
                  }
                  if (!pinned) {
                    activity.audioCacheService.setPinned(url, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  if (keepCached) {
                    // Make sure file exists first
                    if (activity.audioCacheService != null && item.filePath != null && item.filePath.length() > 0) {
                      pinned = new File(activity.audioCacheService.getFilePath(item.filePath)).exists();
                    }
                  }

                  if (pinned) {
                    activity.audioCacheService.setPinned(url, true);
                  } else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      } else {
        if (this.activity.playlist != null) {
          AudioCacheService cacheService = this.activity.audioCacheService;
        }
      }

      return changed;
    }

    @Override
    protected void onCancelled() {}

    /**
     * Redraws every row only when the task finished without being cancelled and reported a change.
     */
    @Override
    protected void onPostExecute(Boolean changed) {
      if (isCancelled() == false) {

        if (changed) {
          // Refresh icons in case cache state has changed
          if (this.activity.recyclerView != null) {
            RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

            // Adapter may be null if activity was just finished
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
      }
    }
  }

  /**
   * Receives the bound audio service and reconciles playlists: a service with no or an empty
   * playlist takes this activity's playlist, a matching one replaces the activity's own so both
   * share one object, and any other playlist is left alone. It then runs a pending autoplay or
   * start request.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      // The binder holds the service through serviceRef; if get() yields null, audioService stays
      // null and the playlist step below is skipped.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A null or empty service playlist is treated as free, so the activity's list is installed
        // without asking whether they match.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 1;
          audioService.setLoadingPlaylist(false);
        } else if (playlist.matches(servicePlaylist)) {
          // The contents are compatible
          playlist = servicePlaylist;
          audioService.playerType = 1;
          audioService.setLoadingPlaylist(false);
          // The adapter can still be null here when refreshPlaylistView has not run yet; the
          // matching list is then picked up when the adapter is created.
          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            // Update adapter to use the current playlist
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // A requested track takes precedence over a pending start; as in refreshPlaylistView it
        // plays only when the service is stopped or paused on another playlist. Both flags are
        // cleared so playback starts once.
        if (autoPlayTrackIndex >= 0) {
          if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
            playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          startPlaybackPending = false;
        } else if (startPlaybackPending) {
          playTrack(0);
          startPlaybackPending = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; audioService keeps its reference until onDestroy, which is why
      // playTrack can still reach the service and bind again.
      serviceBound = false;
    }
  };

  /**
   * Binds the cache service and points it at its data files: setCurrentFile gets a shared file
   * name, and loadIfMissing gets a name specific to this activity.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadIfMissing("Audioplayer_1616208184_e1658dd910_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      serviceTask = null;
    }
  };

  /**
   * Each run flips the current-time label between visible and invisible; nothing happens while the
   * label has not been looked up yet.
   */
  private RepeatingTask blinkTask =
      new RepeatingTask(new Runnable() {

        @Override
        public final void run() {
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

  /**
   * Copies the service position to the seek bar and the time label, then posts itself again after
   * 1000 ms while the service reports playing, so it stops rescheduling on its own once playback
   * pauses or stops.
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getCurrentPosition();
          // -1 means the service has no position; the bar is then given -1, which ProgressBar
          // clamps to its minimum, and the label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText(TimeFormatter.format(position));
            }
          } else {
            seekBar.setProgress(position);
            if (currentTimeView == null) {
              currentTimeView = (TextView) findViewById(R.id.time_current);
            }
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          // Check again after one second while audio is playing
          if (audioService.isPlaying()) {
            // Posting on the seek bar ties the callback to that view; the isPlaying check above is
            // the only thing that ends the cycle.
            seekBar.postDelayed(Audioplayer_1616208184_e1658dd910.this.progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the
   * activity's, keeping the current repeat and shuffle modes; a failed load starts an expansion
   * from resources; an expansion error hides the refresh progress.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced, because the match must be against the old list; a
        // service with no playlist also counts as using this one.
        boolean audioServiceUsesThisPlaylist =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audioplayer_1616208184_e1658dd910_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          // syncServicePlaylist returns early without handing over the list when the service's
          // playlist matches neither the old nor the new one; the check below, made against the
          // old list, then decides whether the service still switches.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Only the loaded path saves here; the expand request sent by expandPlaylist already
          // carries SAVE_AFTER_EXPANDING set to true.
          savePlaylist();
          if (audioServiceUsesThisPlaylist) {
            // The service switches to the new playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A failed load falls back to building the playlist from the resource arrays through the
        // manager, which also shows the refresh progress.
        expandPlaylist();
      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean audioServiceUsesThisPlaylist =
            audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode shuffle = getShuffleMode();
        Playlist newPlaylist = Audioplayer_1616208184_e1658dd910_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (audioServiceUsesThisPlaylist) {
            // The service switches to the new playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 1;
          }
        }
        hideRefreshProgress();
      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException when the extra is not the name of a
          // PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            // Only an expansion shows the refresh progress, so only its error has anything to undo
            // here.
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;

            case ERROR_LOADING:
            case ERROR_SAVING:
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

  /**
   * Sets up the list, restores the track info and refresh state written by onSaveInstanceState,
   * reads the autoplay request from the intent, and then either asks the playlist manager to load
   * the saved playlist or builds one from resource arrays. While the manager is already loading or
   * expanding no request is sent; only the expandable flag and the refresh progress are restored.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audioplayer_1616208184_e1658dd910_activity_title);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Optimizes performance in cases where the content change cannot change the layout size of the recycler view
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // soundboardId is -1 on every new instance, so the default id is looked up on each create.
    if (soundboardId == -1) {
      soundboardId = SoundboardInfo.getDefaultId(this);
    }

    // The local trackInfoActive is also true while a fetch is pending; the field reflects only
    // the dialog being shown. Both feed the reload age below.
    boolean trackInfoActive = false;
    if (savedInstanceState != null) {
      // The local flag also becomes true when a fetch was in progress (a saved GettingTrackInfo
      // item), which keeps the playlist reload below from using the one-day age.
      showingTrackInfo = trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        trackInfoActive = true;
      }
      trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =  savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY  = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        showTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // AutoPlayTrack carries a row to play once the service and playlist are both ready; -1 means
      // none. Example: extra 2 sets autoPlayTrackIndex to 2, which onServiceConnected or
      // refreshPlaylistView turns into playTrack(2) before resetting it to -1.
      autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    startPlaybackPending = false;
    // Skipping the request while the manager is busy keeps a recreated activity, for example after
    // a rotation, from sending a second load or expansion.
    if (Audioplayer_1616208184_e1658dd910_PlaylistManager.isLoadingOrExpanding(this) == false) {
      playlistExpandable =
          Playlist.isExpandable(
              this,
              R.array.Audioplayer_1616208184_e1658dd910_track_types,
              R.array.Audioplayer_1616208184_e1658dd910_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Reload after a day unless track info is being shown or fetched
        long maxAgeMillis = (showingTrackInfo == false && trackInfoActive == false) ? 1000L * 60 * 60 * 24 : 0;
        Intent loadIntent =
            new Intent(
                "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.action.LOAD", null, this, Audioplayer_1616208184_e1658dd910_PlaylistManager.class);
        loadIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", "Audioplayer_1616208184_e1658dd910_playlist.json");
        loadIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
      } else {
        // Non-expandable tracks are built directly from the four resource arrays on the main
        // thread, so no manager broadcast follows and the list is shown right away.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audioplayer_1616208184_e1658dd910/playlist_10";
        Playlist.PlaylistBuilder tracksBuilder =
            builder
                .addTracks(this
                        , R.array.Audioplayer_1616208184_e1658dd910_track_files
                        , R.array.Audioplayer_1616208184_e1658dd910_track_titles
                        , R.array.Audioplayer_1616208184_e1658dd910_track_descriptions
                        , R.array.Audioplayer_1616208184_e1658dd910_track_types);
        tracksBuilder.source = Playlist.PlaylistSource.MANUAL;
        tracksBuilder.shuffleMode = getShuffleMode();
        tracksBuilder.repeatMode = getRepeatMode();
        tracksBuilder.className = getClass().getName();
        playlist = tracksBuilder.build();
        // Update the view if it was already showing
        refreshPlaylistView();
      }
    } else {
      if (savedInstanceState == null) {
        playlistExpandable =
            Playlist.isExpandable(
                this,
                R.array.Audioplayer_1616208184_e1658dd910_track_types,
                R.array.Audioplayer_1616208184_e1658dd910_track_files);
        // Recomputed only on a fresh start; after a rotation the saved PlaylistIsExpandable and
        // NeedRefreshAction values read above are kept.
        needRefreshAction = playlistExpandable;
      }
      if (Audioplayer_1616208184_e1658dd910_PlaylistManager.isExpanding(this)) {
        showRefreshProgress();
      }
    }

    // The hardware volume keys then control the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }
  }

  /**
   * Returns "soundboard_event": the word is lowercased and "_event" appended.
   */
  private static String getEventName() {
    return "Soundboard".toLowerCase() + "_event";
  }

  /**
   * Binds the audio service once per start and registers the three local receivers that onStop
   * unregisters.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Both flags are checked so that a bind still waiting for its connection is not repeated on a
    // quick stop and start.
    if (serviceBound == false && serviceBindRequested == false) {
      serviceBindRequested = true;
      Intent intent =
          new Intent(
              "com.Lorvorix.FreeAnimalSoundRingtone.soundboard.action.START"
              , null
              , this
              , SoundboardService.class);
      // Player type 1 is the same value the activity writes into audioService.playerType
      // everywhere else.
      intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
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

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.broadcast.ERROR");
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

  /**
   * Stops playback when the activity pauses without a rotation and saves the list scroll position.
   * Example: rotation 0 at create and 0 now sends the stop action; rotation 1 now, after the
   * device was turned, leaves playback running.
   */
  @Override
  public void onPause() {
    super.onPause();

    if (audioService != null && audioService.isPlaying()) {
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null) {
        int currRotation = display.getRotation();
        if (displayRotation == currRotation) {
          // Playback is only stopped if the device was not rotated
          Intent intent =
              new Intent(
                  audioService.getStopAction()
                  , null
                  , this
                  , audioService.getClass());
          startService(intent);
        }
      }
    }

    saveScrollPosition();
    // After onPause, the framework calls onRetainCustomNonConfigurationInstance only when the
    // activity is recreated for a configuration change, so onDestroy sees true in that case and
    // false otherwise.
    retainingInstance = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  /**
   * Called when the user leaves the activity, for example with the Home key; while playing it
   * sends the stop action unless the instance is being retained.
   */
  @Override
  protected void onUserLeaveHint() {
    if (audioService != null && retainingInstance == false && audioService.isPlaying()) {
      Intent intent =
          new Intent(
              audioService.getStopAction()
              , null
              , this
              , audioService.getClass());
      startService(intent);
    }
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
   * cache sync, releases the service binding and unregisters every receiver.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && Audioplayer_1616208184_e1658dd910_PlaylistManager.isSavingOrExpanding(this) == false) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // A bind still waiting for its connection is released too.
    if (serviceBound || serviceBindRequested) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null) {
      // Unregister since the activity is about to be closed.
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      // Unregister since the activity is about to be closed.
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      // Unregister since the activity is about to be closed.
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Cleared so that showTrackTitle looks the view up again after the activity starts once more.
    trackTitleView = null;
    seekBar = null;
    // Also clears startProgressWhenReady, so a progress request queued before the menu existed is
    // dropped.
    hideRefreshProgress();
  }

  /**
   * Stops playback unless the instance is retained for a configuration change, cancels any track
   * info fetch, and drops the service reference before the superclass tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (audioService != null && retainingInstance == false && audioService.isPlaying()) {
      Intent intent =
          new Intent(
              audioService.getStopAction()
              , null
              , this
              , audioService.getClass());
      startService(intent);
    }

    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  /**
   * Marks that a new instance will follow, which onDestroy and onUserLeaveHint use to keep
   * playback running across a rotation.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes every key that onCreate reads back. The track info scroll position is taken from the
   * dialog's scroll view only while the dialog is showing; otherwise the key is left out and
   * onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {

    super.onSaveInstanceState(savedInstanceState);

    if (pendingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Ignores every broadcast while the service plays another playlist, so state, position and error
   * messages only reach this screen for its own list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlayingCurrentPlaylist() == false) {
        return;
      }
      if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED".equals(action)) {
        intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.STATE");
        intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 0);

        // A state change redraws every row so the rows reflect the service's new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The position defaults to 0 when the extra is missing; TimeFormatter turns it into the
          // label text.
          int pos = intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);

          if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
          }
          if (currentTimeView != null) {
            currentTimeView.setText(TimeFormatter.format(pos));
          }
        }
      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.TRACK_CHANGED".equals(action)) {

      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR".equals(action)) {
        String error = intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE");
        if (error != null) {
          showTrackTitle(error);
        }
      }
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the four resource arrays and save it
   * afterwards. A playlist built without tracks, carrying folder, modes and class name, is set as
   * the manager's current playlist before the request; the refresh progress shows until
   * PLAYLIST_EXPANDED or an expansion error arrives.
   */
  private void expandPlaylist() {
    Intent expandIntent =
        new Intent(
            "com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1616208184_e1658dd910_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = "Audioplayer_1616208184_e1658dd910/playlist_10";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.className = getClass().getName();
    // Set the current playlist so the data is available to the playlist manager
    Audioplayer_1616208184_e1658dd910_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1616208184_e1658dd910_track_files);
    expandIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1616208184_e1658dd910_track_titles);
    expandIntent.putExtra(
        "com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
        , R.array.Audioplayer_1616208184_e1658dd910_track_descriptions);
    expandIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1616208184_e1658dd910_track_types);
    expandIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", "Audioplayer_1616208184_e1658dd910_playlist.json");
    expandIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter on first use or gives the existing one the current playlist, restores the
   * saved scroll row, and then, with both playlist and service present, runs a pending autoplay or
   * start request. Example: autoPlayTrackIndex 3 with the service stopped calls playTrack(3); with
   * the service paused on this same playlist nothing plays, yet both requests are still cleared.
   */
  private void refreshPlaylistView() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(
          new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1616208184_e1658dd910));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      // Adapter may be null if activity was just finished
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    // Runs before the playlist null check, so the scroll row is restored even while the playlist
    // has not arrived yet.
    restoreScrollPosition();

    if (playlist == null) {
      return;
    }

    if (audioService == null) {
      return;
    }

    if (autoPlayTrackIndex >= 0) {
      boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
        playTrack(autoPlayTrackIndex);
      }
      autoPlayTrackIndex = -1;
      startPlaybackPending = false;
    } else if (startPlaybackPending) {
      boolean playlistsMatch = playlist.matches(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !playlistsMatch)) {
        playTrack(0);
      }
      startPlaybackPending = false;
    }
  }

  @Override
  public final void onPlaylistItemClick(int position) {
    // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is being removed,
    // are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Makes the row current in the playlist, then sends the service's play action with that index.
   * Nothing is sent when the adapter has no item at the index or the service is not bound yet,
   * though the index is still made current.
   */
  private void playTrack(int index) {
    AudioItem audioItem = null;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      audioItem = adapter.getItem(index);
    }
    if (audioItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 1;
      audioService.setLoadingPlaylist(false);

      Intent intent = new Intent(
          audioService.getPlayAction()
          , null
          , this
          , audioService.getClass());
      intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX", index);
      startService(intent);

      // Cleared so the next showTrackTitle call looks the title view up again.
      trackTitleView = null;

      // audioService survives onServiceDisconnected, so this branch can run after the connection
      // was lost; it binds again with the same play intent.
      if (serviceBound == false) {
        serviceBindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Applies the mode to the service and the playlist, stores its name under REPEAT_MODE where
   * loadRepeatMode reads it back, and shows message in the shared toast when it is not empty. The
   * menu passes null and changes the mode silently; the repeat indicator passes a text.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences =
        getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a getRepeatMode call right after this already reads the
        // new name.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      if (message != null && message.length() > 0) {
        // The toast is created once and reused; each message replaces the text of the same toast.
        if (toast == null) {
          toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
          toast.setText(message);
          toast.show();
        }
      }
    }
  }

  /**
   * Reads the stored name, defaulting to OFF's name, and converts it with valueOf, which throws
   * IllegalArgumentException when the stored text is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode repeat = null;
    SharedPreferences preferences =
        getSharedPreferences("com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity", Context.MODE_PRIVATE);
    if (preferences != null) {
      String repeatName = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeat = Playlist.RepeatMode.valueOf(repeatName);
    }
    return repeat;
  }

  private void restoreScrollPosition() {
    // Uses this activity's own preferences (getPreferences), the same file saveScrollPosition
    // writes; 0 when nothing was saved.
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      // Position list
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Stores the first fully visible row; NO_POSITION (-1), as when no row is fully visible, is
   * stored as 0 so restoreScrollPosition never scrolls to a negative row.
   */
  private void saveScrollPosition() {
    if (layoutManager != null)
    {
      // Save scroll position
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          editor.commit();
        }
      }
    }
  }

  /**
   * Inflates the list menu, turns share into an always-visible icon or removes it, and keeps the
   * refresh item only when a refresh action is needed; a progress request queued earlier by
   * showRefreshProgress is replayed here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.soundboard_list_options_menu, menu);

    if (showShareMenu) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        showRefreshProgress();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu opens, so the checked repeat entry follows changes made through the
    // repeat indicator; OFF and any other mode check repeat_mode_off.
    MenuItem repeatSubMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatSubMenuItem != null) {
      SubMenu subMenu = repeatSubMenuItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode repeat = getRepeatMode();
        int resId = R.id.repeat_mode_off;
        switch (repeat) {
        case ALL_TRACKS:
          resId = R.id.repeat_mode_all;
          break;

        case ONE_TRACK:
          resId = R.id.repeat_mode_single;
          break;

          case OFF:
          default:
            break;
        }
        MenuItem item = subMenu.findItem(resId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Items it does not handle, and repeat items chosen while there is no playlist, go to the
   * superclass because handled stays false.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
    case R.id.share: {
      String description = "";
      // With a loaded track the text names its title unless it equals the no_track string, and a
      // remote item adds its URI; without a track the playlist's current item is described, and as
      // a last resort the soundboard name. Example: title "Cat" and a remote URI u give
      // listening_to("Cat") followed by a space and u.
      if (audioService != null && audioService.hasTrack()) {
        String title = audioService.getTrackTitle();
        if (title != null && title.length() > 0 && title.equals(getString(R.string.no_track)) == false) {
          description = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = audioService.getCurrentItem();

        if (currentItem != null) {
          if (currentItem.isRemote()) {
            if (description.length() > 0) {
              description += " ";
            }
            description += currentItem.uri;
          }
        }
      } else if (playlist != null && playlist.getCurrentIndex() != -1) {
        description = getTrackDescription(playlist.getCurrentItem());
      }
      if (description.length() == 0) {
        description = getString(R.string.listening_to, SoundboardInfo.getName(this, soundboardId));
      }
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, description);
      startActivity(shareIntent);

      handled = true;
      break;
    }

    case R.id.refresh: {
      // The scroll row is saved first because the expansion replaces the playlist and
      // refreshPlaylistView restores the saved row afterwards.
      saveScrollPosition();
      expandPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    }

    // Always answers with the no_current_track message.
    case R.id.goto_current_track: {
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }

    case R.id.shuffle_mode_off: {
      Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
      break;
    }

    case R.id.shuffle_mode_on: {
      Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(
            Playlist.RepeatMode.ONE_TRACK
            , null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_all: {
      if (playlist != null) {
        setRepeatMode(
            Playlist.RepeatMode.ALL_TRACKS
            , null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(
            Playlist.RepeatMode.OFF
            , null);
        handled = true;
      }
      break;
    }

    case R.id.stop: {
      // Stop audio playback
      if (audioService != null) {
        // The stop is sent only while a service reference exists, yet the item counts as handled
        // either way.
        Intent intent =
            new Intent(
                audioService.getStopAction()
                , null
                , this
                , audioService.getClass());
        startService(intent);
      }

      handled = true;
      break;
    }

    default:

      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Compares the playlist the service is playing with the playlist managed by this activity.
   * @return true if the service is using this activity's playlist
   */
  private boolean isPlayingCurrentPlaylist() {
    // False whenever the service or the playlist is missing, which makes AudioServiceReceiver drop
    // every broadcast until both exist.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Builds the row menu with group ids 1 to 4 for ringtone, notification, alarm and share, and the
   * row position as each item id; onContextItemSelected decodes both. Invalid rows get no entries,
   * and the ringtone entry is left out when hasTelephony is false.
   */
  @Override
  public final void onCreatePlaylistItemMenu(ContextMenu menu, int position) {
    if (playlist == null) {
      return;
    }

    if (playlist.isValidIndex(position) == false) {
      return;
    }

    AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    if (showRingtoneOption && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (showNotificationOption) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (showAlarmOption) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (showShareOption) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item ID carries the row position set in onCreatePlaylistItemMenu.
    int pos = item.getItemId();
    if (pos == AdapterView.INVALID_POSITION) {
     return super.onContextItemSelected(item);
    }
    // Dispatches on the group id; unknown groups go to the superclass, and every handled group
    // returns true even when its action did nothing.
    int groupId = item.getGroupId();
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
          // The row is stored before showDialog(3) because onPrepareDialog for the progress dialog
          // reads pendingTrackInfoItem to start the fetch.
          pendingTrackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    Intent shareIntent = null;
    switch (groupId) {
    case 1: {
      // Ringtone
      if (showRingtoneOption) {
        // The write-settings permission is settled first; the storage check follows either now or
        // from onActivityResult once the settings screen returns.
        if (canWriteSettings()) {
          ensureStoragePermission(1, pos);
        } else {
          ensureWriteSettingsPermission(1, pos);
        }
      }
      break;
    }

    case 2: {
      // Notification sound
      if (showNotificationOption) {
        if (canWriteSettings()) {
          ensureStoragePermission(2, pos);
        } else {
          ensureWriteSettingsPermission(2, pos);
        }
      }
      break;
    }

    case 3: {
      // Alarm sound
      if (showAlarmOption) {
        if (canWriteSettings()) {
          ensureStoragePermission(3, pos);
        } else {
          ensureWriteSettingsPermission(3, pos);
        }
      }
      break;
    }

    case 4: {
      // Share
      if (showShareOption) {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(pos);
          if (audioItem != null) {
            String text = getTrackDescription(audioItem);
            // getTrackDescription returns an empty string for an item with neither title nor URI,
            // so the soundboard name is shared instead.
            if (text.length() == 0) {
              text = getString(R.string.listening_to, SoundboardInfo.getName(this, soundboardId));
            }
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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

    case 11: {
      // Download and play
      do {
        if (playlist == null) {
          break;
        }
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem == null) {
          break;
        }
        if (audioItem.isCacheable() == false) {
          break;
        }
        if (audioItem.type.isLiveStream()) {
          break;
        }
        // Two separate request codes keep the play and the load PendingIntents distinct;
        // PendingIntents for the same component with the same request code and matching intents
        // would be treated as one.
        int requestCode = RequestCodes.next();
        Playlist currentPlaylist = playlist;
        String title = audioItem.title;
        Intent playIntent =
            new Intent(
                "com.Lorvorix.FreeAnimalSoundRingtone.audio.action.PLAY", null, this, SoundboardService.class);
        playIntent.putExtra(
            "com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX"
            , pos);
        playIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
        if (currentPlaylist != null) {
          playIntent.putExtra(
              "com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_ID"
              , currentPlaylist.id);
        }

        playIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1616208184_e1658dd910_PlaylistManager.getPrefix());
        if (title != null && title.isEmpty() == false) {
          playIntent.putExtra(
              "com.Lorvorix.FreeAnimalSoundRingtone.extra.TITLE"
              , title);
        }
        // Pass a load intent so the playlist can be loaded before playing
        Intent loadIntent = Audioplayer_1616208184_e1658dd910_PlaylistManager.createLoadIntent(this, "Audioplayer_1616208184_e1658dd910_playlist.json");
        playIntent.putExtra(
            "com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_LOAD_INTENT"
            , PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

        if (pendingIntent != null) {
          // With the cache service bound the download starts directly; otherwise an intent to the
          // cache service carries the same URI and the autoplay PendingIntent.
          if (audioCacheService != null) {
            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
          } else {
            Intent cacheIntent =
                new Intent("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", true);
            cacheIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT", pendingIntent);
            startService(cacheIntent);
          }
          getEventName();
          getActivityTitleForAnalytics();
        } else {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
        }
      } while (false);

      break;
    }

    case 12: {
      // Download
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(pos);
        // Only cacheable items that are not live streams are downloaded; other rows are ignored
        // without a message.
        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
          if (audioCacheService != null) {
            audioCacheService.download(audioItem.uri);
          } else {
            Intent cacheIntent =
                new Intent("com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            cacheIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", audioItem.uri);
            cacheIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", false);
            startService(cacheIntent);
          }
        }
      }
      break;
    }

    case 13: {
      // Restart download
      if (playlist != null && audioCacheService != null) {
        // A restart needs the bound cache service; without it nothing happens.
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
          audioCacheService.startDownload(audioItem.uri, true, false, null);
        }
      }
      break;
    }

    case 14: {
      // Play
      playTrack(pos);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    }

    case 15: {
      // Play
      playTrack(pos);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    }

    case 16: {
      // Pause
      boolean running =
          audioService != null
          && playlist != null
          && playlist.matches(audioService.getPlaylist())
          && playlist.isCurrentIndex(pos);
      if (running) {
        audioService.playerType = 1;
        audioService.setLoadingPlaylist(false);
        Intent intent =
            new Intent(
                audioService.getPauseAction()
                , null
                , this
                , audioService.getClass());
        startService(intent);
      }

      break;
    }

    case 17: {
      // Stop
      boolean running =
          audioService != null
          && playlist != null
          && playlist.matches(audioService.getPlaylist())
          && playlist.isCurrentIndex(pos);
      if (running) {
        audioService.playerType = 1;
        audioService.setLoadingPlaylist(false);
        Intent intent =
            new Intent(
                audioService.getStopAction()
                , null
                , this
                , audioService.getClass());
        startService(intent);
      }

      break;
    }

    case 18: {
      // Reset (stop then clear position)
      if (audioService != null && playlist != null) {
        // For the playing row the service position is reset as well; for any other row only the
        // cached progress under the item key is zeroed, which needs the cache service. The list is
        // redrawn only when something was reset.
        boolean reset = false;
        boolean running =
            playlist.matches(audioService.getPlaylist())
            && playlist.isCurrentIndex(pos);
        if (running) {
          audioService.playerType = 1;
          audioService.setLoadingPlaylist(false);
          audioService.resetPosition();
          if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemKey(pos), 0);
          }
          reset = true;
        } else if (audioCacheService != null) {
          audioCacheService.setProgress(playlist.getItemKey(pos), 0);
          reset = true;
        }
        if (reset) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }

      break;
    }

    case 19: {
      // Delete cached file
      if (playlist != null) {
        // The cached file is deleted through the bound cache service, or through a DELETE intent
        // to it when not bound.
        AudioItem audioItem = playlist.getItem(pos);
        if (audioItem != null) {
          if (audioCacheService != null) {
            audioCacheService.deleteCachedFile(audioItem.uri);
          } else {
            Intent deleteIntent =
                new Intent(
                    "com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
        }
      }

      break;
    }

    default: {
      return super.onContextItemSelected(item);
    }
    }

    return true;
  }

  /**
   * Records the menu type and row, then sets the sound at once when storage writing is granted, or
   * requests the permission with the menu type as request code, showing a rationale dialog first
   * when the platform asks for one. onRequestPermissionsResult later maps request codes 1 to 3
   * back to sound types.
   */
  private void ensureStoragePermission(int type, int index) {
    pendingType = type;
    pendingTrackIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showPermissionDialog(
            getString(R.string.file_save_permission_request)
            , new DialogInterface.OnClickListener() {

              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // pendingType is read when OK is pressed; it still holds the type stored above
                  // unless another request replaced it while the dialog was open.
                  ActivityCompat.requestPermissions(
                      Audioplayer_1616208184_e1658dd910.this
                      , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
                      , pendingType);
                  break;

                case DialogInterface.BUTTON_NEGATIVE:

                default:
                  // Cancel and any other button drop the pending request, so a later callback
                  // finds -1 in both fields.
                  pendingType = -1;
                  pendingTrackIndex = -1;
                  break;
                }
              }
            }
            , new DialogInterface.OnCancelListener() {

              @Override
              public final void onCancel(DialogInterface dialog)
              {
                pendingType = -1;
                pendingTrackIndex = -1;
              }
            }
            );
      } else {
        ActivityCompat.requestPermissions(
            this
            , new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }
            , type);
      }
    } else {
      // Permission is granted, proceed with the operation
      switch (type) {
      // Menu types map to the setAsSound types. For example, alarm arrives as 3 and is
      // passed on as TYPE_ALARM, the value getRingtoneTypeName expects.
      case 1: {
        setAsSound(index, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case 2: {
        setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case 3: {
        setAsSound(index, RingtoneManager.TYPE_ALARM);
        break;
      }

      default:
        break;
      }
      // Cleared once the sound request has been sent, since no permission callback will follow on
      // this path.
      pendingType = -1;
      pendingTrackIndex = -1;
    }
  }

  private void showPermissionDialog(
    String message
    , DialogInterface.OnClickListener listener
    , DialogInterface.OnCancelListener cancelListener) {
    // OK and Cancel share one listener, which tells them apart by its which argument; dismissing
    // with Back or a touch outside goes to cancelListener.
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode
      , String permissions[], int[] grantResults) {
    // Request codes 1 to 3 are the menu types passed by ensureStoragePermission. A denial or an
    // empty result array, which the platform delivers when the request is interrupted, sets
    // nothing; the pending values are cleared in every case.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted, proceed with the operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted, proceed with the operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission granted, proceed with the operation
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Explains the need, then opens the system screen for this app's write-settings permission with
   * request code 50, where onActivityResult resumes the request. The package URI is fixed text, so
   * it has to equal the app's package name for the right screen to open.
   */
  private void ensureWriteSettingsPermission(final int type, final int index) {
    pendingType = type;
    pendingTrackIndex = index;
    showPermissionDialog(
        getString(R.string.write_settings_permission_request)
        , new DialogInterface.OnClickListener() {

          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which) {
            case DialogInterface.BUTTON_POSITIVE: {
              Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse("package:com.Lorvorix.FreeAnimalSoundRingtone"));
              startActivityForResult(intent, 50);
              break;
            }

            case DialogInterface.BUTTON_NEGATIVE:

            default: {
              pendingType = -1;
              pendingTrackIndex = -1;
              break;
            }
            }
          }
        }
        , new DialogInterface.OnCancelListener() {

          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingType = -1;
            pendingTrackIndex = -1;
          }
        }
    );
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // For code 50 the decision rests on canWriteSettings rather than on resultCode; the request
    // resumes only when both pending values are still set.
    switch (requestCode) {
    case 50: {
      if (canWriteSettings()) {
        if (pendingType != -1 && pendingTrackIndex != -1) {
          ensureStoragePermission(pendingType, pendingTrackIndex);
        }
      } else {
        pendingType = -1;
        pendingTrackIndex = -1;
      }
    }

    default: {
      super.onActivityResult(requestCode, resultCode, data);
      break;
    }
    }
  }

  private boolean canWriteSettings() {
    // Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  private boolean hasTelephony() {
    TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having telephony; otherwise any phone type other than
    // PHONE_TYPE_NONE does.
    return manager == null ? true : manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks that external storage is mounted, the index is valid, the item is not a live stream
   * and, for ringtones, that the device has telephony, then hands the item, the playlist folder
   * and the RingtoneManager type to SetRingtoneService. Each failed check shows a toast, most of
   * them naming the sound type.
   */
  private void setAsSound(int index, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
          .show();
      return;
    }

    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(index)) {
        item = playlist.getItem(index);
      }
      if (item != null) {
        if (item.type.isLiveStream()) {
          Toast.makeText(this,
              getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type))
              , Toast.LENGTH_LONG).show();
          return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
              , Toast.LENGTH_LONG).show();
          return;
        }
        Intent setRingtoneIntent = new Intent(
           this
           , SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_ITEM", item);
        setRingtoneIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private String getRingtoneTypeName(int type) {
    // Maps the three RingtoneManager types to display names; any other value throws
    // IllegalArgumentException, so callers must pass one of those three.
    switch (type) {
    case RingtoneManager.TYPE_NOTIFICATION:
      return getString(R.string.notification_sound);

    case RingtoneManager.TYPE_ALARM:
      return getString(R.string.alarm_sound);

    case RingtoneManager.TYPE_RINGTONE:
      return getString(R.string.ringtone);

    default:
    throw new IllegalArgumentException("Invalid type: " + type);

    }
  }

  private static boolean isExternalStorageMounted()
  {
    // True only for MEDIA_MOUNTED; storage mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
    // counts as not mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds the "listening to" text for an item from its title, album, artist, year and URL
   */
  private String getTrackDescription(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Extras go in parentheses after the title, joined by commas in the order album, artist,
        // year, skipping empty ones. Example: title "Cat" with album "Farm" and artist "Zoo" gives
        // "Cat (Farm, Zoo)"; with only album "Farm" it gives "Cat (Farm)".
        if (hasAlbum || hasArtist || hasYear) {
          String text = title + " (";
          if (hasAlbum) {
            text += album;
            if (hasArtist) {
              text += ", " + artist;
            }
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasArtist) {
            text += artist;
            if (hasYear) {
              text += ", " + year;
            }
          } else if (hasYear) {
            text += year;
          }
          title = text + ")";
        }
        // Remote items get their URI after the title and a space; local items show the title
        // alone.
        description = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
      } else {
        // Without a title the URI alone is used; with neither, the method returns an empty string
        // instead of a listening_to text.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          description = item.uri;
        }
      }
    }
    return description.length() > 0 ? getString(R.string.listening_to, description) : "";
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 1;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
        startService(intent);
        getEventName();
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
      if (isPlayingCurrentPlaylist()) {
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
      if (isPlayingCurrentPlaylist()) {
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
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SHUFFLE;
        getString(R.string.audio_shuffle_is_on);
      } else {
        Playlist.ShuffleMode newShuffle = Playlist.ShuffleMode.SEQUENTIAL;
        getString(R.string.audio_shuffle_is_off);
      }
    } else if (id == R.id.indicator_repeat) {
      // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
      // announcing the new mode in the toast.
      Playlist.RepeatMode repeat = getRepeatMode();
      switch (repeat) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET".equals(action)) {

      } else if ("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR".equals(action)) {

      }
    }

  }

  /**
   * Fills in the track info fields and shows the track info dialog
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    // Both fields are cleared at once, so a rotation from here on no longer saves the item as a
    // fetch in progress; the field updates and dialog switch are posted to the handler, created on
    // the UI thread with the activity.
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {

        @Override
        public void run() {
          Audioplayer_1616208184_e1658dd910.this.removeDialog(3);
          // A real result puts the server's song title below the item title after a blank line and
          // lists server status, listeners and bitrate; null or DownloadResult.empty() gives the
          // plain item title and no stream text.
          if (result != null && result != DownloadResult.empty()) {
            String newLine = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
              trackInfoTitle =
                  item.title + newLine + newLine + result.getSongTitle();
            } else {
              trackInfoTitle =
                  item.title;
            }
            trackInfoShoutcast =
                getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newLine
                + getString(
                    R.string.metadata_current_listeners
                    , result.currentListeners
                    , result.uniqueListeners)
                + newLine
                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                + newLine
                + getString(R.string.metadata_max_listeners, result.maxListeners)
                + newLine
                + getString(R.string.metadata_bitrate, result.bitrate);
          } else {
            trackInfoTitle =
                item.title;
            trackInfoShoutcast =
                "";
          }
          trackInfoArtist =
              "";
          trackInfoAlbum =
              "";
          trackInfoYear =
              "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Audioplayer_1616208184_e1658dd910.this.showDialog(2);
          isNewTrackInfo(item.uri);
        }
      });
    }
  }

  /**
   * Is this a different source than the last one loaded?
   */
  private boolean isNewTrackInfo(String html) {
    // True when html is non-null and differs from lastHtml; while lastHtml is null every non-null
    // URI counts as new.
    return
        html != null &&
        html.equals(lastHtml) == false;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    // Creates dialog 2, the track info view whose OK and cancel both clear showingTrackInfo, and
    // dialog 3, a spinner whose cancel stops the running fetch. The inflated view is kept in
    // trackInfoView so onPrepareDialog and onSaveInstanceState can reach its widgets.
    switch (id) {
    case 2: {
      LayoutInflater factory = LayoutInflater.from(this);
      trackInfoView = factory.inflate(R.layout.audio_track_info, null);
      return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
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
    }

    case 3: {
      ProgressDialog progressDialog = new ProgressDialog(this);

      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
          // Cancelling while no task is running leaves pendingTrackInfoItem in place and only
          // dismisses the spinner.
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            Audioplayer_1616208184_e1658dd910.this.removeDialog(3);
          }
        }
      });

      return progressDialog;
    }

    default: {
      return super.onCreateDialog(id);
    }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before each show. For dialog 2 it fills the title and shows artist, album, year, stream
    // status and description, each with its heading and line, only when the text is non-empty; for
    // dialog 3 it starts the fetch for pendingTrackInfoItem.
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty or null title shows the track_has_no_title string instead.
          if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
            titleText.setText(trackInfoTitle);
          } else {
            titleText.setText(getString(R.string.track_has_no_title));
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null) {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null) {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null) {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null) {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);

        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          // Only the description branch restores the scroll position, so a dialog without a
          // description opens at the top.
          if (descriptionText != null) {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Restore the scroll position once the content is laid out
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
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
      }
    } else if (id == 3) {
      // Get the track info in a background task so the UI does not freeze
      final AudioItem item = pendingTrackInfoItem;
      if (item != null) {
        // Live streams are fetched with MediaLoader only when their URI counts as new; otherwise
        // the dialog opens straight away with an empty result, which shows the plain item title.
        if (item.type.isLiveStream()) {
          if (isNewTrackInfo(item.uri)) {
            pendingTrackInfoItem = item;
            MediaLoader task = new MediaLoader(new Audioplayer_1616208184_e1658dd910_TrackInfoDownloadListener(this, item));
            trackInfoTask = task;
            task.execute(new String[] {
                item.uri
            });
            return;
          }
          showTrackInfo(
              item
              , DownloadResult.empty());
          return;
        }
        // pendingTrackInfoItem stays set during the fetch, so a rotation saves it and onCreate
        // treats track info as active.
        pendingTrackInfoItem = item;
        TrackInfoCallback listener = new TrackInfoCallback() {

          @Override
          public void onTrackInfo(final TrackInfo trackInfo) {
            // The results are applied in a Runnable posted to the handler, so fields and dialogs
            // change only on the UI thread whatever thread delivers the callback.
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {

                @Override
                public void run() {
                  Audioplayer_1616208184_e1658dd910.this.removeDialog(3);
                  String title = trackInfo != null ? trackInfo.title : null;
                  // The item's own title replaces a missing or empty metadata title; album, artist
                  // and year may stay null and are then hidden by onPrepareDialog.
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoAlbum = trackInfo != null ? trackInfo.album : null;
                  trackInfoArtist = trackInfo != null ? trackInfo.artist : null;
                  trackInfoYear = trackInfo != null ? trackInfo.year : null;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  Audioplayer_1616208184_e1658dd910.this.showDialog(2);
                }
              });
            }
          }
        };

        // Assets are opened from the playlist folder when one is set, for example
        // "sounds/cat.mp3". openFd throws IOException for assets stored compressed, and the
        // dialog then shows the item's own title and description.
        if (item.isAsset()) {
          AssetOpenTask assetTask = new AssetOpenTask(listener);
          trackInfoTask = assetTask;
          try {
            String folder = playlist.folder;
            String filename = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
            assetTask.execute(new AssetFileDescriptor[] {
                getAssets().openFd(filename)
            });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Audioplayer_1616208184_e1658dd910_ShowTrackInfoRunnable(this, item));
            }
            return;
          }
        }
        // Items that are neither live streams nor assets have their metadata read from their URI
        // by UrlMetadataTask.
        UrlMetadataTask remoteTask = new UrlMetadataTask(listener);
        trackInfoTask = remoteTask;
        remoteTask.execute(new String[] {
            item.uri
        });
      } else {
        // With no pending item the spinner is only removed, in a Runnable that runs after this
        // prepare call returns.
        if (handler != null) {
          handler.post(new Runnable() {

            @Override
            public void run() {
              Audioplayer_1616208184_e1658dd910.this.removeDialog(3);
            }
          });
        }
      }
    }
  }

  @Override
  protected void onToolbarSwatchReady(int appIconSwatch, int parentSwatch) {
    // -1 means no app icon swatch was reported, and the previous value is kept.
    if (appIconSwatch != -1) {
      toolbarSwatch = appIconSwatch;
    }
  }

  /**
   * Note: {@link #onCreateOptionsMenu(Menu)} may not have been called yet if this was requested by onCreate
   * before the action bar is initialized. The request then is queued and performed later.
   */
  private void showRefreshProgress() {
    // Expanding the refresh action view is what shows the progress; the flag is cleared once that
    // is done so onCreateOptionsMenu does not repeat it.
    if (refreshMenuItem != null) {
      // Menu item is ready
      MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      // Queue request until the menu item is ready
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshProgress() {
    // Clearing the flag as well drops a queued request, so a menu created later starts without
    // progress.
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Save the playlist in case its state changed.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208184_e1658dd910.PlaylistManager.action.SAVE", null, this, Audioplayer_1616208184_e1658dd910_PlaylistManager.class);
    intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME", "Audioplayer_1616208184_e1658dd910_playlist.json");
    // The manager takes the playlist from its static current playlist rather than from the intent,
    // so it has to be set before startService.
    Audioplayer_1616208184_e1658dd910_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Show track title or other status text in the view reserved for it in the bottom of the UI
   * @param text The text to display
   */
  private void showTrackTitle(String text) {
    // Stored first, so the text is saved with the instance state even when the view cannot be
    // found yet.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Hands a newly loaded playlist to the service, keeping the current track selected when
   * the service was playing a compatible playlist
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // When the service's playlist is not the activity's current one but matches the new list, the
    // new list's current index follows the service's track: its old index if the same item sits
    // there, else found by item, then by URI. Example: service on index 4, same item at 2 in the
    // new list, index 2. A non-matching service list returns early; otherwise a present service
    // list lends its playback state and the new list is handed over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.ensureLoaded();
        if (!servicePlaylist.isSame(playlist)) {
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.same(newPlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 1;
    }
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    // The same word getEventName lowercases to build its event name.
    return "Soundboard";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

}
