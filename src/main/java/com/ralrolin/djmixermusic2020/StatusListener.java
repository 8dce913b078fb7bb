/*
 * Receives a key and its new CacheItem.Status in a single call.
 */
package com.ralrolin.djmixermusic2020;

/**
 * Told of each change of a cached track's status.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.Status status);
}
