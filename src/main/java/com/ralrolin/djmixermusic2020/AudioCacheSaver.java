/*
 * Writes a registered cache map to its file on an IntentService worker and answers with a local
 * broadcast. The static helpers are shared: the loader and the updater use reply, and the updater
 * also uses save and startForeground. A request for a name with no registered map writes nothing
 * and still replies ERROR.
 */
package com.ralrolin.djmixermusic2020;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache map registered under EXTRA_FILENAME to the app-private file of that name, and
 * reports SAVED or ERROR with the request's extras.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going to the foreground in onCreate, before any intent is handled, covers every request
        // the service then queues.
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                save(this, filename, cache);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(this, BROADCAST + result, intent);
    }

    static void save(Context context, String filename, AudioCacheMap cache) throws IOException {
        // MODE_PRIVATE replaces any earlier file. Closing the stream flushes the buffer, and
        // writeTo holds the map's lock for the whole write.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cache.writeTo(out);
        }
    }

    /**
     * Broadcasts the result of a cache file request, with the request's extras.
     */
    static void reply(Context context, String action, Intent request) {
        // A filter matches only if it lists each category of the intent, so receivers of these
        // replies must list CATEGORY_DEFAULT. The copied extras tell a receiver which file the
        // reply is for.
        Intent reply = new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
        if (request.getExtras() != null) {
            reply.putExtras(request.getExtras());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(reply);
    }

    /**
     * A service started with startForegroundService goes into the foreground while it works on
     * the cache files.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }
}
