/*
 * These are the AudioCacheMap mutators of the same names, plus the cache folder's path.
 */
package com.ralrolin.djmixermusic2020;

/**
 * What a bound client may change in the audio cache.
 */
public interface AudioCacheApi {

    void setStatus(String key, CacheItem.Status status);

    void setDownloaded(String key, boolean downloaded);

    void setProgress(String key, int progress);

    void updateItem(String key, int progress, CacheItem.Status status);

    String getCacheDirectory();
}
