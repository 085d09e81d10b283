/*
 * Holds a soundboard's ordered AudioItems and the selected index, and moves the selection for next
 * and previous according to the repeat and shuffle modes. PlaylistBuilder fills an item list from
 * parallel resource arrays, fetching and expanding m3u and pls files over HTTP; build then copies
 * that list into a Playlist along with its metadata. PlaylistFile saves part of a playlist as JSON
 * in app-private files and rebuilds a playlist from it. The builder and the file each track their
 * progress with a volatile State that another thread can set to cancel, and the work stops at its
 * next check.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The ordered sounds of a soundboard with the selected one and the repeat and shuffle modes.
 * Built by {@link PlaylistBuilder} from the soundboard's resource arrays and kept in the app's
 * files by {@link PlaylistFile}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum PlaylistSource { MANUAL }

    /** Why the selection moves on: a user's command, or the end of the current track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /** The playlist's identity: the class name of the soundboard that built it. */
    public String id;
    public String title;
    /** Assets folder of the asset items. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public String version;
    public String baseUrl;
    public String fileName;
    public String subfolder;
    public String language;
    public String extra;
    public boolean shoutcastFlag;
    public boolean showPlayingQueue;
    public String[] files;
    public String[] trackTypes;
    public PlaylistSource source = PlaylistSource.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /** The audio service's playback state, copied for the rows that show it. */
    public int playbackState;
    /**
     * -1 means nothing is selected. PlaylistFile sets this field directly when it restores a
     * playlist.
     */
    int currentIndex = -1;
    /**
     * The list order is the play order. The builder hands in its own copy.
     */
    private final List<AudioItem> items;
    /**
     * One generator is shared by all playlists for shuffle picks.
     */
    private static final Random random = new Random();

    /**
     * Keeps the given list itself, not a copy.
     */
    Playlist(final String id, final String title, final List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    /**
     * Calling it makes sure the class is loaded and initialised before playlists are compared.
     */
    public static void ensureLoaded() {
    }

    /**
     * True when the track types name a playlist file (m3u or pls) with a file entry, which the
     * playlist manager can expand.
     */
    public static boolean isExpandable(final Context context, final int trackTypesResId, final int filesResId) {
        // Looks for any entry whose type is a playlist file and whose file name has at least one
        // character. It checks only up to the length of the shorter array.
        final Resources res = context.getResources();
        final String[] types = res.getStringArray(trackTypesResId);
        final String[] files = res.getStringArray(filesResId);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (AudioItem.TrackType.parse(types[i]).isPlaylistFile() && files[i].length() > 0)
                return true;
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(final int index) {
        // Every index accessor checks this, so an out-of-range index gives null or false instead
        // of throwing.
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The key the download cache knows the item by: its uri. */
    public String getItemKey(final int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        // Stores the index without checking it. An out-of-range value makes getCurrentItem return
        // null.
        currentIndex = index;
    }

    public boolean isCurrentIndex(final int index) {
        // Returns false for an invalid index, so -1 never counts as current even when nothing is
        // selected.
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(final AudioItem item) {
        // Returns the first item that matches, so among duplicates only the earliest is found.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).matches(item))
                return i;
        return -1;
    }

    public int indexOfUri(final String uri) {
        // Items without a uri are skipped, and a null uri argument matches nothing.
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri != null && items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    /** The same list of the same soundboard: equal ids. */
    public boolean matches(final Playlist other) {
        // A playlist without an id matches no playlist, not even itself.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same playlist object. */
    public boolean isSame(final Object other) {
        return this == other;
    }

    /**
     * Selects the next item and returns its index. A finished track is played again with
     * ONE_TRACK repeat; after the last track the list starts over, unless a track finished with
     * repeat OFF, which gives -1 (nothing more to play). Shuffle picks another item at random.
     */
    public int next(final AdvanceReason reason) {
        // An empty playlist returns -1 and leaves currentIndex unchanged.
        if (items.isEmpty())
            return -1;
        final boolean finished = reason == AdvanceReason.COMPLETED;
        // Only a finished track repeats. A manual next under ONE_TRACK still moves on.
        if (finished && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        // Shuffle with more than one item ignores repeat OFF, so it never returns -1 after a
        // finished track.
        if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            final boolean selected = isValidIndex(currentIndex);
            // Draws only from the other items, so the current one is never picked again. With 4
            // items and index 1 selected, a draw of 0, 1 or 2 maps to 0, 2 or 3. With nothing
            // selected, all 4 indexes can be drawn.
            final int pick = random.nextInt(selected ? items.size() - 1 : items.size());
            currentIndex = selected && pick >= currentIndex ? pick + 1 : pick;
        } else if (currentIndex + 1 < items.size())
            currentIndex++;
        else if (finished && repeatMode == RepeatMode.OFF)
            return -1;
        else
            currentIndex = 0;
        // Sequential order reaches here with either the next index or 0 after the last item. A
        // finished track with repeat OFF already returned -1 and left currentIndex on the last
        // item.
        return currentIndex;
    }

    /** Selects the previous item, the last one before the first, and returns its index. */
    public int previous() {
        if (items.isEmpty())
            return -1;
        // Moving back from the first item, or from nothing selected (-1), wraps to the last item.
        // With 5 items, 0 or -1 gives 4.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. The caller closes the stream.
     */
    static String readText(final InputStream in) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    /**
     * Builds a playlist from a soundboard's resource arrays. Entries of a playlist file type are
     * fetched over HTTP and expanded into their entries; {@link #cancel()} stops that between
     * entries.
     */
    public static class PlaylistBuilder {
        /** The id of the playlist to build. */
        public String className;
        public String title;
        public String folder;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public String version;
        public String baseUrl;
        public String fileName;
        public String subfolder;
        public String language;
        public String extra;
        public boolean shoutcastFlag;
        public boolean showPlayingQueue;
        public String[] files;
        public String[] trackTypes;
        public PlaylistSource source = PlaylistSource.MANUAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        /**
         * Grows across addTracks calls and is copied by build.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that the loop in addTracks sees a cancel made from another thread.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        /** A builder for the playlist of the given soundboard. */
        public PlaylistBuilder(final Context context) {
            // The context's class name becomes the id, which is what Playlist.matches compares.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(final String id, final String title) {
            this.className = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(final Context context, final int filesResId, final int titlesResId,
                final int descriptionsResId, final int trackTypesResId) {
            final Resources res = context.getResources();
            return addTracks(res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(trackTypesResId));
        }

        /**
         * Adds one item for each entry of the parallel arrays; an m3u or pls entry adds the
         * entries of the file it names. A file that cannot be fetched makes the build fail.
         */
        public PlaylistBuilder addTracks(final String[] files, final String[] titles, final String[] descriptions,
                final String[] trackTypes) {
            // Only the first call moves PENDING to RUNNING. After a cancel, a failure or a build,
            // the state is not RUNNING, so the loop below adds nothing.
            if (state == PlaylistFile.State.PENDING)
                state = PlaylistFile.State.RUNNING;
            // The state is checked before each entry, so a cancel or a failed fetch stops the loop
            // at the next entry. titles, descriptions and trackTypes must each be at least as long
            // as files.
            for (int i = 0; i < files.length && state == PlaylistFile.State.RUNNING; i++) {
                final AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (!type.isPlaylistFile())
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                else
                    try {
                        addEntries(files[i], titles[i], descriptions[i], type);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Items already added stay in the list, but build will now return null.
                        state = PlaylistFile.State.FAILED;
                    }
            }
            return this;
        }

        /**
         * Reads a playlist file: an m3u's entry lines, each titled by the #EXTINF line before it,
         * or a pls's FileN= lines.
         */
        private void addEntries(final String url, final String title, final String description,
                final AudioItem.TrackType type) throws IOException {
            // The connection is disconnected once the body is read, even if reading fails. An
            // IOException, including a malformed url, goes up to addTracks.
            final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            final String text;
            try (InputStream in = connection.getInputStream()) {
                text = readText(in);
            } finally {
                connection.disconnect();
            }
            String entryTitle = title;
            // Splits on LF or CRLF and trims each line before matching.
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                // An #EXTINF line sets the next m3u entry's title from the text after its first
                // comma: "#EXTINF:5,Lion roar" gives "Lion roar", and a line with no comma gives
                // the whole line. In a pls, only FileN= lines count, matched in any case. Each one
                // takes the text after its first '=' as the uri, and the playlist file's own title
                // as its title.
                if (line.startsWith("#EXTINF:"))
                    entryTitle = line.substring(line.indexOf(',') + 1);
                else if (type == AudioItem.TrackType.PLS && line.matches("(?i)file\\d+=.+"))
                    items.add(new AudioItem(line.substring(line.indexOf('=') + 1), title, description, AudioItem.TrackType.REMOTE));
                else if (type == AudioItem.TrackType.M3U && line.length() > 0 && !line.startsWith("#")) {
                    items.add(new AudioItem(line, entryTitle, description, AudioItem.TrackType.REMOTE));
                    // Resets the title so that an entry without its own #EXTINF line gets the
                    // playlist file's title.
                    entryTitle = title;
                }
            }
        }

        /** The playlist, or null when the build was cancelled or failed. */
        public Playlist build() {
            // Every other state builds. A builder still PENDING, because no tracks were ever
            // added, gives an empty playlist.
            if (state == PlaylistFile.State.CANCELLED || state == PlaylistFile.State.FAILED)
                return null;
            // Marks the builder DONE so that later addTracks calls add nothing.
            state = PlaylistFile.State.DONE;
            // Copies the list, so the builder's list and the playlist do not share later changes.
            final Playlist playlist = new Playlist(className, title, new ArrayList<>(items));
            playlist.folder = folder;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.baseUrl = baseUrl;
            playlist.fileName = fileName;
            playlist.subfolder = subfolder;
            playlist.language = language;
            playlist.extra = extra;
            playlist.shoutcastFlag = shoutcastFlag;
            playlist.showPlayingQueue = showPlayingQueue;
            // These arrays are shared with the builder, not copied.
            playlist.files = files;
            playlist.trackTypes = trackTypes;
            playlist.source = source;
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            return playlist;
        }

        public void cancel() {
            // Takes effect at the next state check in addTracks and makes build return null.
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }
    }

    /**
     * A playlist kept as JSON in the app's files, with the time it was saved. A cancel sets
     * {@link #state} to CANCELLED; a load then stops without a result.
     */
    public static class PlaylistFile {
        /** The states of a playlist file's load or save and of a builder's work. */
        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Public and volatile: another thread cancels by setting CANCELLED, which load, save and
         * toPlaylist all check.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set only by the second constructor, and needed by save.
         */
        private Playlist playlist;
        /**
         * Set only by a successful load. toPlaylist reads from it.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable one
         * IOException; both leave the state FAILED.
         */
        public void load(final Context context, final String fileName) throws IOException {
            // If the file was cancelled before this call, the read is skipped and the state stays
            // CANCELLED.
            if (!start())
                return;
            try (InputStream in = context.openFileInput(fileName)) {
                final JSONObject read = new JSONObject(readText(in));
                // A missing timestamp throws JSONException, so a file without one fails the load.
                timestamp = read.getLong("timestamp");
                // Assigned only after the timestamp has been read, so a failed load never stores
                // this file's JSON.
                json = read;
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                // JSON errors leave wrapped in IOException, so callers catch only one exception
                // type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Moves RUNNING to DONE and nothing else, so a cancel made during the read stays
            // CANCELLED.
            finish();
        }

        /** The playlist that was loaded, or null if none was. */
        public Playlist toPlaylist(final Context context) {
            // Returns null before a successful load, or once the file is cancelled.
            if (json == null || isCancelled())
                return null;
            // A file without an items array gives an empty playlist.
            final JSONArray array = json.optJSONArray("items");
            final List<AudioItem> items = new ArrayList<>();
            for (int i = 0; array != null && i < array.length(); i++) {
                final JSONObject item = array.optJSONObject(i);
                items.add(new AudioItem(item.optString("uri", null), item.optString("title", null),
                        item.optString("description", null), AudioItem.TrackType.parse(item.optString("type"))));
            }
            // Only the fields that save writes are restored; the rest keep their defaults.
            final Playlist list = new Playlist(json.optString("id", null), json.optString("title", null), items);
            list.folder = json.optString("folder", null);
            // valueOf throws IllegalArgumentException for a name that is not one of the constants.
            list.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            list.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            // Restored without a range check. The index accessors give null for an out-of-range
            // value.
            list.currentIndex = json.optInt("currentIndex", -1);
            return list;
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(final Context context, final String fileName) throws IOException {
            // If the file was cancelled before this call, writing is skipped and the file on disk
            // is left untouched.
            if (!start())
                return;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                // Set before writing, so the timestamp field holds the save time even if the write
                // then fails.
                timestamp = System.currentTimeMillis();
                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items)
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                // Writes only the timestamp, id, title, folder, both modes, currentIndex and
                // items. The other Playlist fields are not saved.
                out.write(new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("repeatMode", playlist.repeatMode.name()).put("shuffleMode", playlist.shuffleMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", array).toString().getBytes("UTF-8"));
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            finish();
        }

        private boolean start() {
            // A cancelled file never restarts.
            if (state == State.CANCELLED)
                return false;
            state = State.RUNNING;
            return true;
        }

        private void finish() {
            // Leaves CANCELLED and FAILED in place.
            if (state == State.RUNNING)
                state = State.DONE;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }
}
