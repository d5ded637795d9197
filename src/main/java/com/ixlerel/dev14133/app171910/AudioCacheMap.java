package com.ixlerel.dev14133.app171910;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache's entries by key (a track's uri), least recently used first. Past its
 * capacity the oldest entry is dropped and its file deleted. Its files lie in getCacheDirectory();
 * the map itself is kept in an app-private file (see save and load). All access is synchronised,
 * since savers and loaders use a map on their worker threads while the service changes it.
 */
public class AudioCacheMap {

    public interface CacheDeleteCallback {
        void onFileDeleted(String key, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheConnectionHandle.CacheStatusCallback statusListener;
    CacheDeleteCallback deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap() {
        this(AudioCacheService.getDefaultCacheSize(), null);
    }

    public AudioCacheMap(final int capacity, CacheDeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) return false;
                final String path = filePath(eldest.getValue());
                if (path.length() > 0 && new File(path).exists()) {
                    final boolean success = new File(path).delete();
                    final CacheDeleteCallback listener = AudioCacheMap.this.deleteListener;
                    if (listener != null) listener.onFileDeleted(eldest.getKey(), path, success);
                }
                return true;
            }
        };
    }

    /** Adds the entries of the app-private file filename (the entry count, then per entry key, file
     * name, cached flag, status name and value); FileNotFoundException when absent. */
    public void load(Context context, String filename, CancelableTask cancelable) throws IOException {
        final Map<String, CacheItem> loaded = new LinkedHashMap<>();
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            for (int count = in.readInt(); count > 0; count--) {
                if (cancelable != null && cancelable.isCancelled()) return;
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                try {
                    item.status = CacheItem.CacheItemStatus.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException("Bad status in " + filename, e);
                }
                item.value = in.readInt();
                loaded.put(key, item);
            }
        } finally {
            in.close();
        }
        synchronized (this) {
            items.putAll(loaded);
        }
    }

    /** Writes the entries to the app-private file filename, until a cancel. */
    public void save(Context context, String filename, CancelableTask cancelable) throws IOException {
        final List<Map.Entry<String, CacheItem>> entries = snapshot();
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                if (cancelable != null && cancelable.isCancelled()) break;
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName != null ? item.fileName : "");
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.value);
            }
        } finally {
            out.close();
        }
    }

    /** Copies of the entries, oldest first. */
    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        final List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            entries.add(new java.util.AbstractMap.SimpleEntry<>(entry.getKey(), copy(entry.getValue())));
        }
        return entries;
    }

    private static CacheItem copy(CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.value = item.value;
        return copy;
    }

    /** The other map's entries join this one, replacing entries with the same key. */
    public void mergeFrom(AudioCacheMap other) {
        final List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) items.put(entry.getKey(), entry.getValue());
        }
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    /** The app's folder on external storage. */
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.ixlerel.dev14133.app171910/cache/audio").getAbsolutePath();
    }

    /** The entry's file: its name in the cache directory or the absolute path set; "" for none. */
    public synchronized String getFilePath(String key) {
        return filePath(getItem(key));
    }

    private String filePath(CacheItem item) {
        if (item.fileName == null || item.fileName.length() == 0) return "";
        return new File(item.fileName).isAbsolute() ? item.fileName : new File(getCacheDirectory(), item.fileName).getPath();
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    /** The key's last path segment made safe for a file name, after a hash of the whole key, so
     * two keys ending alike get different files. */
    public String createFileName(String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = segment != null ? segment.replaceAll("[^A-Za-z0-9._-]", "_") : "audio";
        return String.format("%08x_%s", key.hashCode(), name);
    }

    private CacheItem entry(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setFileName(String key, String fileName) {
        entry(key).fileName = fileName;
    }

    public synchronized void setPath(String key, String path) {
        entry(key).fileName = path;
    }

    public synchronized void setDownloaded(String key, boolean cached) {
        entry(key).cached = cached;
    }

    public synchronized void setValue(String key, int value) {
        entry(key).value = value;
    }

    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = entry(key);
            changed = item.status != status;
            item.status = status;
        }
        final CacheConnectionHandle.CacheStatusCallback listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(key, status);
    }

    public void setProgressStatus(String key, int value, CacheItem.CacheItemStatus status) {
        setValue(key, value);
        setStatus(key, status);
    }
}
