/*
 * Keeps per-uri cache entries (state, progress, availability, file name) in an access-ordered
 * LinkedHashMap, so each get or put counts as a use and the eldest entry is the least recently
 * used. Setters create a missing entry through obtain. Changes of state or availability reach
 * statusCallback after the lock is released. Entries can be merged from another map, and written
 * to or read from a private file as a serialized HashMap.
 */
package com.mivorio.dev430593.app473830;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of remote tracks, keyed by their uri. Holds at most capacity entries: adding
 * one more drops the least recently used entry and deletes its downloaded file.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult(String fromUri, String toFile, boolean success);
    }

    /**
     * With capacity 0, removeEldestEntry drops any entry at once, since the size is already above
     * 0 after the put.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    DeleteResultListener deleteListener;
    CacheSnapshot.StatusCallback statusCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteResultListener listener)
    {
        deleteListener = listener;
        // The third argument true orders the entries by access, not by insertion.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                // Called after each put: with capacity 2, putting a third key drops the entry used
                // least recently. Its file is deleted only when the entry is marked available, but
                // the entry is dropped either way.
                if (size() > capacity) {
                    if (eldest.getValue().available) {
                        deleteFile(eldest.getKey(), new File(getCacheDirectory(), eldest.getValue().fileName).getAbsolutePath());
                    }
                    return true;
                }
                return false;
            }
        };
    }

    private void deleteFile(final String key, final String path)
    {
        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
            @Override
            public void onComplete(boolean succeeded)
            {
                if (deleteListener != null) {
                    deleteListener.onDeleteResult(key, path, succeeded);
                }
            }
        }).execute(path);
    }

    /**
     * Callers hold the lock; the put for a new key can evict another entry.
     */
    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Called by setState and setCached only after their synchronized blocks have ended.
     */
    private void notifyStatus(String key, CacheItem item)
    {
        if (statusCallback != null) {
            statusCallback.onStatusChanged(key, item.state);
        }
    }

    public synchronized CacheItem getItem(String key)
    {
        // Reading an entry also marks it as recently used, because the map is access-ordered; a
        // missing key gives CacheItem.empty() and adds nothing.
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasEntry(String key)
    {
        return items.containsKey(key);
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        return getItem(key).state;
    }

    public void setState(String key, CacheItem.CacheState state)
    {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            // An unchanged state returns early, so the callback hears only real changes.
            if (item.state == state) {
                return;
            }
            item.state = state;
        }
        notifyStatus(key, item);
    }

    public synchronized int getProgress(String key)
    {
        return getItem(key).progress;
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public void setProgressAndState(String key, int progress, CacheItem.CacheState state)
    {
        synchronized (this) {
            obtain(key).progress = progress;
        }
        // setState takes the lock again on its own and notifies only when the state changed; the
        // progress is stored either way.
        setState(key, state);
    }

    public synchronized boolean isCached(String key)
    {
        return getItem(key).available;
    }

    public void setCached(String key, boolean cached)
    {
        CacheItem item;
        synchronized (this) {
            item = obtain(key);
            if (item.available == cached) {
                return;
            }
            item.available = cached;
        }
        notifyStatus(key, item);
    }

    public synchronized void setFileName(String key, String fileName)
    {
        obtain(key).fileName = fileName;
    }

    /**
     * A name for the downloaded file of key, from its hash and the extension of the file it
     * points at, so two tracks never share a file.
     */
    public String generateFileName(String key)
    {
        // Example: for a key ending in ep12.mp3, guessFileName gives ep12.mp3, so the result is
        // the hex of key.hashCode() followed by .mp3; a name with no dot gets no extension.
        String name = URLUtil.guessFileName(key, null, null);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return Integer.toHexString(key.hashCode()) + extension;
    }

    public String getCacheDirectory()
    {
        // All entries' files live in the public Podcasts directory of external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getAbsolutePath();
    }

    /**
     * Path in the cache directory of the file of the entry keyed by keyOrName or, when there is no
     * such entry, of the file named keyOrName.
     */
    public synchronized String getFilePath(String keyOrName)
    {
        CacheItem item = items.get(keyOrName);
        String name = item != null ? item.fileName : keyOrName;
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    /**
     * Path in the cache directory under the file name the uri itself carries.
     */
    public String getAlternatePath(String key)
    {
        return new File(getCacheDirectory(), URLUtil.guessFileName(key, null, null)).getAbsolutePath();
    }

    /**
     * Adds the entries of other that this map does not have.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        HashMap<String, CacheItem> copy;
        synchronized (other) {
            // Copies the entries of other under other's lock, then adds them under this map's
            // lock, so the two locks are never held together. Entries already present win, and the
            // added CacheItem objects are the same instances that other holds.
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the entries to the app's private file filename.
     */
    void save(Context context, String filename) throws IOException
    {
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            synchronized (this) {
                // A plain HashMap copy taken under the lock is written, so the order of use is not
                // saved.
                out.writeObject(new HashMap<>(items));
            }
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries read from the app's private file filename.
     */
    @SuppressWarnings("unchecked")
    void load(Context context, String filename) throws IOException
    {
        FileInputStream file = context.openFileInput(filename);
        try {
            ObjectInputStream in = new ObjectInputStream(file);
            HashMap<String, CacheItem> loaded = (HashMap<String, CacheItem>) in.readObject();
            synchronized (this) {
                // putAll goes through put, so loading more entries than capacity evicts the oldest
                // and deletes the files of those marked available.
                items.putAll(loaded);
            }
        } catch (ClassNotFoundException e) {
            // Wrapped so that callers handle IOException alone.
            throw new IOException(e);
        } finally {
            file.close();
        }
    }
}
