/*
 * Handles one request at a time on an IntentService worker, in the foreground like the saver. It
 * uses the map AudioCacheService has registered for the file, so a live cache sees the change;
 * otherwise it reads the file, or else starts an empty map. A map it loaded itself is saved but
 * never registered. It always answers with a local broadcast carrying the request's extras.
 */
package com.ralrolin.djmixermusic2020;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one: marks KEY
 * downloaded at PATH in that file's map (the registered one, else the file's) and saves it.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String BROADCAST = "com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.ralrolin.djmixermusic2020.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            cache.setDownloaded(key, true);
            // Status is set last, after path and downloaded, so a status listener on a registered
            // map sees the finished record.
            cache.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, cache);
            result = "SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, BROADCAST + result, intent);
    }
}
