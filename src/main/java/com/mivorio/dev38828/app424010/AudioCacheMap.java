/*
 * Keeps per-url cache entries in one insertion-ordered map under the instance lock and persists
 * them in a binary file. Setters create entries on demand through obtain, while readers return
 * defaults for unknown keys. setStatus notifies statusListener after releasing the lock. read and
 * write share one record layout, so both must change together. AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater use these to move maps between files and AudioCacheService.
 */
package com.mivorio.dev38828.app424010;

import android.content.Context;
import android.webkit.URLUtil;

import com.mivorio.dev38828.app424010.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: state, saved position, pinned flag and file path per key (the track's url).
 * Safe to use from several threads.
 */
public class AudioCacheMap {

    public interface ChangeListener {
        void onFileDeleted(String name, String toPath, boolean ok);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Folder of the downloaded files, set by AudioCacheService. */
    static String directory = "";

    /**
     * setStatus reads it once into a local, so the null check and the call see the same listener
     * even if it is replaced meanwhile.
     */
    public volatile CacheStore.CacheListener statusListener;
    public volatile ChangeListener deleteListener;

    /**
     * LinkedHashMap keeps first-insertion order, which write keeps in the file and read restores.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(ChangeListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Caller must hold this map's lock; an unknown key gets a fresh CacheItem, so every setter
     * adds the key.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * The saved playback position in ms, -1 when there is none.
     */
    public synchronized int getSavedPosition(String key) {
        CacheItem item = items.get(key);
        return item == null ? -1 : item.position;
    }

    /**
     * True when a downloaded file is recorded for the key.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        // The downloaded flag is the one setPinned sets, so a key counts as cached only after
        // setPinned(key, true) and a non-empty setPath.
        return item != null && item.downloaded && item.path != null && item.path.length() > 0;
    }

    public void setStatus(String key, CacheState state) {
        synchronized (this) {
            obtain(key).state = state;
        }
        // The listener runs after the lock is released, so it may call back into this map or take
        // time without holding up other threads.
        CacheStore.CacheListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        // Unknown keys read as NONE without being added.
        return item == null ? CacheState.NONE : item.state;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        obtain(key).downloaded = pinned;
    }

    /**
     * Two separately locked steps: another thread can see the new position before the new state.
     */
    public void setProgressAndStatus(String key, int position, CacheState state) {
        setSavedPosition(key, position);
        setStatus(key, state);
    }

    public synchronized void setSavedPosition(String key, int position) {
        obtain(key).position = position;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Unknown keys give CacheItem.empty() and are not added; known keys give item.copy()
        // rather than the stored entry.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        // Never null: an unknown key or an entry without a path gives an empty string.
        return item == null || item.path == null ? "" : item.path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A file in the download folder named after the url, with its hash to keep urls apart.
     */
    public String makePath(String key) {
        String name = URLUtil.guessFileName(key, null, null);
        // Example: a key whose hashCode is 255 gives a name starting with ff_, and a negative hash
        // gives eight hex digits. Two urls ending in the same file name thus get different files
        // unless their hashes collide.
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getAbsolutePath();
    }

    /**
     * The other map's entries replace this one's entries of the same key.
     */
    public void copyFrom(AudioCacheMap other) {
        // Copies are taken under other's lock and inserted under this one, never holding both, so
        // two maps copying from each other cannot deadlock.
        ArrayList<CacheItem> copies = new ArrayList<CacheItem>();
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                copies.add(item.copy());
            }
        }
        synchronized (this) {
            for (CacheItem item : copies) {
                // Keys found only in this map are kept; a key from other replaces the whole entry,
                // not single fields.
                items.put(item.key, item);
            }
        }
    }

    /**
     * Reads the map from a file in the app's files.
     *
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // FileInputStream throws FileNotFoundException here for a missing file, which
        // AudioCacheLoader reports separately.
        DataInputStream in = new DataInputStream(new BufferedInputStream(
                new FileInputStream(context.getFileStreamPath(filename))));
        try {
            // Record layout, matching write: an int count, then per entry the key, a has-path
            // flag, the path if flagged, the downloaded flag, the state name and the position. A
            // truncated file ends in EOFException.
            for (int i = 0, n = in.readInt(); i < n; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readBoolean() ? in.readUTF() : null;
                item.downloaded = in.readBoolean();
                item.state = CacheState.valueOf(in.readUTF());
                item.position = in.readInt();
                map.items.put(item.key, item);
            }
        } catch (IllegalArgumentException e) {
            // CacheState.valueOf rejects an unknown state name; wrapping it makes a bad file one
            // more IOException for callers.
            throw new IOException(e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to a file in the app's files, replacing it only once all is written.
     */
    synchronized void write(Context context, String filename) throws IOException {
        File file = context.getFileStreamPath(filename);
        // Writing a side file and renaming it leaves the previous file whole if writing fails
        // partway.
        File temp = new File(file.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            // The whole write holds this map's lock, so the count always matches the entries that
            // follow.
            out.writeInt(items.size());
            for (CacheItem item : items.values()) {
                // writeUTF throws UTFDataFormatException, an IOException, for a string over 65535
                // encoded bytes.
                out.writeUTF(item.key);
                out.writeBoolean(item.path != null);
                if (item.path != null) {
                    out.writeUTF(item.path);
                }
                out.writeBoolean(item.downloaded);
                // States are stored by name, so renaming a CacheState constant makes older files
                // unreadable.
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        } finally {
            out.close();
        }
        // On a failed rename the side file is removed, the old file is kept and the caller gets an
        // IOException.
        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("Unable to write " + file);
        }
    }
}
