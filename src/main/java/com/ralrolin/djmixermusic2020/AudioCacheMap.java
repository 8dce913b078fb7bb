/*
 * Keeps per-URL download records in an access-ordered LinkedHashMap. A lookup moves a track to the
 * recent end, and a put beyond maxSize evicts the least recent one. Nearly every method locks the
 * map's monitor; setStatus alone calls its listener after releasing the lock. writeTo and readFrom
 * share one binary layout, so a written and reread map keeps its tracks and their recency order;
 * the loader, saver and updater services persist it this way.
 */
package com.ralrolin.djmixermusic2020;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: at most maxSize tracks, from URL to CacheItem. Past that size the least
 * recently used track is dropped and its file deleted.
 */
public class AudioCacheMap {

    interface EvictionListener {
        void onEvicted(String key, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The folder of downloaded tracks, set when AudioCacheService is created.
     */
    static String directory = "";

    volatile StatusListener statusListener;
    volatile EvictionListener evictionListener;

    private final Map<String, CacheItem> items;

    AudioCacheMap(final int maxSize, EvictionListener evictionListener) {
        this.evictionListener = evictionListener;
        // With accessOrder true, get and put move a key to the end while containsKey does not. So
        // hasEntry leaves the order alone, but contains, getItem and every setter refresh the
        // track.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insertion. Example: with maxSize 3, adding a fourth key makes
                // size() 4, so the least recent entry is removed.
                if (size() <= maxSize) {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                // deleted is true when there was no regular file to delete or the delete
                // succeeded. It is false only when an existing file could not be removed.
                boolean deleted = !file.isFile() || file.delete();
                // The volatile field is read once, so the null check and the call see the same
                // listener.
                EvictionListener listener = AudioCacheMap.this.evictionListener;
                if (listener != null) {
                    listener.onEvicted(eldest.getKey(), eldest.getValue().path, deleted);
                }
                return true;
            }
        };
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    synchronized boolean hasEntry(String key) {
        return items.containsKey(key);
    }

    /**
     * Whether the track's file was downloaded.
     */
    synchronized boolean contains(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    synchronized String getPath(String key) {
        return getItem(key).path;
    }

    synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * The path that the track is being downloaded to; "" once it is downloaded.
     */
    synchronized String getTempPath(String key) {
        CacheItem item = getItem(key);
        return item.downloaded ? "" : item.path;
    }

    /**
     * A new file path in the cache folder for the track's download.
     */
    String createTempPath(String key) {
        // Example: a key whose last path segment is song.mp3 gives the folder plus a random UUID
        // and .mp3. A segment with no dot gives no extension. A key with no path segments yields
        // the text null, so again no extension. The map is not touched, so no lock is taken.
        String name = String.valueOf(Uri.parse(key).getLastPathSegment());
        int dot = name.lastIndexOf('.');
        return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
    }

    String getDirectory() {
        return directory;
    }

    void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            item(key).status = status;
        }
        // The listener runs after the lock is released, so it never holds this map's monitor.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    synchronized void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void updateItem(String key, int progress, CacheItem.Status status) {
        // Progress is set before status, so a status listener that reads the record already sees
        // the new progress.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Takes the given map's tracks that this one lacks.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copies under the other map's lock, then inserts under this one's, so the two locks are
        // never held together. The copied records are the same CacheItem objects, now shared by
        // both maps, and inserts past maxSize evict as usual.
        synchronized (other) {
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * Writes the tracks, least recently used first.
     */
    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeUTF(item.status.name());
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            // Records arrive least recent first, and each item() call moves its key to the recent
            // end, which rebuilds the order; a key already present is reused. An unknown status
            // name makes valueOf throw IllegalArgumentException, which the loader and the updater
            // catch.
            CacheItem item = item(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.status = CacheItem.Status.valueOf(in.readUTF());
        }
    }
}
