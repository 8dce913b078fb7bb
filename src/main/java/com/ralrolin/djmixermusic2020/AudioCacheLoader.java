/*
 * Handles load requests one at a time on the IntentService worker thread. The named app-private
 * file is read into a fresh map of the default size and registered with AudioCacheService. A local
 * broadcast always follows, whatever happened.
 */
package com.ralrolin.djmixermusic2020;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by EXTRA_FILENAME into a new map, registers it under that name and
 * reports LOADED, FILE_NOT_FOUND or ERROR with the request's extras.
 */
public class AudioCacheLoader extends IntentService {

    private static final String BROADCAST = "com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        String result = "ERROR";
        try {
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        AudioCacheSaver.reply(this, BROADCAST + result, intent);
    }

    static AudioCacheMap load(Context context, String filename) throws IOException {
        // This map has no eviction listener. If the file holds more tracks than the default size,
        // readFrom drops the oldest ones and deletes their files without telling anyone.
        AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cache.readFrom(in);
        }
        return cache;
    }
}
