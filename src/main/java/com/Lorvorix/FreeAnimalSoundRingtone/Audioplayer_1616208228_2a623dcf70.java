/*
 * Shows a soundboard playlist in a list and drives a bound player service that plays its tracks.
 * onCreate either builds the playlist from resource arrays or asks the playlist manager service to
 * load it. The manager answers with local broadcasts that replace the playlist or trigger an
 * expansion from resources. onStart binds the player and registers the receivers, and onStop
 * undoes both. Once connected, the player gets this playlist and any pending autoplay runs. Row
 * context menus set a track as ringtone, notification or alarm sound after a two-step permission
 * flow, share it, or queue cache downloads; fields such as playlist, audioService and the pending
 * request pair are shared across these callbacks.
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
import android.text.format.DateUtils;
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

public class Audioplayer_1616208228_2a623dcf70 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistItemMenuListener {

	/**
	 * Static, so one checker serves every instance of this activity; isParentReachable asks it
	 * about the "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1616208228_2a623dcf70_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Soundboard";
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private static String getSoundboardEventName() {
		// Lowercasing the literal gives "soundboard", so the result is "soundboard_event".
		return "Soundboard".toLowerCase() + "_event";
	}

	private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * -1 means no soundboard chosen yet; onCreate swaps in the default id, and the share actions
	 * use it for their fallback text.
	 */
	int soundboardId = -1;
	/**
	 * The pair holds the menu code (1 ringtone, 2 notification, 3 alarm) and the playlist index
	 * while a permission flow is in progress, because the answer arrives in a later callback. -1
	 * in either means nothing is pending, and every branch that ends a flow resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemId = -1;

	/**
	 * The playlist shown in the list and handed to the player; null until it is built from
	 * resources or delivered by the playlist manager, so most users of it check for null first.
	 */
	private Playlist playlist;

	private PlayerType playbackType = PlayerType.STREAM;
	private int savedFlagsA = -536870913;
	private int savedFlagsB = -536870913;
	private int toolbarSwatchColor;
	/**
	 * isPlayerBinding is set before bindService and isPlayerBound when the connection arrives.
	 * onStart checks both so it never binds twice, and onStop checks both so a bind still in
	 * progress is also undone.
	 */
	private boolean isPlayerBound = false;
	private boolean isPlayerBinding = false;

	// Context and options menu switches
	private static boolean autoStartEnabled = true;
	/**
	 * These switches decide which context and options menu entries are added, and
	 * onContextItemSelected checks them again before acting.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareOptionEnabled = true;

	// Player controls
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean timeVisible = false;
	private String statusText;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity, the
	 * main thread; the track info code relies on this to touch dialogs from task callbacks.
	 */
	private final Handler handler = new Handler();

	// Services
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private CacheEventListener cacheHelper;
	private Toast toast;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private Audioplayer_1616208228_2a623dcf70.CacheUpdateTask cacheUpdateTask;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * The running track info task. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared once results are shown.
	 */
	TrackInfoFetchTask trackInfoTaskRef;
	/**
	 * Compared by hasNewTrackInfo to decide whether a live stream's info must be fetched again.
	 * Saved under "LastBad7Html"; volatile so a write on one thread is seen by readers on another.
	 */
	volatile String lastInfoHtml;
	boolean showingTrackInfo;
	private boolean playlistExpandable;
	private boolean pendingAutoPlay;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause; while true,
	 * onUserLeaveHint and onDestroy leave playback running.
	 */
	private boolean isRetaining;
	/**
	 * needRefreshAction decides whether the refresh menu item is kept. startProgressWhenReady
	 * records a spinner request made before the menu existed, so onCreateOptionsMenu can start it
	 * later.
	 */
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	private MenuItem refreshMenuItem;
	/**
	 * Display rotation captured in onCreate; onPause compares against it to tell a rotation from a
	 * real pause.
	 */
	private int startRotation = -1;
	/**
	 * Track index from the "AutoPlayTrack" extra. It is played once, either in refreshPlaylistView
	 * or when the player connects, then reset to -1.
	 */
	private int autoPlayTrackIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup Toolbar
		setToolbarTitle(R.string.Audioplayer_1616208228_2a623dcf70_activity_title);

		// Setup list view
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Only the initial -1 is replaced; an id already set is kept.
		if (soundboardId == -1) {
			soundboardId = SoundboardInfo.getDefaultId(this);
		}

		boolean trackInfoActive;

		// Check for a previously saved player state.
		if (savedInstanceState != null) {
			trackInfoActive = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoActive;
			lastInfoHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoActive = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The last status or error text is re-shown in the title view after the restart.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoActive = false;
		}

		// Handle arguments
		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is missing, which means no autoplay.
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Initialize playlist based on folder and type
		if (!Audioplayer_1616208228_2a623dcf70_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audioplayer_1616208228_2a623dcf70_track_types,
					R.array.Audioplayer_1616208228_2a623dcf70_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;
				// One day is sent as the manager's maximum age. 0
				// is sent instead when track info was showing or being fetched.
				long maxAge = !showingTrackInfo && !trackInfoActive ? DateUtils.DAY_IN_MILLIS : 0L;

				// The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
				// handled in PlaylistManagerReceiver. For example, on a fresh launch maxAge is
				// DAY_IN_MILLIS, 86400000 ms.
				Intent playlistIntent = new Intent(
						"com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.LOAD",
						null, this, Audioplayer_1616208228_2a623dcf70_PlaylistManager.class);
				playlistIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME",
						"Audioplayer_1616208228_2a623dcf70_playlist.json");
				playlistIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.MAX_AGE_MILLISECS",
						maxAge);
				startService(playlistIntent);
			} else {
				// Build static playlist from manual track folder
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.folder = "Audioplayer_1616208228_2a623dcf70/playlist_5";
				Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
						R.array.Audioplayer_1616208228_2a623dcf70_track_files,
						R.array.Audioplayer_1616208228_2a623dcf70_track_titles,
						R.array.Audioplayer_1616208228_2a623dcf70_track_descriptions,
						R.array.Audioplayer_1616208228_2a623dcf70_track_types);
				trackBuilder.source = Playlist.PlaylistSource.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.className = getClass().getName();
				playlist = trackBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// On a fresh create these flags are recomputed; after a restart they were already read
			// from the bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audioplayer_1616208228_2a623dcf70_track_types,
						R.array.Audioplayer_1616208228_2a623dcf70_track_files);
				needRefreshAction = playlistExpandable;
			}

			// Puts the refresh spinner back while expansion runs. If the menu does not exist yet,
			// startRefreshing only sets a flag.
			if (Audioplayer_1616208228_2a623dcf70_PlaylistManager.isExpanding(this)) {
				startRefreshing();
			}
		}

		// Hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);

		// Stored for onPause, which stops playback only when the rotation is unchanged.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			startRotation = display.getRotation();
		}
	} // end onCreate

	@Override
	public void onStart() {
		super.onStart();

		// Read on every start, so a changed preference takes effect without recreating the
		// activity.
		playbackType = PodcastPreferences.getPlayerType(this);

		// Bind to the player service.
		if (!isPlayerBound && !isPlayerBinding) {
			isPlayerBinding = true;
			Intent playerIntent = new Intent("com.Lorvorix.FreeAnimalSoundRingtone.soundboard.action.START",
					null, this, SoundboardService.class);
			// The value 1 here matches the playerType that this activity writes on the service
			// everywhere else.
			playerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
			bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// nulls the field, so every start pairs with exactly one registration.
		// LocalBroadcastManager delivers only broadcasts sent inside this app's process.
		if (audioServiceReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.NOW_PLAYING_TEXT_CHANGED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.POSITION_CHANGED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.TRACK_CHANGED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, localIntentFilter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(
						setRingtoneReceiver, localIntentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter localIntentFilter = new IntentFilter(
					"com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_SAVED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntentFilter.addAction("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.ERROR");
			localIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(
						playlistManagerReceiver, localIntentFilter);
			}
		}
	}

	/**
	 * Runs when the player binds. It stores the service, then reconciles playlists: an empty
	 * player gets this playlist, a matching player lends its own instance so both share the
	 * current index and state, and a player busy with a different playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service comes from a reference inside the binder and may be null, which the
			// check below handles.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			isPlayerBound = true;
			updatePlayerControls();

			if (playlist == null || audioService == null) {
				return;
			}

			// When playlists match, the player's instance replaces the local one and the adapter
			// is pointed at it, so highlighted rows follow the player's current index.
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist == null || playerPlaylist.size() == 0) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				audioService.setLoadingPlaylist(updateCacheStatus());
			} else if (playlist.matches(playerPlaylist)) {
				playlist = playerPlaylist;
				audioService.playerType = 1;
				audioService.setLoadingPlaylist(updateCacheStatus());
				updateCacheStatus();

				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playerPlaylist);
				}
			}
			updateCacheStatus();

			// An explicit autoplay index wins over a pending play from the top; like the one in
			// refreshPlaylistView it never interrupts. Both flags are cleared so the play happens once.
			if (autoPlayTrackIndex >= 0) {
				if (audioService.isStopped() || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist())))
					playTrack(autoPlayTrackIndex);
				autoPlayTrackIndex = -1;
				pendingAutoPlay = false;
			} else if (pendingAutoPlay) {
				playTrack(0);
				pendingAutoPlay = false;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cls) {
			isPlayerBound = false;
		}
	};

	/**
	 * When the cache service binds, it is pointed at its cache file and loads the named file if it
	 * is missing; until then download actions fall back to intents.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheServiceBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfMissing(
					"Audioplayer_1616208228_2a623dcf70_cache.dat");
			updateCacheStatus();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Without the cache service, isCachedFileAvailable returns false and the menu actions
			// send intents instead.
			cacheServiceBound = false;
			cacheHelper = null;
			updateCacheStatus();
		}
	};

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
	 * playlist, NOT_LOADED starts an expansion from resources, and ERROR may stop the spinner;
	 * PLAYLIST_SAVED matches no branch and does nothing.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// Decided before the playlist is replaced, against the old one: the player is
				// switched only if it had no playlist or was playing this one.
				boolean startPlayback = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist))) {
					startPlayback = true;
				}

				// Read before replacement so the loaded playlist keeps the user's repeat and
				// shuffle choices instead of those stored in the file.
				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedList = Audioplayer_1616208228_2a623dcf70_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					// The loaded playlist is saved back at once, with the restored modes included.
					savePlaylist();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updatePlaylistStatus();
					updatePlayerControls();
					updateCacheStatus();
				}
				return;
			} else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Nothing could be loaded, so the playlist is rebuilt from resources;
				// expandPlaylist asks the manager to save it afterwards.
				expandPlaylist();
				return;
			} else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean startPlayback = false;
				if (audioService != null && (audioService.getPlaylist() == null
						|| audioService.getPlaylist().matches(playlist))) {
					startPlayback = true;
				}

				Playlist.RepeatMode oldRepeatMode = getRepeatMode();
				Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

				Playlist loadedList = Audioplayer_1616208228_2a623dcf70_PlaylistManager.getCurrentPlaylist();
				if (loadedList != null) {
					playlist = loadedList;
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();

					if (startPlayback) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 1;
					}
					updateCacheStatus();
				}

				// Called even when no playlist came back, so the spinner never keeps turning after
				// an expansion ends.
				stopRefreshing();
				return;
			} else if ("com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusName = intent.getStringExtra(
						"com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					// Only ERROR_EXPANDING stops the spinner, since that is the only operation
					// that starts it.
					switch (status) {
						case ERROR_SAVING:
							return;
						case ERROR_LOADING:
							return;
						case ERROR_EXPANDING:
							stopRefreshing();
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
			// Any cache broadcast just triggers a status refresh.
			updateCacheStatus();
		}
	}

	/**
	 * Background pass that brings cache states in line with the playlist and the player: it pins
	 * or unpins downloaded files, starts queued downloads, and marks the current track as playing,
	 * streaming or paused. The activity field must be set before execute. The result tells
	 * onPostExecute whether anything changed, and onStop cancels the task.
	 */
	final class CacheUpdateTask extends AsyncTask {
		Audioplayer_1616208228_2a623dcf70 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean didWork = false;

			if (list != null && activity.cacheService != null) {
				// Both settings are read once per pass, so a change made during the pass takes
				// effect on the next one.
				boolean cacheEnabled = CacheSettings.keepCachedFiles();
				boolean autoDownloadEnabled = CacheSettings.downloadQueuedItems();
				if (activity.audioService != null) {
					// When it is false, currentTrack is the empty item, so no track counts as now
					// playing.
					boolean onThisPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
					AudioItem currentTrack = onThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					didWork = false;
					// The loop checks isCancelled on every item so a cancel from onStop ends it
					// early; null items are skipped.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						boolean nowPlaying = item.matches(currentTrack);

						// Items unknown to the cache service skip the state reconciliation but can
						// still be marked as now playing below.
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							// A pin survives only while caching is on and its file still exists. A
							// downloaded but unpinned item gets pinned under the same test,
							// otherwise its state drops to NONE.
							if (cacheItem.pinned) {
								// Cancel the pin when caching is off or the file is gone.
								if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath))) {
									activity.cacheService.setPinned(uri, false);
									didWork = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Pin downloaded items whose file exists, otherwise clear their state.
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
								didWork = true;
							}

							// The state is read from the item fetched above, before the setters in
							// this pass run.
							CacheItem.CacheState state = cacheItem.state;
							// Queued items download only when auto-download is on and the item is
							// cacheable and not a live stream.
							if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
								if (item.isCacheable() && !item.type.isLiveStream()) {
									activity.cacheService.download(item.uri);
								}
							} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!onThisPlaylist || !nowPlaying)) {
								// A leftover playing or streaming mark on any other track becomes
								// STOPPED. For example, if track 2 plays while track 5 still says
								// STREAMING, track 5 is reset here.
								activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
								didWork = true;
							}
						}

						if (onThisPlaylist && nowPlaying) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
								}
							} else {
								// Neither playing nor paused, for example stopped: the item gets
								// no mark and didWork is left as it was.
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
							}
							didWork = true;
						}
					}
				} else {
					// Without a player, only the pin reconciliation runs, and no item is marked as
					// playing.
					int size = activity.playlist.size();
					didWork = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item == null) {
							continue;
						}

						String uri = item.uri;
						if (activity.cacheService.isTracked(uri)) {
							CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
							if (cacheItem.pinned) {
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
									continue;
								}
								activity.cacheService.setPinned(uri, false);
							} else {
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.filePath)) {
									activity.cacheService.setPinned(uri, true);
								} else {
									activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
								}
							}
							didWork = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}

			return didWork;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// didWork is true only if some state changed; then the whole adapter is redrawn to
			// show it.
			Boolean didWork = (Boolean) result;
			if (!isCancelled() && didWork && activity.recyclerView != null) {
				RecyclerView.Adapter rva = activity.recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request codes are the menu codes 1, 2 and 3. They map to the ringtone, notification
		// and alarm types.
		switch (requestCode) {
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(
						requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending pair is cleared whatever the code, so a later grant cannot act on a stale
		// row.
		pendingRequestCode = -1;
		pendingItemId = -1;
	}

	private boolean isCurrentPlaylistPlaying() {
		// True when this playlist is the one loaded in the player, even if playback is stopped or
		// paused.
		return audioService != null && playlist != null
				&& playlist.matches(audioService.getPlaylist());
	}

	private void restoreListPosition() {
		// Reads "listIndex" from this activity's private preferences, defaulting to the top row.
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, for example an empty list, and
			// is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(
					MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// commit writes synchronously, so the index is stored before the activity goes
					// away.
					editor.commit();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both RINGTONE_SET and ERROR are recognised, but neither changes any state.
			if (!"com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Player broadcasts about some other playlist are ignored entirely.
			if (!isCurrentPlaylistPlaying()) {
				return;
			}
			if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.STATE");
				intent.getIntExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 0);

				// A state change only redraws the rows; the extras read above do not change
				// anything.
				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
				return;
			} else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.POSITION_CHANGED".equals(action)) {
				// With a seek bar present, its progress and the time text are set straight from
				// the broadcast position; otherwise updatePlayerControls runs.
				if (seekBar != null) {
					int seekPos = intent.getIntExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
					return;
				}
				updatePlayerControls();
				return;
			} else if ("com.Lorvorix.FreeAnimalSoundRingtone.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
				updateNowPlaying();
				return;
			} else if (!"com.Lorvorix.FreeAnimalSoundRingtone.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Lorvorix.FreeAnimalSoundRingtone.broadcast.ERROR".equals(action)) {
				// TRACK_CHANGED passes through without action. An ERROR message is shown as the
				// track title, and setTrackTitle also stores it in statusText, so it survives a
				// restart.
				String errorMessage = intent.getStringExtra(
						"com.Lorvorix.FreeAnimalSoundRingtone.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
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
	protected void onRestart() {
		super.onRestart();

		// The ad is refreshed on restart only for playlists loaded through the manager.
		if (playlistExpandable) {
			AdHelper.refresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stop playback when the activity is paused without a rotation change
		if (audioService != null && audioService.isPlaying()) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();

			if (display != null) {
				int rotation = display.getRotation();

				// Equal rotations mean the pause is not a screen rotation, so playback is stopped.
				// If it began at ROTATION_0 and the pause happens at ROTATION_90, it keeps
				// playing.
				if (startRotation == rotation) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
		}

		// The scroll position is saved on every pause so refreshPlaylistView can restore it later.
		saveListPosition();
		isRetaining = false;
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saved only when expandable and the manager is neither saving nor expanding.
		if (playlistExpandable && !Audioplayer_1616208228_2a623dcf70_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) also interrupts the background thread; the loop's isCancelled checks end
		// it.
		if (cacheUpdateTask != null) {
			cacheUpdateTask.cancel(true);
			cacheUpdateTask = null;
		}

		// Unbind from the player service, also while its connection is still pending
		if (isPlayerBound || isPlayerBinding) {
			unbindService(playerConnection);
			isPlayerBound = false;
			isPlayerBinding = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Get rid of references to views when no longer needed
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner now that the menu is going away; the manager's work continues
		// without it.
		stopRefreshing();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		final LinearLayout layout = (LinearLayout) findViewById(
				R.id.contentAdLayout);
		AdHelper.loadAd(this, layout);
	}

	@Override
	protected void onUserLeaveHint() {
		// Stop playback when the user leaves the activity.
		if (audioService != null && !isRetaining && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}
	}

	@Override
	public void onDestroy() {
		// Stops playback on a real destroy, but not when the instance is being retained through a
		// configuration change.
		if (audioService != null && !isRetaining && audioService.isPlaying()) {
			Intent intent = new Intent(audioService.getStopAction(), null,
					this, audioService.getClass());
			startService(intent);
		}

		// Cancels any running info fetch so its callback does not post into a destroyed activity.
		if (this.trackInfoTaskRef != null) {
			trackInfoTaskRef.cancel(true);
			trackInfoTaskRef = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change so the stop logic in onUserLeaveHint and onDestroy leaves
		// playback running.
		isRetaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The keys written here are the ones onCreate reads back; the item is saved only while a
		// fetch is pending.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastInfoHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// If track info is currently being displayed, save its scroll position
		if (showingTrackInfo && trackInfoView != null) {
			View scrollViewObj = trackInfoView.findViewById(
					R.id.scrollview);
			if (scrollViewObj != null) {
				trackInfoScrollY = scrollViewObj.getScrollY();
				savedInstanceState.putInt(
						"TrackInfoScrollY", trackInfoScrollY);
			}
		}

		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString(
				"TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean(
				"StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean(
				"NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean(
				"PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	// Hands a freshly loaded playlist to the player, keeping the track it is on.
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		// Without a player or a loaded playlist there is nothing to hand over.
		if (audioService == null || loadedPlaylist == null) {
			return;
		}

		Playlist servicePlaylist = audioService.getPlaylist();
		if (servicePlaylist != null) {
			Playlist.ensureLoaded();
			// If the player already holds the current playlist object, only the playback state is
			// copied. A player on some unrelated playlist makes this method return without
			// touching it.
			if (!servicePlaylist.isSame(playlist)) {
				if (!servicePlaylist.matches(loadedPlaylist)) {
					return;
				}
				// The player's index is trusted only if the loaded list has the same item there.
				// Otherwise the current item is searched by item and then by uri. For example, if
				// index 3 was playing but the reload moved that track to 5, the search finds 5.
				int currentIndex = servicePlaylist.getCurrentIndex();
				if (currentIndex == -1 || !AudioItem.same(
						loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
					// Try and find the url or file name we're currently playing.
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						currentIndex = loadedPlaylist.indexOf(currentItem);
						if (currentIndex == -1) {
							currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
						}
					} else {
						currentIndex = -1;
					}
				}
				// An index of -1 or out of range leaves the loaded playlist's own index alone.
				if (loadedPlaylist.isValidIndex(currentIndex)) {
					loadedPlaylist.setCurrentIndex(currentIndex);
				}
			}
			// The service's playback state is copied so the rows show it for the new object.
			loadedPlaylist.playbackState = audioService.getPlaybackState();
		}

		// Also reached when the player had no playlist, which then simply adopts the loaded one.
		audioService.setPlaylist(loadedPlaylist);
		audioService.playerType = 1;
	}

	// Expand playlist and save it afterwards
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.EXPAND",
				null, this.getApplicationContext(), Audioplayer_1616208228_2a623dcf70_PlaylistManager.class);

		// A seed playlist with only folder, source and modes is published to the manager; the
		// track arrays travel as resource ids in the intent.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.folder = "Audioplayer_1616208228_2a623dcf70/playlist_5";
		builder.source = Playlist.PlaylistSource.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.className = getClass().getName();
		Playlist src = builder.build();

		Audioplayer_1616208228_2a623dcf70_PlaylistManager.setCurrentPlaylist(src);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audioplayer_1616208228_2a623dcf70_track_files);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audioplayer_1616208228_2a623dcf70_track_titles);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audioplayer_1616208228_2a623dcf70_track_descriptions);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audioplayer_1616208228_2a623dcf70_track_types);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME",
				"Audioplayer_1616208228_2a623dcf70_playlist.json");
		// With this extra set, the expanded playlist is saved to the same JSON file that later
		// LOAD requests read.
		managerIntent.putExtra(
				"com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);

		// The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
		startRefreshing();
	}

	private void refreshPlaylistView() {
		// Before the layout is set up there is no list to fill.
		if (recyclerView == null) {
			return;
		}

		// The adapter is created only once; later calls just swap its playlist, so this method is
		// safe to call on every reload.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audioplayer_1616208228_2a623dcf70);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// Scrolls back to the index that saveListPosition stored.
		restoreListPosition();

		// Autoplay here needs a bound player; otherwise onServiceConnected does it when the
		// connection arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrackIndex >= 0) {
				boolean samePlaylist = playlist.matches(
						audioService.getPlaylist());
				// Plays only when the player is stopped, or paused on another playlist. A track
				// already playing, or paused on this list, is never interrupted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else {
				// Without an autoplay index, only a pending play from the top goes ahead.
				if (!pendingAutoPlay) {
					return;
				}
				boolean samePlaylist = playlist.matches(
						audioService.getPlaylist());
				if (audioService.isStopped()
						|| (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onPlaylistItemClick(int index) {
		// Negative indexes, such as a click on no position, are ignored.
		if (index < 0) {
			return;
		}
		playTrack(index);
		getSoundboardEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrack(int index) {
		// The index is set on the playlist first, so the service starts from the clicked track.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// Nothing is sent unless the adapter has a row at that index and the player is bound.
		if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 1;
			audioService.setLoadingPlaylist(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX", index);
			startService(intent);
			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;
			// The play intent doubles as the bind intent when the player is not bound yet.
			if (!isPlayerBound) {
				isPlayerBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// The fetch is over, so its references are dropped before the dialog is shown.
		trackInfoTaskRef = null;
		trackInfoItem = null;
		if (handler != null) {
			// Posted to the main thread because callers may run elsewhere. The progress dialog 3
			// is removed before the info dialog 2 is shown, and the scroll resets to the top for
			// the new item.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					hasNewTrackInfo(item.uri);
				}
			});
		}
	}

	private void setTrackInfo(AudioItem item, DownloadResult result) {
		// Compared by reference with DownloadResult.empty(); that object means "no stream data",
		// which gives title and description only.
		if (result != null && result != DownloadResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// The stream's song title is added after a blank line: "Lion" and "Roar" become
			// "Lion", two line breaks, then "Roar".
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines: online or offline (serverStatus not zero means online), current and
			// unique listeners, peak listeners, maximum listeners and bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(getString(result.serverStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners))
					.append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							result.peakListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							result.maxListeners)).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							result.bitrate)).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// These are always blanked, so onPrepareDialog hides the artist, album and year sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	private boolean hasNewTrackInfo(String html) {
		// A null lastInfoHtml makes any non-null uri count as new.
		return html != null && !html.equals(lastInfoHtml);
	}

	/**
	 * Managed dialogs: onCreateDialog builds a dialog once per id until removeDialog discards it,
	 * and onPrepareDialog runs before every show. Id 2 is the track info dialog and id 3 is the
	 * progress dialog that starts the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				View dialogView = inflater.inflate(R.layout.audio_track_info,
						null);
				// The inflated view is kept so onPrepareDialog and onSaveInstanceState can find
				// its children.
				trackInfoView = dialogView;

				AlertDialog.Builder builder = new AlertDialog.Builder(
						this);
				builder.setTitle(R.string.track_info_dialog_title);
				builder.setView(dialogView);
				// OK and cancel both clear showingTrackInfo, so a restart after closing does not
				// reopen the dialog.
				builder.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog, int whichButton) {
								Audioplayer_1616208228_2a623dcf70.this.showingTrackInfo = false;
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						Audioplayer_1616208228_2a623dcf70.this.showingTrackInfo = false;
					}
				});
				dialog = builder.create();

				break;
			}

			case 3: {
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(
						getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running task and removes the dialog,
				// so the next showDialog(3) builds a fresh one.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (Audioplayer_1616208228_2a623dcf70.this.trackInfoTaskRef != null) {
							Audioplayer_1616208228_2a623dcf70.this.trackInfoTaskRef.cancel(true);
							Audioplayer_1616208228_2a623dcf70.this.trackInfoTaskRef = null;
							Audioplayer_1616208228_2a623dcf70.this.trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
		// trackInfoItem.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(
						R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(
								getString(R.string.track_has_no_title));
					}
				}

				// Each of the five sections, artist, album, year, stream and description, follows
				// one pattern: heading, divider and text are shown when the field is non-empty and
				// set to GONE otherwise, so no empty headings appear.
				View artistHeadingObj = trackInfoView.findViewById(
						R.id.artist_heading);
				View artistLineObj = trackInfoView.findViewById(
						R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(
						R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingObj != null) {
						artistHeadingObj.setVisibility(View.VISIBLE);
					}
					if (artistLineObj != null) {
						artistLineObj.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingObj != null) {
						artistHeadingObj.setVisibility(View.GONE);
					}
					if (artistLineObj != null) {
						artistLineObj.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingObj = trackInfoView.findViewById(
						R.id.album_heading);
				View albumLineObj = trackInfoView.findViewById(
						R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(
						R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingObj != null) {
						albumHeadingObj.setVisibility(View.VISIBLE);
					}
					if (albumLineObj != null) {
						albumLineObj.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingObj != null) {
						albumHeadingObj.setVisibility(View.GONE);
					}
					if (albumLineObj != null) {
						albumLineObj.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingObj = trackInfoView.findViewById(
						R.id.year_heading);
				View yearLineObj = trackInfoView.findViewById(
						R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(
						R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingObj != null) {
						yearHeadingObj.setVisibility(View.VISIBLE);
					}
					if (yearLineObj != null) {
						yearLineObj.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingObj != null) {
						yearHeadingObj.setVisibility(View.GONE);
					}
					if (yearLineObj != null) {
						yearLineObj.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingObj = trackInfoView.findViewById(
						R.id.shoutcast_heading);
				View shoutcastLineObj = trackInfoView.findViewById(
						R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(
						R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingObj != null) {
						shoutcastHeadingObj.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineObj != null) {
						shoutcastLineObj.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingObj != null) {
						shoutcastHeadingObj.setVisibility(View.GONE);
					}
					if (shoutcastLineObj != null) {
						shoutcastLineObj.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingObj = trackInfoView.findViewById(
						R.id.description_heading);
				View descriptionLineObj = trackInfoView.findViewById(
						R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(
						R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeadingObj != null) {
						descriptionHeadingObj.setVisibility(View.VISIBLE);
					}
					if (descriptionLineObj != null) {
						descriptionLineObj.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Restore the saved scroll position once the view is laid out
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								public void run() {
									// trackInfoScrollY is read when the runnable runs, after
									// layout, which is why the scroll is posted.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingObj != null) {
						descriptionHeadingObj.setVisibility(View.GONE);
					}
					if (descriptionLineObj != null) {
						descriptionLineObj.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// With no item there is nothing to fetch, and the progress dialog is removed at the
			// end of this method.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				// Live streams are fetched again only when their uri differs from lastInfoHtml;
				// otherwise the dialog opens right away with the empty result, showing title and
				// description only.
				if (item.type.isLiveStream()) {
					if (hasNewTrackInfo(item.uri)) {
						trackInfoItem = item;
						MediaLoader task = new MediaLoader(
								new TrackInfoDownloadListener(this, item));
						trackInfoTaskRef = task;
						task.execute(new String[]{item.uri});
					} else {
						showTrackInfo(item,
								DownloadResult.empty());
					}
				} else {
					trackInfoItem = item;
					TrackInfoCallback metadataListener = new TrackInfoLoadCallback(this, item);

					// Asset tracks are read through a file descriptor from the app's assets, other
					// items through the URL task.
					if (item.isAsset()) {
						AssetOpenTask mediaTask = new AssetOpenTask(
								metadataListener);
						trackInfoTaskRef = mediaTask;
						try {
							String name = item.uri;
							String folder = playlist.folder;

							// If there is a folder name, use the name as a prefix path
							String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
							// The playlist folder prefixes the asset name: folder "a/b" and uri
							// "lion.mp3" open "a/b/lion.mp3", and an empty folder uses the name
							// alone.
							mediaTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						} catch (IOException ioe) {
							// If the asset cannot be opened, the fetch state is cleared and the
							// dialog is shown without metadata.
							ioe.printStackTrace();
							trackInfoTaskRef = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
					} else {
						UrlMetadataTask urlTask = new UrlMetadataTask(
								metadataListener);
						trackInfoTaskRef = urlTask;
						urlTask.execute(new String[]{item.uri});
					}
				}
			} else if (handler != null) {
				// Posted instead of called directly, so the dialog is not removed while it is
				// still being prepared.
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 50 is the request code requestWriteSettings uses for the system screen.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				// With the settings permission now granted, the flow goes on to the storage
				// permission step for the saved row; if it is still denied, the pending pair is
				// dropped.
				if (pendingRequestCode != -1 && pendingItemId != -1) {
					requestWritePermission(pendingRequestCode, pendingItemId);
				}
			} else {
				pendingRequestCode = -1;
				pendingItemId = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// No telephony service counts as having a phone. PHONE_TYPE_NONE, for example on a tablet
		// without a phone radio, counts as none, which hides the ringtone entry and blocks the
		// ringtone type.
		TelephonyManager tm = (TelephonyManager) this.getSystemService(
				Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		} else {
			return true;
		}
	}

	private boolean canWriteSettings() {
		// Before API 23 the write-settings permission is granted at install time.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		} else {
			return Settings.System.canWrite(this);
		}
	}

	/**
	 * Second permission step: needs WRITE_EXTERNAL_STORAGE before setAsRingtone. The menu code
	 * doubles as the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to the
	 * ringtone type.
	 */
	private void requestWritePermission(final int ringtoneWhich,
			final int itemIndex) {
		pendingRequestCode = ringtoneWhich;
		pendingItemId = itemIndex;

		if (ContextCompat.checkSelfPermission(
				this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial, a rationale dialog is shown first; OK requests the
			// permission, and Cancel or dismissal clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				String message = getString(
						R.string.file_save_permission_request);
				showConfirmDialog(message,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(
												Audioplayer_1616208228_2a623dcf70.this,
												new String[]{
														Manifest.permission.WRITE_EXTERNAL_STORAGE},
												Audioplayer_1616208228_2a623dcf70.this.pendingRequestCode);
										break;

									case DialogInterface.BUTTON_NEGATIVE:
									default:
										Audioplayer_1616208228_2a623dcf70.this.pendingRequestCode = -1;
										Audioplayer_1616208228_2a623dcf70.this.pendingItemId = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audioplayer_1616208228_2a623dcf70.this.pendingRequestCode = -1;
								Audioplayer_1616208228_2a623dcf70.this.pendingItemId = -1;
							}
						});
			} else {
				// No rationale needed, so the system prompt is shown directly.
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneWhich);
			}
		} else {
			// Already granted: the sound is set right away and the pending pair cleared.
			switch (ringtoneWhich) {
				case 1: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingItemId = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener)
				.create().show();
	}

	/**
	 * First permission step for API 23 and up: explains why, then opens the system write-settings
	 * screen for this app with request code 50. onActivityResult continues the flow.
	 */
	private void requestWriteSettings(final int ringtoneWhich,
			final int itemIndex) {
		pendingRequestCode = ringtoneWhich;
		pendingItemId = itemIndex;

		String message = getString(
				R.string.write_settings_permission_request);
		showConfirmDialog(message, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(
								Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(
								Uri.parse("package:com.Lorvorix.FreeAnimalSoundRingtone"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						Audioplayer_1616208228_2a623dcf70.this.pendingRequestCode = -1;
						Audioplayer_1616208228_2a623dcf70.this.pendingItemId = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				Audioplayer_1616208228_2a623dcf70.this.pendingRequestCode = -1;
				Audioplayer_1616208228_2a623dcf70.this.pendingItemId = -1;
			}
		});
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
	}

	private String getRingtoneTypeName(int type) {
		// Only the three RingtoneManager types have names; any other value throws, and every
		// caller passes one of those three.
		String title = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				title = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_ALARM:
				title = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				title = getString(R.string.notification_sound);
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + type);
		}
		return title;
	}

	// Asks SetRingtoneService to set the track as ringtone, notification or alarm sound
	private void setAsRingtone(int index, int ringtoneType) {
		// Checks run in order, storage, playlist, index, live stream, then phone, and each failure
		// shows a toast and stops.
		if (!isExternalStorageMounted()) {
			String message = getString(
					R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (playlist.isValidIndex(index)) {
			item = playlist.getItem(index);
		}

		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		// A live stream has no fixed file to use as a sound.
		if (item.type.isLiveStream()) {
			String message = getString(R.string.unable_to_set_live_stream,
					getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			return;
		}

		// Only the ringtone type needs a phone radio; notification and alarm sounds are allowed
		// without one.
		if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The service gets the item, its asset folder and the type, and reports the outcome with
		// RINGTONE_SET or ERROR broadcasts.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.SetRingtoneService.RINGTONE_TYPE",
				ringtoneType);
		startService(intent);
	}

	@Override
	public final void onCreatePlaylistItemMenu(ContextMenu menu, int index) {
		// Invalid rows get no menu at all.
		if (playlist == null) return;
		if (!playlist.isValidIndex(index)) return;

		AudioItem item = playlist.getItem(index);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The group id carries the menu code and the item id carries the row index, which
		// onContextItemSelected reads back.
		if (ringtoneMenuEnabled && hasPhoneService()) {
			menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationMenuEnabled) {
			menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmMenuEnabled) {
			menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareMenuEnabled) {
			menu.add(4, index, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int selectedPosition = item.getItemId();
		// An item id of -1 does not come from a playlist row, so it is left to the superclass.
		if (selectedPosition == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();

		Intent intent = null;
		boolean handled = false;
		switch (groupId) {
			// Each sound type starts with the settings permission if it is missing, otherwise goes
			// straight to the storage permission step.
			case 1: // Ringtone
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(1, selectedPosition);
					} else {
						requestWriteSettings(1, selectedPosition);
					}
				}
				break;

			case 2: // Notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(2, selectedPosition);
					} else {
						requestWriteSettings(2, selectedPosition);
					}
				}
				break;

			case 3: // Alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestWritePermission(3, selectedPosition);
					} else {
						requestWriteSettings(3, selectedPosition);
					}
				}
				break;

			case 4: // Share
				if (shareMenuEnabled) {
					if (playlist == null) {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					} else {
						AudioItem audioItem = playlist.getItem(
								selectedPosition);
						if (audioItem != null) {
							String trackName = buildShareText(audioItem);
							// buildShareText returns empty for an item with no title and no uri;
							// the soundboard name is shared instead.
							if (trackName.length() == 0) {
								trackName = getString(
										R.string.listening_to,
										SoundboardInfo.getName(this, soundboardId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackName);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			case 6: // Track info
				// Storing the item lets onPrepareDialog for dialog 3 start the fetch.
				if (playlist != null) {
					AudioItem original = playlist.getItem(
							selectedPosition);
					if (original != null) {
						trackInfoItem = original;
						showDialog(3);
					}
				}
				break;

			case 11: { // Download and play
				if (playlist == null) {
					break;
				}

				AudioItem audioItem = playlist.getItem(
						selectedPosition);
				// Only cacheable, non-live items can be downloaded first.
				if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream()) {
					// Start service play intent
					int requestCode = RequestCodes.next();
					// The play intent is wrapped in a PendingIntent that the cache service fires
					// once the download ends. It carries the row, the playlist id, the manager
					// prefix, an optional title and a pending load intent. Each PendingIntent
					// takes its own code from RequestCodes.next() so the two stay distinct.
					Playlist listCopy = playlist;

					String title = audioItem.title;

					Intent playIntent = new Intent(
							"com.Lorvorix.FreeAnimalSoundRingtone.audio.action.PLAY",
							null, this, SoundboardService.class);
					playIntent.putExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX", selectedPosition);
					playIntent.putExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
					if (listCopy != null) {
						playIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_ID",
								listCopy.id);
					}
					playIntent.putExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_MANAGER_PREFIX",
							Audioplayer_1616208228_2a623dcf70_PlaylistManager.getActionPrefix());

					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TITLE", title);
					}

					Intent loadIntent = Audioplayer_1616208228_2a623dcf70_PlaylistManager.createLoadIntent(
							this,
							"Audioplayer_1616208228_2a623dcf70_playlist.json");
					int flags = 0;
					playIntent.putExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(
									this, RequestCodes.next(), loadIntent, 0));

					PendingIntent startServicePlay = PendingIntent.getService(
							this, requestCode, playIntent, flags);

					if (startServicePlay != null) {
						// With no bound cache service, the same request goes out as a DOWNLOAD
						// intent with AUTOPLAY set and the play PendingIntent attached.
						if (cacheService != null) {
							cacheService.startDownload(
									audioItem.uri, false, true, startServicePlay);
						} else {
							Intent cacheIntent = new Intent(
									"com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI",
									audioItem.uri);
							boolean autoplay = true;
							cacheIntent.putExtra(
									"com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", autoplay);
							cacheIntent.putExtra(
									"com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY_INTENT",
									startServicePlay);
							startService(cacheIntent);
						}
						getSoundboardEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case 12: // Download only
				if (playlist == null) {
					break;
				}

				AudioItem item12 = playlist.getItem(
						selectedPosition);
				if (item12 != null && item12.isCacheable()
						&& !item12.type.isLiveStream()) {
					if (cacheService != null) {
						// Same as download and play, but with AUTOPLAY false and no play intent.
						cacheService.download(item12.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						cacheIntent.putExtra(
								"com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", item12.uri);

						boolean autoplay = false;
						cacheIntent.putExtra(
								"com.Lorvorix.FreeAnimalSoundRingtone.extra.AUTOPLAY", autoplay);
						startService(cacheIntent);
					}
				}
				break;

			case 13: // Cancel downloading
				// Cancelling needs the bound cache service; there is no intent fallback.
				if (playlist == null || cacheService == null) {
					break;
				}

				AudioItem item13 = playlist.getItem(
						selectedPosition);
				if (item13 != null) {
					cacheService.cancelDownload(item13.uri);
				}
				break;

			case 14: // Fade-in
				// Both fade entries simply play the selected row; no fade is applied here.
				playTrack(selectedPosition);
				getSoundboardEventName();
				getActivityTitleForAnalytics();
				break;

			case 15: // Fade-out
				playTrack(selectedPosition);
				getSoundboardEventName();
				getActivityTitleForAnalytics();
				break;

			case 16: // Pause
				if (audioService == null || playlist == null) {
					break;
				}

				// Pause and stop act only when the service is on this playlist and the selected
				// item is its current one.
				if (!playlist.matches(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(selectedPosition)) {
					break;
				}

				// The pause goes to the player only when it is on this playlist and at this row,
				// so it never pauses some other track.
				audioService.playerType = 1;
				audioService.setLoadingPlaylist(false);
				intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
				break;

			case 17: // Stop
				if (audioService == null || playlist == null) {
					break;
				}

				if (!playlist.matches(audioService.getPlaylist())
						|| !playlist.isCurrentIndex(selectedPosition)) {
					break;
				}

				audioService.playerType = 1;
				audioService.setLoadingPlaylist(false);
				intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
				break;

			case 18: // Cancel continuous play
				if (audioService == null || playlist == null) {
					break;
				}
				// The current track also has the player's position reset. Any other row only has
				// its stored progress zeroed, which needs the cache service. Rows are redrawn only
				// if something was reset.
				if (playlist.matches(audioService.getPlaylist())
						&& playlist.isCurrentIndex(selectedPosition)) {
					audioService.playerType = 1;
					audioService.setLoadingPlaylist(false);
					audioService.resetPosition();
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemKey(
								selectedPosition), 0);
					}
					handled = true;
				} else if (cacheService != null) {
					// The selected item is not the one playing. Just reset its progress.
					cacheService.setProgress(playlist.getItemKey(
							selectedPosition), 0);
					handled = true;
				}

				if (handled) {
					RecyclerView.Adapter rva = recyclerView.getAdapter();
					if (rva != null) {
						rva.notifyDataSetChanged();
					}
				}
				break;

			case 19: // Delete item from cache
				if (playlist == null) {
					break;
				}

				AudioItem item19 = playlist.getItem(
						selectedPosition);
				if (item19 == null) {
					break;
				}

				// Deletes through the bound service, or through a DELETE intent when the service
				// is not bound.
				if (cacheService != null) {
					cacheService.deleteCachedFile(item19.uri);
				} else {
					Intent cacheIntent = new Intent(
							"com.Lorvorix.FreeAnimalSoundRingtone.AudioCache.action.DELETE",
							null, getApplicationContext(),
							AudioCacheService.class);
					cacheIntent.putExtra(
							"com.Lorvorix.FreeAnimalSoundRingtone.extra.FROM_URI", item19.uri);
					startService(cacheIntent);
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every group listed above reports the event handled, even when a guard made it do
		// nothing.
		return true;
	}

	/**
	 * Builds the share text. Title "Lion", artist "Zoo", album "Wild" gives "Lion (Zoo, Wild)",
	 * followed by a space and the uri when the item is remote. The result is passed through the
	 * listening_to string; with neither title nor uri it is empty, for the caller's fallback.
	 */
	private String buildShareText(AudioItem item) {
		// Empty stays empty here, so the caller can choose its own fallback text.
		String trackName = "";
		if (item != null) {
			String titleText = item.title;
			if (titleText != null && titleText.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear) {
					// Append the available metadata in parentheses.
					String details = titleText + " (";
					// The details keep their order and are comma-separated, and a missing one is
					// skipped: album "Wild" alone gives "Lion (Wild)".
					if (hasArtist) {
						details += artist;
						if (hasAlbum) {
							details += ", " + album;
						}
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasAlbum) {
						details += album;
						if (hasYear) {
							details += ", " + year;
						}
					} else if (hasYear) {
						details += year;
					}
					titleText = details + ")";
				}
				// Remote items add their uri after a space, so the shared text points to the sound
				// itself.
				if (item.isRemote()) {
					trackName = (titleText.length() > 0 ? titleText + " " : titleText) + item.uri;
				} else {
					trackName = titleText;
				}
			} else {
				// No title; use the uri alone.
				String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					trackName = item.uri;
				}
			}
		}
		return trackName.length() > 0 ? getString(R.string.listening_to, trackName) : "";
	}

	private void startRefreshing() {
		// With no menu item yet, only a flag is set; onCreateOptionsMenu starts the spinner once
		// the item exists.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshing() {
		// The flag is cleared too, so a menu created later does not start a spinner that is no
		// longer wanted.
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.soundboard_list_options_menu, menu);

		MenuItem shareItem = null;
		// With sharing on, the share action always shows as an icon in the toolbar; otherwise the
		// item is removed.
		if (shareOptionEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for playlists loaded through the manager, and a spinner
		// requested earlier is started now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the repeat submenu entry that matches the current mode every time the menu opens.
		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null) {
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						itemId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(itemId);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// No current-track jump happens; this entry only shows a toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}

			case R.id.refresh:
				// The scroll position is saved first so refreshPlaylistView can restore it after
				// the expanded playlist arrives.
				saveListPosition();
				expandPlaylist();

				getSoundboardEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_off:
				// Repeat modes need a playlist; without one the item is left to the superclass. No
				// toast is shown because the message is null.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.stop:
				// The item counts as handled even without a player.
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

			// Prefers the service's current title, unless it is the no_track placeholder, followed
			// by the uri of a remote item. Without a service track, the playlist's current item is
			// used. With nothing at all, the soundboard name is shared.
			case R.id.share: {
				String trackName = "";
				if (audioService != null && audioService.hasTrack()) {
					String titleText = audioService.getTrackTitle();
					if (titleText != null && titleText.length() > 0
							&& !titleText.equals(
									getString(R.string.no_track))) {
						trackName = getString(R.string.listening_to,
								titleText);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isRemote()) {
							if (trackName.length() > 0) {
								trackName += " ";
							}
							trackName += currentItem.uri;
						}
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						trackName = buildShareText(playlist.getCurrentItem());
					}
				}
				if (trackName.length() == 0) {
					trackName = getString(
							R.string.listening_to,
							SoundboardInfo.getName(this, soundboardId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackName);
				startActivity(intent);
				handled = true;
				break;
			}

			default:
				break;
		}

		// Anything not handled here is passed to the superclass.
		return handled || super.onOptionsItemSelected(item);
	}

	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		// The mode is applied to the player and the playlist, and also stored under "REPEAT_MODE",
		// which getRepeatMode reads first.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences preferences = this.getSharedPreferences(
				"com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// One Toast is reused, so quick taps replace its text instead of queueing new toasts; a
		// null or empty message shows nothing.
		if (toastMessage != null && toastMessage.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// Stored preferences win. loadRepeatMode returns null only when there are no preferences,
		// and only then are the playlist, the player and finally OFF tried in turn.
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences preferences = this.getSharedPreferences(
				"com.Lorvorix.FreeAnimalSoundRingtone.SoundBoardActivity", MODE_PRIVATE);
		if (preferences != null) {
			String defString = Playlist.RepeatMode.OFF.name();
			// Nothing stored gives "OFF". A stored string that is not a RepeatMode name makes
			// valueOf throw IllegalArgumentException.
			repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", defString));
		}

		return repeatMode;
	}

	private void savePlaylist() {
		// The intent carries only the file name; the playlist itself is handed over through
		// setCurrentPlaylist just before the service starts.
		Intent managerIntent = new Intent(
				"com.Lorvorix.FreeAnimalSoundRingtone.Audioplayer_1616208228_2a623dcf70.PlaylistManager.action.SAVE",
				null, this, Audioplayer_1616208228_2a623dcf70_PlaylistManager.class);
		managerIntent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.PlaylistManager.extra.FILENAME",
				"Audioplayer_1616208228_2a623dcf70_playlist.json");
		Audioplayer_1616208228_2a623dcf70_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	private void setTrackTitle(String titleText) {
		// The text is kept in statusText even when the view is missing, so onSaveInstanceState
		// saves it and onCreate shows it again.
		statusText = titleText;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
		// -1 means no swatch color, so the previous color is kept.
		if (swatchColor != -1) {
			this.toolbarSwatchColor = swatchColor;
		}
	}

	private boolean isCachedFileAvailable(String filePath) {
		// The cache path is resolved through the cache service, so there is no result without it;
		// an empty path is rejected before any file check.
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(cacheService.getFilePath(filePath)).exists();
	}

	private static String formatTime(int position) {
		return TimeFormatter.format(position);
	}

	private void setCurrentTimeText(String timeText) {
		// The view is looked up once and cached; onStop does not clear it.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	// No-op; always returns false.
	private static boolean updatePlayerControls() {
		return false;
	}

	// No-op; always returns false.
	private static boolean updateNowPlaying() {
		return false;
	}

	// No-op; always returns false.
	private static boolean updateCacheStatus() {
		return false;
	}

	// No-op; always returns false.
	private static boolean updatePlaylistStatus() {
		return false;
	}

	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the time
	 * blink. Nothing happens while the view is missing.
	 */
	private RepeatingTask timeBlinker = new RepeatingTask(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				timeVisible = !timeVisible;
			}
		}
	});

	/**
	 * Polls the player's position about once a second. It reschedules itself through the seek bar
	 * only while playing, so it stops after a pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPos = audioService.getCurrentPosition();
				// -1 means the position is unknown; the bar gets -1 and the time shows "0:00".
				if (seekPos != -1) {
					seekBar.setProgress(seekPos);
					setCurrentTimeText(formatTime(seekPos));
				} else {
					seekBar.setProgress(seekPos);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
				return;
			}
			// Without a seek bar, the controls are updated instead of polled.
			updatePlayerControls();
		}
	};

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		// Play hands the playlist to the player and starts from its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 1;
				Intent intent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
				intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.Lorvorix.FreeAnimalSoundRingtone.extra.PLAYER_TYPE", 1);
				startService(intent);

				getSoundboardEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the player is on this playlist, prev and next go to the service. Otherwise only
			// the local index moves and the rows are redrawn, and without a playlist a toast is
			// shown.
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(
						audioService.getPreviousAction(), null, this,
						audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();

				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isCurrentPlaylistPlaying()) {
				Intent intent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL);

				RecyclerView.Adapter rva = recyclerView.getAdapter();
				if (rva != null) {
					rva.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// Each press moves to the next mode, OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
			// and a toast names the new mode.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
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
