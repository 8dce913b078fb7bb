/*
 * Holds one cache entry's mutable state. A new item starts with an empty path, not downloaded,
 * progress 0 and status READY; empty() returns a fresh item on every call.
 */
package com.ralrolin.djmixermusic2020;

/**
 * One track in the audio cache: where its file is, whether it was downloaded, and how far.
 */
public class CacheItem {

    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    String path = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    static CacheItem empty() {
        return new CacheItem();
    }
}
