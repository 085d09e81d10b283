/*
 * Runs a single MediaPlayer for the current item of a Playlist. play() releases any old player,
 * opens the item and prepares it asynchronously; onPrepared starts it, and onCompletion asks the
 * playlist for the following index. Start commands carry the controls, and every change of state,
 * track, title or position goes out as a local broadcast. A PLAY naming a playlist the service
 * does not hold parks the service in waitingService and fires the caller's load intent; playback
 * resumes in onPlaylistLoaded. Errors and stops release the player and stop the service.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the items of a playlist with a MediaPlayer: asset items from the playlist's folder, remote
 * ones by their URL. Clients bind it for a ServiceBinder and drive it with the intents of the
 * get*Action() methods; it reports on the local broadcasts STATE_CHANGED, POSITION_CHANGED,
 * TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED and ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String ACTION = "com.Lorvorix.FreeAnimalSoundRingtone.audio.action.";
    private static final String BROADCAST = "com.Lorvorix.FreeAnimalSoundRingtone.broadcast.";
    private static final String EXTRA = "com.Lorvorix.FreeAnimalSoundRingtone.extra.";

    /**
     * The states of playback, sent as the STATE extra of STATE_CHANGED.
     */
    public enum PlaybackState { STOPPED, PREPARING, PLAYING, PAUSED }

    /**
     * The service that waits for a playlist manager to load the playlist it was asked to play
     */
    private static volatile AudioService waitingService;

    /**
     * The type of player that drives the service, sent back with each state change
     */
    public int playerType;

    /**
     * onPlaylistLoaded posts through this handler, so the playlist switch and play() run on the
     * main thread whatever thread reports the load.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.STOPPED;
    private String trackTitle;
    /**
     * loadingPlaylist, loadingPlaylistId and loadingIndex are set together when a PLAY waits for a
     * load, and onPlaylistLoaded reads them back.
     */
    private boolean loadingPlaylist;
    private String loadingPlaylistId;
    private int loadingIndex;

    @Override
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * PLAY plays the TRACK_INDEX item, resuming it when it is the paused one; an index that names
     * no item plays the one that the playlist's next() picks. A PLAY naming a
     * PLAYLIST_ID that the service doesn't hold first sends its PLAYLIST_LOAD_INTENT and plays once
     * the manager reports the playlist loaded.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, or an action that is none of the five, falls through and changes nothing.
        final String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            // Without TRACK_INDEX the index is the playlist's current one, or 0 when there is no
            // playlist yet.
            final int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            final PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Loads only when both the id and the load intent are given and the held playlist is
            // missing or has another id.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                waitingService = this;
                loadingPlaylist = true;
                loadingPlaylistId = id;
                loadingIndex = index;
                setTrackTitle(intent.getStringExtra(EXTRA + "TITLE"));
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the flag, so a later report of that playlist
                    // does not start playback.
                    loadingPlaylist = false;
                }
            } else if (isPaused() && playlist != null && AudioItem.same(playlist.getItem(index), currentItem)) {
                // Resumes the same player instead of reopening the file, so playback continues
                // where it was paused.
                player.start();
                setState(PlaybackState.PLAYING);
            } else {
                // Example: with a three-item playlist, TRACK_INDEX 5 is invalid, so next picks the
                // track. With no playlist, play finds no item and stops.
                play(playlist != null && !playlist.isValidIndex(index)
                        ? playlist.next(Playlist.AdvanceReason.MANUAL) : index);
            }
        } else if (getPauseAction().equals(action)) {
            // Only a playing track is paused; a PREPARING one is left alone.
            if (isPlaying()) {
                player.pause();
                setState(PlaybackState.PAUSED);
            }
        } else if (getStopAction().equals(action)) {
            resetPosition();
        } else if (getNextAction().equals(action) && playlist != null) {
            play(playlist.next(Playlist.AdvanceReason.MANUAL));
        } else if (getPreviousAction().equals(action) && playlist != null) {
            play(playlist.previous());
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        // Clears the static slot only while it still points at this service, so a newer waiting
        // service keeps its place.
        if (waitingService == this) {
            waitingService = null;
        }
        super.onDestroy();
    }

    /**
     * A playlist manager has read a playlist: the service waiting for it takes it and plays.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            service.handler.post(() -> {
                // Acts only if the service is still waiting and the ids match, so a stale or
                // different playlist is ignored. The flag is cleared first, so a second report
                // does nothing.
                if (service.loadingPlaylist && service.loadingPlaylistId.equals(loaded.id)) {
                    service.setLoadingPlaylist(false);
                    service.setPlaylist(loaded);
                    service.play(service.loadingIndex);
                }
            });
        }
    }

    /**
     * A playlist manager has expanded a playlist; it passes the expanded playlist.
     */
    public static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void play(final int index) {
        // The old player is released first, so at most one MediaPlayer exists at a time.
        release();
        final AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            // No playlist, or no item at index, stops playback and the service.
            resetPosition();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                final String folder = playlist.folder;
                // Asset items are looked up under the playlist's folder: folder "sounds" and uri
                // "dog.mp3" give "sounds/dog.mp3". A null or empty folder uses the uri alone.
                final AssetFileDescriptor afd = getAssets().openFd(
                        folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor can be closed once the player has its data source.
                afd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Preparation runs asynchronously and onPrepared starts playback, so the state here is
            // PREPARING.
            player.prepareAsync();
            setState(PlaybackState.PREPARING);
        } catch (IOException e) {
            // An open failure takes the same path as a player error, which stops playback and
            // broadcasts ERROR. The early return skips TRACK_CHANGED.
            onError(player, MediaPlayer.MEDIA_ERROR_IO, 0);
            return;
        }
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setTrackTitle(item.title);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.PLAYING);
    }

    /**
     * At the end of a track the playlist picks the next one by its repeat and shuffle modes.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        // play() builds a player only for an item of a non-null playlist, so playlist is set
        // whenever this fires. A negative index ends playback.
        final int index = playlist.next(Playlist.AdvanceReason.COMPLETED);
        if (index < 0) {
            resetPosition();
        } else {
            play(index);
        }
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        final String title = currentItem != null ? currentItem.title : "";
        resetPosition();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_playing_audio, title)));
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /**
     * Stops playback and puts the position back to the start.
     */
    public void resetPosition() {
        release();
        currentItem = null;
        setState(PlaybackState.STOPPED);
        send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
        // stopSelf ends the started state, but a bound client keeps the service alive until it
        // unbinds.
        stopSelf();
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        // Every state broadcast carries the current playerType, which a PLAY carrying PLAYER_TYPE
        // last updated.
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void setTrackTitle(final String title) {
        trackTitle = title;
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
    }

    private void send(final Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * While true, a playlist reported loaded with the awaited id starts playing; a client that
     * takes the service over sets it false.
     */
    public void setLoadingPlaylist(final boolean loading) {
        loadingPlaylist = loading;
    }

    /**
     * The ordinal of the PlaybackState, as a playlist keeps it
     */
    public int getPlaybackState() {
        // The value depends on enum order: STOPPED 0, PREPARING 1, PLAYING 2, PAUSED 3.
        return state.ordinal();
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    public boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    /**
     * Whether the item being played comes from the network rather than from the app
     */
    public boolean isStreaming() {
        // currentItem is non-null whenever the state is PLAYING, since play sets it before the
        // player starts.
        return isPlaying() && currentItem.isRemote();
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    /**
     * The position in the current track in milliseconds, -1 when no track is playing or paused
     */
    public int getCurrentPosition() {
        // The state check guards player, which is null once released.
        return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat is reported as OFF and shuffle as SEQUENTIAL.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
