/*
 * Keeps per-key download records (state, progress, file path, pinned flag) in access order, so
 * every get or new insert makes a key the most recently used. New keys and merges can push the map
 * over capacity; eviction then starts at the least recently used end, skips pinned items and
 * deletes their files. The map saves and loads itself by Java serialization of the whole map and
 * computes download paths under external storage. It reports state changes to statusListener and
 * evictions to evictionListener.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one download cache by key (the remote uri), least recently used first. Past its
 * capacity it evicts the least recently used unpinned item and deletes its file. State changes go
 * to its status listener. The screens' tasks use it off the main thread, so access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Hears of an item evicted from the map, with its file.
     */
    public interface EvictionListener {
        void onEvict(String key, String filepath, boolean wasFileDeleted);
    }

    /** Stands for no map at all. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public CacheEventListener.CacheStatusListener statusListener;
    public EvictionListener evictionListener;

    private final int capacity;
    /**
     * The true flag orders entries by access rather than by insertion. The first entry in
     * iteration is then the least recently used, which evictIfFull relies on.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

    public AudioCacheMap(final int capacity, final EvictionListener evictionListener) {
        this.capacity = capacity;
        this.evictionListener = evictionListener;
    }

    /**
     * Reads a map saved by {@link #write(File)}; it has no listeners yet.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap read(File file) throws IOException {
        // The stream holds the LinkedHashMap that write stored, and putAll copies it in its saved
        // iteration order, so recency survives. No eviction runs here: a file saved with more
        // items than the default size stays that large until the next new key or merge.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } catch (ClassNotFoundException e) {
            // A class missing on read becomes an IOException, so callers handle a single failure
            // type.
            throw new IOException(e);
        }
    }

    synchronized void write(File file) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(items);
        }
    }

    /**
     * Whether the map holds an item for key.
     */
    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    /**
     * The item of key, or an empty one when the map holds none.
     */
    public synchronized CacheItem getItem(String key) {
        // get counts as an access and moves key to the most recent end.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * Sets the state of key's item, made if missing; a change goes to the status listener.
     */
    public synchronized void setState(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        // Setting the same state again notifies nobody.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        item(key).pinned = pinned;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setState(key, state);
    }

    public synchronized void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    /**
     * The file of key's item. A name that is no key with a file is taken as a path already, so
     * a path kept from an item resolves to itself.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Reading a path also counts as an access and refreshes key's recency.
        return item != null && item.filePath != null ? item.filePath : key;
    }

    /**
     * The directory that holds the downloaded files: the app's own on the external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Lorvorix.FreeAnimalSoundRingtone/cache/audio").getPath();
    }

    /**
     * The path a download of key first gets: a name made of the key's hash, with its extension.
     */
    public String getTempPath(String key) {
        return tempPath(key, 0);
    }

    /**
     * A path for a new download of key that no file holds yet, so an older file is never reused.
     */
    public String createTempPath(String key) {
        int n = 0;
        // Tries the base name, then _1, _2 and so on. With the base and _1 both present, the
        // result ends in _2.
        while (new File(tempPath(key, n)).exists()) {
            n++;
        }
        return tempPath(key, n);
    }

    private String tempPath(String key, int n) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        // Example: a key whose hashCode is 255 and whose URL ends in .mp3 gives ff.mp3 for n 0 and
        // ff_3.mp3 for n 3. A negative hash gives eight hex digits, and a URL with no extension
        // gives no dot.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + (n > 0 ? "_" + n : "")
                + (extension.length() > 0 ? "." + extension : "")).getPath();
    }

    /**
     * Takes in the items of other; where both hold a key, the item of other wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // other is copied under its own lock and merged under this one's, so the two locks are
        // never held together.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            items.putAll(copy);
            evictIfFull();
        }
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // A new key is added at the most recent end before eviction runs, so older unpinned
            // items go first.
            evictIfFull();
        }
        return item;
    }

    /**
     * Past the capacity, drops the least recently used unpinned items and deletes their files.
     */
    private void evictIfFull() {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size is back at capacity or every entry has been visited, so with only
        // pinned items left the map stays over capacity. Example: at capacity 2 with A pinned,
        // then B, then C, only B is dropped.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned) {
                it.remove();
                String path = entry.getValue().filePath;
                // Only an item whose file still exists reaches the listener; one without a file is
                // dropped silently.
                if (path != null && new File(path).exists()) {
                    boolean deleted = new File(path).delete();
                    if (evictionListener != null) {
                        evictionListener.onEvict(entry.getKey(), path, deleted);
                    }
                }
            }
        }
    }
}
