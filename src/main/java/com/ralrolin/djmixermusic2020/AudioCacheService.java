/*
 * Runs an Android service that owns the current audio cache map, starts downloads, loads, saves
 * and merges of cache files through other services, and reports each outcome as a local broadcast.
 * Requests go out as intents to FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater. Their result broadcasts return to four inner receivers registered in
 * onCreate, which update the map, the set of pending downloads and the names of the file being
 * loaded or saved. A counter of active downloads keeps the service in the foreground with a
 * progress notification. Each path that ends a download lowers the counter, and at zero the map is
 * saved if it changed and the notification is removed. Maps are kept by file name in a static
 * registry, and onCreate first sets the static cache directory and connectivity context.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Started with this action, onStartCommand does nothing further, so the intent only brings the
     * service up.
     */
    public static final String INTENT_ACTION_START = "com.ralrolin.djmixermusic2020.AudioCache.action.START";

    /**
     * Each INTENT_ACTION_ value is matched in onStartCommand. SAVE_CACHE leads to
     * saveCurrentCache, LOAD_CACHE to loadFile, DOWNLOAD to download and DELETE to deleteCache,
     * while SET_ITEM, like START, has no branch body.
     */
    public static final String INTENT_ACTION_SAVE_CACHE = "com.ralrolin.djmixermusic2020.AudioCache.action.SAVE_CACHE";
    public static final String INTENT_ACTION_LOAD_CACHE = "com.ralrolin.djmixermusic2020.AudioCache.action.LOAD_CACHE";
    public static final String INTENT_ACTION_DELETE = "com.ralrolin.djmixermusic2020.AudioCache.action.DELETE";
    public static final String INTENT_ACTION_SET_ITEM = "com.ralrolin.djmixermusic2020.AudioCache.action.SET_ITEM";
    public static final String INTENT_ACTION_DOWNLOAD = "com.ralrolin.djmixermusic2020.AudioCache.action.DOWNLOAD";

    /**
     * The INTENT_BROADCAST_ values are the actions of the local broadcasts this service sends.
     * Each one carries CATEGORY_DEFAULT, and the EXTRA_ values below name the key, path, file or
     * status it concerns.
     */
    public static final String INTENT_BROADCAST_ITEM_STATUS_CHANGE = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.STATUS_CHANGE";
    public static final String INTENT_BROADCAST_DOWNLOADED = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.DOWNLOADED";
    public static final String INTENT_BROADCAST_SAVED = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.SAVED";
    public static final String INTENT_BROADCAST_LOADED = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.LOADED";
    public static final String INTENT_BROADCAST_DOWNLOADING = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.DOWNLOADING";
    public static final String INTENT_BROADCAST_CANCELLED = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.CANCELLED";
    public static final String INTENT_BROADCAST_DELETED = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.DELETED";
    public static final String INTENT_BROADCAST_ALREADY_IN_CACHE = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Sent in three forms: by broadcastError with an empty EXTRA_FILE, by broadcastErrorMessage
     * with a file and a message, and by the downloader receiver with only the downloader's
     * message.
     */
    public static final String INTENT_BROADCAST_ERROR = "com.ralrolin.djmixermusic2020.AudioCache.broadcast.ERROR";

    /**
     * The download source URI, which is also the key of its entry in the map and in
     * pendingDownloads.
     */
    public static final String EXTRA_FROM_URI = "com.ralrolin.djmixermusic2020.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.ralrolin.djmixermusic2020.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.ralrolin.djmixermusic2020.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.ralrolin.djmixermusic2020.extra.TOTAL_BYTES";
    public static final String EXTRA_FILENAME = "com.ralrolin.djmixermusic2020.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ralrolin.djmixermusic2020.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.ralrolin.djmixermusic2020.extra.ERROR_MESSAGE";
    public static final String EXTRA_FILE = "com.ralrolin.djmixermusic2020.extra.FILE";
    /**
     * When a finished download or update reports EXTRA_AUTOPLAY as true, the PendingIntent in
     * EXTRA_AUTOPLAY_INTENT is sent. A PendingIntent that was already cancelled is ignored.
     */
    public static final String EXTRA_AUTOPLAY = "com.ralrolin.djmixermusic2020.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.ralrolin.djmixermusic2020.extra.AUTOPLAY_INTENT";
    /**
     * Read only for SAVE_CACHE. When true, the save runs only if hasPendingChanges reports a
     * change newer than the last save.
     */
    public static final String EXTRA_ONLY_IF_CHANGED = "com.ralrolin.djmixermusic2020.extra.ONLY_IF_CHANGED";
    /**
     * Set by mergeCache on its loader request. The loader receiver reads it from result broadcasts
     * to tell merge loads from ordinary loads, which are handled quite differently.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.ralrolin.djmixermusic2020.extra.MERGE_AND_DELETE";
    /**
     * Prefix of the boolean preference keys that markNotFound writes and mergeCache reads, one key
     * per cache file name.
     */
    private static final String PREF_PREFIX_NOTFOUND = "notfound_";

    /**
     * Package-level read of the capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    private static final int DEFAULT_CACHE_SIZE = 1024;

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again after
     * all of them have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Adds or replaces the map for a key in the static registry, or removes the key when cache is
     * null. A null or empty key is ignored. The registry is created on first use, and these checks
     * keep nulls out of the ConcurrentHashMap, which rejects null keys and values.
     */
    public static void registerCache(String key, AudioCacheMap cache)
    {
        if(key != null && key.length() > 0)
        {
            if(AudioCacheService.caches == null)
            {
                AudioCacheService.caches = new ConcurrentHashMap<>();
            }

            if (AudioCacheService.caches != null)
            {
                if (cache != null) {
                    AudioCacheService.caches.put(key, cache);
                }
                else
                {
                    AudioCacheService.caches.remove(key);
                }
            }
        }
    }

    /**
     * Returns the registered map for a file name, or null when the name is empty, when nothing has
     * been registered yet or when the name is absent.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if(filename != null && filename.length() > 0 && AudioCacheService.caches != null)
        {
            return(AudioCacheService.caches.get(filename));
        }

        return(null);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return(new ServiceBinder<>(this));
    }

    /**
     * This receiver and the three below are created and registered in onCreate and unregistered in
     * onDestroy. A non-null field means the receiver is registered, and onCreate skips it.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Number of download requests holding the service in the foreground. showForeground raises it,
     * and each ending path lowers it by one and clamps it at zero. At zero, the map is saved if it
     * changed and stopForeground(true) runs. Example: two downloads start, giving 2. The first
     * DOWNLOADED gives 1 and the notification stays. The second gives 0, and the save and
     * stopForeground run.
     */
    private int activeDownloads;

    /**
     * Name of the file a save is running for, or empty. saveCache refuses a second save of the
     * same name while it is set, and only saver results for this name are handled.
     */
    private String savingFileName;
    /**
     * lastChangeTime is set on every status change and after each load or merge. lastSavedTime is
     * set from the TIMESTAMP that a successful save reports. Both start at 0, so nothing counts as
     * changed until the first change.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Handles results from AudioCacheUpdater, which this service starts when a download finishes
     * for a cache file that is not current. Each branch acts only on a non-empty key.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key;

            if ("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                if((key = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.KEY")) != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.PATH");

                    // Autoplay runs before the pending check, so it fires whether or not this
                    // instance still counts the download.
                    if(intent.getBooleanExtra(EXTRA_AUTOPLAY, false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                        if(autoplayIntent != null)
                        {
                            try {
                                autoplayIntent.send();
                            }
                            catch(PendingIntent.CanceledException e)
                            {
                                // do nothing
                            }
                        }
                    }

                    // A key still pending here was not settled by the downloader's DOWNLOADED
                    // broadcast. That broadcast removes a key only when its file was current or
                    // the current map had an entry for it, so the counter is lowered here instead.
                    if (isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            // An empty set is replaced by null. isPending and addPending both
                            // accept null, and every removal in this class follows the same rule.
                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Pre-decrement, then clamp: a value at or below zero is reset to 0. At
                        // zero, the changed map is saved before the foreground notification is
                        // removed.
                        if(--activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                    else
                    {
                        // A key that is not pending is still reported as downloaded, but the
                        // counter is left unchanged.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cancelled and failed updates settle a pending key the same way as a saved one,
                // but they send no broadcast of their own.
                if((key = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.KEY")) != null && key.length() > 0)
                {
                    if(isPending(key))
                    {
                        if(pendingDownloads != null)
                        {
                            pendingDownloads.remove(key);

                            if(pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        if(--activeDownloads <= 0)
                        {
                            activeDownloads = 0;

                            saveCurrentIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                if((key = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.KEY")) != null && key.length() > 0 && isPending(key))
                {
                    if(pendingDownloads != null)
                    {
                        pendingDownloads.remove(key);

                        if(pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    if(--activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheSaver. Each branch acts only when the reported name equals
     * savingFileName, so results for a save that is no longer tracked are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                if((filename = intent.getStringExtra(EXTRA_FILENAME)) != null && filename.equals(savingFileName))
                {
                    // Only a successful save advances lastSavedTime, to the time the save was
                    // requested, so changes made while it ran stay pending. After a cancel or an
                    // error, hasPendingChanges stays true and the next saveCurrentIfChanged tries
                    // again.
                    lastSavedTime = intent.getLongExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", 0);

                    broadcastSaved(filename);

                    // Clearing the name lets saveCache accept this file again.
                    savingFileName = "";

                    // A load held in pendingFileName waits for the running save to end. It is
                    // started now and the slot is cleared, and the cancel and error branches below
                    // do the same.
                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                if((filename = intent.getStringExtra(EXTRA_FILENAME)) != null && filename.equals(savingFileName))
                {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                if((filename = intent.getStringExtra(EXTRA_FILENAME)) != null && filename.equals(savingFileName))
                {
                    broadcastError();

                    savingFileName = "";

                    if(pendingFileName != null && pendingFileName.length() > 0)
                    {
                        loadFile(pendingFileName);

                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheLoader. With EXTRA_MERGE_AND_DELETE set, LOADED merges the
     * loaded map into the current one, FILE_NOT_FOUND records the name as missing and ERROR is
     * dropped. Without it, only results for the current file or the file being loaded are used.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String filename;

            if("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                if((filename = intent.getStringExtra(EXTRA_FILENAME)) != null && filename.length() > 0)
                {
                    // Merge path: the loaded map is looked up in the registry by the merged file's
                    // name. If no map is registered, or the name is the current file, nothing
                    // changes and no LOADED broadcast is sent.
                    if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                    {
                        boolean merged = false;

                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName))
                        {
                            AudioCacheMap loaded = AudioCacheService.getCache(filename);

                            if (loaded != null)
                            {
                                if (loaded != null) {
                                    // The loaded map takes over both listeners, so its evictions
                                    // and status changes reach this service from now on.
                                    loaded.evictionListener = mapListener;

                                    loaded.statusListener = statusForwarder;

                                    // mergeFrom is called on the loaded map with the current one.
                                    // The loaded map then becomes current and is registered under
                                    // currentFileName, so it is what the next save of the current
                                    // file writes.
                                    if(loaded != cache && cache != null)
                                    {
                                        loaded.mergeFrom(cache);
                                    }

                                    cache = loaded;

                                    AudioCacheService.registerCache(currentFileName, cache);
                                }

                                // getFileStreamPath resolves the name in the app's private files
                                // directory. An existing merged file is deleted in the background,
                                // and IgnoreDeleteCallback discards the result.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();

                                if (file.exists())
                                {
                                    FileDeleteTask deleteTask = new FileDeleteTask(new IgnoreDeleteCallback(AudioCacheService.this, path));

                                    deleteTask.execute(path);
                                }

                                // Recording the name as not found makes a later mergeCache with
                                // that name skip the loader. Removing it from the registry drops
                                // the map held under the merged file's name.
                                markNotFound(AudioCacheService.this, filename);

                                if (filename != null && filename.length() > 0 && caches != null)
                                {
                                    caches.remove(filename);
                                }

                                merged = true;
                            }
                        }

                        if (merged) {
                            // The merged entries are not yet in the current file, so the change
                            // time moves forward and the next saveCurrentIfChanged writes them.
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else if(filename.equals(currentFileName))
                    {
                        // LOADED for the current file: selectCache adopts the registered map and
                        // calls mergeFrom with the current map when the two differ.
                        // loadingFileName is cleared only afterwards. So if no map was registered,
                        // the loadFile inside selectCache sees the same name and does not start a
                        // second load.
                        selectCache(filename, true);

                        if(filename.equals(pendingFileName))
                        {
                            pendingFileName = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                    else if(filename.equals(loadingFileName))
                    {
                        // A result for a file that is still loading but is no longer current only
                        // ends the loading state, and its map is not adopted.
                        loadingFileName = "";
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancel is reported only for the file being loaded.
                if((filename = intent.getStringExtra(EXTRA_FILENAME)) != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // For a merge, a missing file is recorded so that mergeCache does not ask for it
                // again. For an ordinary load, an error is broadcast only if the name is the file
                // being loaded.
                if(intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    markNotFound(AudioCacheService.this, filename);
                }
                else
                {
                    if (filename != null && filename.equals(loadingFileName))
                    {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                filename = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are dropped without a broadcast.
                if(!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false))
                {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. current is true when the broadcast's cache file name
     * equals the current one. When it is false, the result is still applied if the current map has
     * an entry for the key. Ending broadcasts lower the counter only when current is true or the
     * key is pending.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String key;
            String path;
            String cacheFileName = intent.getStringExtra("com.ralrolin.djmixermusic2020.extra.AUDIO_CACHE_FILENAME");
            // A missing cache file name counts as not current.
            boolean current = cacheFileName != null ? cacheFileName.equals(currentFileName) : false;

            if("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                if((key = intent.getStringExtra(EXTRA_FROM_URI)) != null && key.length() > 0)
                {
                    // A key already in the current map is tracked even when its download was
                    // started for another cache file.
                    if((current || cache.hasEntry(key)))
                    {
                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setStatus(key, CacheItem.Status.DOWNLOADING);

                        // Adding a key that download already added changes nothing, since
                        // pendingDownloads is a set.
                        addPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                if((key = intent.getStringExtra(EXTRA_FROM_URI)) != null && key.length() > 0)
                {
                    if((current || cache.hasEntry(key)))
                    {
                        path = intent.getStringExtra(EXTRA_TO_PATH);

                        cache.setDownloaded(key, true);

                        cache.setStatus(key, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // do nothing
                                }
                            }
                        }

                        // counted must be read before the key leaves pendingDownloads just below.
                        // Otherwise a pending download of a non-current file would never lower the
                        // counter.
                        boolean counted = (current || isPending(key));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        if (counted) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // For a download started under another cache file, AudioCacheUpdater is
                    // started in the foreground with action SET_DOWNLOADED, all the original
                    // extras, and the file name, key and path. This happens even when the block
                    // above has already updated the current map. Its result returns to
                    // AudioCacheUpdaterReceiver.
                    if (!current)
                    {
                        path = intent.getStringExtra(EXTRA_TO_PATH);
                        if (cacheFileName != null && cacheFileName.length() > 0 && key != null && key.length() > 0 && path != null && path.length() > 0)
                        {
                            Intent updateIntent = new Intent("com.ralrolin.djmixermusic2020.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if(intent != null)
                            {
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.ralrolin.djmixermusic2020.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.ralrolin.djmixermusic2020.extra.KEY", key);
                            updateIntent.putExtra("com.ralrolin.djmixermusic2020.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                if((key = intent.getStringExtra(EXTRA_FROM_URI)) != null && key.length() > 0)
                {
                    if (current || cache.hasEntry(key)) {
                        long progress = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
                        // The notification shows the last path segment. Example: a TO_PATH of
                        // /files/audio_cache/track.tmp gives track.tmp. A path with no slash or
                        // backslash is shown whole, and a missing path gives empty text.
                        String filename = "";
                        String dirName = intent.getStringExtra(EXTRA_TO_PATH);

                        if (dirName != null) {
                            filename = dirName;

                            int slashIdx = filename.lastIndexOf('/');

                            if (slashIdx < 0) {
                                slashIdx = filename.lastIndexOf('\\');
                            }

                            if (slashIdx >= 0) {
                                filename = filename.substring(slashIdx + 1);
                            }
                        }

                        // Both byte counts are narrowed to int for setProgress. The shared builder
                        // is posted under the same id that startForeground used, so it replaces
                        // the foreground notification's content.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int) total, (int) progress, false)
                                .build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Cancel marks the item CANCELLED. If the download was counted, it settles the key
                // the same way as DOWNLOADED, but sends no broadcast.
                if((key = intent.getStringExtra(EXTRA_FROM_URI)) != null && key.length() > 0)
                {
                    if(current || cache.hasEntry(key)) {
                        cache.setStatus(key, CacheItem.Status.CANCELLED);

                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.ERROR".equals(action))
            {
                if((key = intent.getStringExtra(EXTRA_FROM_URI)) != null && key.length() > 0)
                {
                    if(current || cache.hasEntry(key)) {
                        // An error marks the item ERROR and sends one ERROR broadcast. It carries
                        // the downloader's message, or, when there is none, comes from
                        // broadcastError with an empty file. A counted key is then settled.
                        cache.setStatus(key, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

                        // This broadcast carries the downloader's message under EXTRA_ERROR_MESSAGE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();

                            errorIntent.setAction(INTENT_BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);

                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        if (current || isPending(key)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(key);

                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }

                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the download notification once and reuses it. setOnlyAlertOnce keeps later progress
     * updates from alerting again, and setOngoing stops the user from dismissing it.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return(notificationBuilder);
    }

    /**
     * Every call raises activeDownloads by one. The counter reaches zero and the notification goes
     * away only when each call is matched by exactly one decrement on an ending path.
     */
    private void showForeground(Notification notification)
    {
        activeDownloads += 1;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Channel for the builder. onCreate creates it on Android O and later, where a notification
     * must name a channel.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * currentFileName names the file the current map belongs to, and stays empty until
     * setCacheFile picks one. pendingFileName is a load to run once a save ends. loadingFileName
     * is the file a load is running for, and onCreate sets it to empty.
     */
    private String currentFileName = "";
    private String pendingFileName = "";
    private String loadingFileName;

    /**
     * LocalBroadcastManager delivers broadcasts only within this app process.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Called when the map evicts an entry. deleted tells whether its file was removed, and the
     * outcome becomes either a DELETED broadcast or an error message naming the path.
     */
    private AudioCacheMap.EvictionListener mapListener = new AudioCacheMap.EvictionListener()
    {
        @Override
        public final void onEvicted(String key, String path, boolean deleted)
        {
            if(deleted)
            {
                broadcastDeleted(key, path);
            }
            else
            {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in textual order, so mapListener above is already set here but
     * statusForwarder below is still null. That is why onCreate attaches statusForwarder.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

    /**
     * Static registry of maps by cache file name. It is shared by all instances and created by
     * registerCache on first use.
     */
    private static Map<String, AudioCacheMap> caches;

    private StatusListener listener;

    /**
     * Every status change from the map counts as an unsaved change. It is broadcast with the key
     * and the status name, then passed to listener when one is set.
     */
    private StatusListener statusForwarder = new StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(key, status);

            if(AudioCacheService.this.listener != null)
            {
                AudioCacheService.this.listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Keys of downloads this service queued or saw begin. The field is null rather than empty when
     * no key is held.
     */
    private Set<String> pendingDownloads;

    /**
     * Saves a persistent flag, "notfound_" plus the file name, in the preferences named after this
     * class. apply writes it asynchronously. A null or empty name is ignored.
     */
    private static void markNotFound(Context context, String filename)
    {
        if(filename != null && filename.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if(editor != null)
                {
                    editor.putBoolean(PREF_PREFIX_NOTFOUND + filename, true);

                    editor.apply();
                }
            }
        }
    }

    /**
     * Sets the static directory and connectivity context, creates the notification channel and
     * makes sure a usable map carries the status forwarder. It then registers the four receivers
     * once each, with CATEGORY_DEFAULT in every filter.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        ConnectivityUtil.context = getApplicationContext();
        // AudioCacheMap.directory is static, so every map uses this audio_cache folder under the
        // app's files directory. download creates the folder with mkdirs when needed.
        AudioCacheMap.directory = new File(getFilesDir(), "audio_cache").getPath();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance, with no badge, lights or vibration, and hidden on the lock screen.
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map equal to AudioCacheMap.EMPTY is replaced the same way as a null one.
        if(AudioCacheService.this.cache == null || AudioCacheService.this.cache == AudioCacheMap.EMPTY)
        {
            AudioCacheService.this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);
        }

        AudioCacheService.this.cache.statusListener = statusForwarder;

        if(downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ralrolin.djmixermusic2020.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if(saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheSaver.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);

                // Registering the saver receiver resets the saving state, so no save is treated as
                // running.
                savingFileName = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheLoader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFileName = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.ralrolin.djmixermusic2020.AudioCacheUpdater.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers and clears the saving and loading names. The final
     * saveCurrentIfChanged is therefore not blocked by an earlier save, and its result reaches no
     * receiver of this instance. The map is then detached from both listeners and dropped, and
     * afterwards the public methods that check cache return their empty results.
     */
    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);

            saverReceiver = null;
            savingFileName = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;
            loadingFileName = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        saveCurrentIfChanged();

        if(AudioCacheService.this.cache != null)
        {
            AudioCacheService.this.cache.statusListener = null;
            AudioCacheService.this.cache.evictionListener = null;
        }

        AudioCacheService.this.cache = null;

        super.onDestroy();
    }

    /**
     * Routes each start action to its handler. START_NOT_STICKY means the system does not recreate
     * the service after killing it unless there are start intents still to deliver.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();

        if(action.equals(INTENT_ACTION_START))
        {
        }
        else if(action.equals(INTENT_ACTION_SAVE_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // An empty file name falls back to the current file. If there is none, the name stays
            // empty and saveCache does nothing.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            // Without EXTRA_ONLY_IF_CHANGED the save always runs. With it, the save runs only when
            // a change is newer than the last save.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasPendingChanges())
            {
                saveCurrentCache(filename);
            }
        }
        else if(action.equals(INTENT_ACTION_LOAD_CACHE))
        {
            String filename = intent.getStringExtra(EXTRA_FILENAME);

            // The same fallback applies to loads, and loadFile ignores a name that is still empty.
            if((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                filename = currentFileName;
            }

            loadFile(filename);
        }
        else if(action.equals(INTENT_ACTION_SET_ITEM))
        {
        }
        else if(action.equals(INTENT_ACTION_DOWNLOAD))
        {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // OVERWRITE true makes download skip its already-cached check.
            boolean overwrite = intent.getBooleanExtra("com.ralrolin.djmixermusic2020.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

            download(from, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals(INTENT_ACTION_DELETE))
        {
            String from = intent.getStringExtra(EXTRA_FROM_URI);

            deleteCache(from);
        }

        return(START_NOT_STICKY);
    }

    /**
     * Starts AudioCacheSaver in the foreground for one map under one file name. The map is
     * registered under that name first, and the request time goes into TIMESTAMP, which a
     * successful save reports back as lastSavedTime. Example: a change at 100, a save requested at
     * 200 and another change at 250 during the save. After SAVED, 250 > 200, so the later change
     * still counts as pending.
     */
    private void saveCache(String filename, AudioCacheMap cache)
    {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            registerCache(filename, cache);

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", System.currentTimeMillis());

            savingFileName = filename;

            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }

    /**
     * Saves the current map under currentFileName only when there are unsaved changes. An empty
     * currentFileName makes saveCache do nothing.
     */
    private void saveCurrentIfChanged()
    {
        if(hasPendingChanges())
        {
            saveCache(currentFileName, cache);
        }
    }

    /**
     * Makes the registered map for filename the current one. With none registered, a fresh map is
     * created and registered, and a load is requested for it. Otherwise the registered map takes
     * both listeners and, with mergePrevious, receives the current map through mergeFrom.
     * currentFileName is updated in both cases.
     */
    private void selectCache(String filename, boolean mergePrevious)
    {
        AudioCacheMap loaded = getCache(filename);

        if(loaded == null)
        {
            // The fresh map gets statusForwarder here because the constructor takes only the
            // eviction listener.
            AudioCacheService.this.cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, mapListener);

            AudioCacheService.this.cache.statusListener = statusForwarder;

            registerCache(filename, AudioCacheService.this.cache);

            loadFile(filename);
        }
        else
        {
            loaded.evictionListener = mapListener;

            loaded.statusListener = statusForwarder;

            if(mergePrevious && cache != null && loaded != cache)
            {
                loaded.mergeFrom(cache);
            }

            cache = loaded;
        }

        AudioCacheService.this.currentFileName = filename;
    }

    /**
     * Starts AudioCacheLoader with a plain startService, unlike the saver, unless the name is
     * empty or already loading. A pendingFileName with the same name is cleared because the load
     * now runs.
     */
    final void loadFile(String filename)
    {
        if(filename != null && filename.length() > 0 && !filename.equals(loadingFileName))
        {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

            intent.putExtra(EXTRA_FILENAME, filename);

            loadingFileName = filename;

            startService(intent);

            if (filename.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }

    /**
     * Strictly newer: equal times count as saved.
     */
    private boolean hasPendingChanges()
    {
        return(lastChangeTime > lastSavedTime);
    }

    /**
     * The AudioCacheApi item setters here pass straight through to the current map and do nothing
     * once onDestroy has cleared it.
     */
    @Override
    public final void setStatus(String key, CacheItem.Status status) {
        if(cache != null)
        {
            cache.setStatus(key, status);
        }
    }

    @Override
    public final void setDownloaded(String key, boolean downloaded) {
        if(cache != null)
        {
            cache.setDownloaded(key, downloaded);
        }
    }

    @Override
    public final void setProgress(String key, int progress) {
        if(cache != null)
        {
            cache.setProgress(key, progress);
        }
    }

    @Override
    public final void updateItem(String key, int progress, CacheItem.Status status) {
        if (cache != null)
        {
            cache.updateItem(key, progress, status);
        }
    }

    /**
     * status must not be null, because its name is stored in EXTRA_STATUS.
     */
    private void broadcastStatusChanged(String key, CacheItem.Status status) {

        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_ITEM_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set lazily, which matches the null-when-empty rule that every removal follows.
     */
    private void addPending(String key)
    {
        if(pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Saves the current map under the given name, which need not be currentFileName. setCacheFile
     * passes the old name just before it switches.
     */
    private void saveCurrentCache(String filename) {
        saveCache(filename, cache);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, file);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty EXTRA_FILE and no message, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE, "");

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * False for a null key or when no downloads are pending.
     */
    final boolean isPending(String key)
    {
        return(pendingDownloads != null && key != null ? pendingDownloads.contains(key) : false);
    }

    // Asks the loader to merge the given cache file into the current cache and delete it afterwards
    public final void mergeCache(String filename)
    {
        // filename must not be null. A name recorded by markNotFound, or one equal to the current
        // file, starts no load.
        if(filename.length() > 0)
        {
            boolean notFound = false;

            SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);

            if(prefs != null)
            {
                notFound = prefs.getBoolean(PREF_PREFIX_NOTFOUND + filename, false);
            }

            if(!notFound && !filename.equals(currentFileName))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

                intent.putExtra(EXTRA_FILENAME, filename);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);

                startService(intent);
            }
        }
    }

    /**
     * Switches the current map to the one for filename, and does nothing for the same name. With
     * no current name yet, the entries gathered before any file was chosen are merged into the new
     * map. Otherwise the old map is registered and saved under its own name, then the new one is
     * selected without merging. With no map at all, the new one is selected directly.
     */
    public final void setCacheFile(String filename)
    {
        if(filename.length() > 0)
        {
            if(cache != null)
            {
                if(filename.equals(currentFileName))
                {
                    return;
                }

                if(currentFileName == null || currentFileName.length() <= 0)
                {
                    selectCache(filename, true);

                    return;
                }

                registerCache(currentFileName, cache);

                // This save runs whether or not there are unsaved changes.
                saveCurrentCache(currentFileName);
            }

            selectCache(filename, false);
        }
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String from)
    {
        return(download(from, false, false, null));
    }

    /**
     * Returns true when the file is already pending, already cached or now queued. It returns
     * false when there is no map, the URI is empty or the device is offline. The foreground
     * counter is raised before these checks, and lowered again when no download is queued.
     */
    public final boolean download(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // An already pending key returns before showForeground, so it is not counted twice.
        if(isPending(from))
        {
            return(true);
        }

        // Raised first, so the service is in the foreground before any work. Every path below
        // lowers it again unless a download is queued.
        showForeground(getNotificationBuilder().setContentText("").build());

        if(cache != null && from != null && from.length() > 0)
        {
            if(!overwrite && cache.contains(from))
            {
                String path = cache.getPath(from);

                // A cached entry counts only if its file still exists. Otherwise the entry is
                // downloaded again.
                if(new File(path).exists())
                {
                    cache.setStatus(from, CacheItem.Status.READY);

                    broadcastAlreadyInCache(from, path);

                    if(--activeDownloads <= 0)
                    {
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }

                    return(true);
                }
            }

            // Offline requests fall through to the decrement at the end and return false.
            if (ConnectivityUtil.isConnected())
            {
                cache.setStatus(from, CacheItem.Status.QUEUED);

                File cacheDir = new File(cache.getDirectory());

                cacheDir.mkdirs();

                // The entry points at a temporary path, which is also the target sent as
                // EXTRA_TO_PATH.
                String tempFile = cache.createTempPath(from);

                cache.setPath(from, tempFile);

                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH, cache.getPath(from));
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME on downloader broadcasts
                // with currentFileName to decide whether a result belongs to the current file.
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null)
                {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                // OVERWRITE sent to the downloader is always false. The overwrite argument only
                // controls the cache check above.
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.OVERWRITE", false);

                ArrayList<String> unaccept = new ArrayList<>();

                unaccept.add("text/html");

                intent.putStringArrayListExtra("com.ralrolin.djmixermusic2020.extra.UNACCEPTABLE_MIME_TYPES", unaccept);

                startService(intent);

                // The counter stays raised. It is lowered when the downloader reports DOWNLOADED,
                // CANCELLED or ERROR for this key, or when the updater settles it.
                addPending(from);

                return(true);
            }
        }

        if(--activeDownloads <= 0)
        {
            activeDownloads = 0;

            saveCurrentIfChanged();

            stopForeground(true);
        }

        return(false);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The counter drops later, when the
     * CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from)
    {
        if(cache != null && from != null && from.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(from);

            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.ralrolin.djmixermusic2020.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ralrolin.djmixermusic2020.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * This getter and the ones below return an empty string, false or CacheItem.empty() once
     * onDestroy has cleared the map.
     */
    public final String getTempPath(String from)
    {
        if(cache != null)
        {
            return(cache.getTempPath(from));
        }

        return("");
    }

    public final String getCachePath(String from)
    {
        if(cache != null)
        {
            return(cache.getPath(from));
        }

        return("");
    }

    public final boolean isCached(String key)
    {
        if(cache != null)
        {
            return(cache.contains(key));
        }

        return(false);
    }

    public final boolean hasItem(String key)
    {
        if(cache != null)
        {
            return(cache.hasEntry(key));
        }

        return(false);
    }

    public final CacheItem getCacheItem(String key)
    {
        if(cache != null)
        {
            return(cache.getItem(key));
        }

        return(CacheItem.empty());
    }

    /**
     * Returns false when offline, when there is no map, for an empty key or when the map does not
     * contain the key. Otherwise it returns true at once while an existing file is deleted in the
     * background. On success the entry is marked not downloaded and READY, and a DELETED broadcast
     * goes out. On failure an error names the path. A missing file is reset without a broadcast,
     * and an empty path changes nothing.
     */
    public final boolean deleteCache(final String from)
    {
        if (cache != null && from != null && from.length() > 0)
        {
            if (!ConnectivityUtil.isConnected()) {
                return false;
            }

            if(cache.contains(from))
            {
                final String path = cache.getPath(from);

                if (path != null && path.length() > 0)
                {
                    if (new File(path).exists())
                    {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                        {
                            @Override
                            public final void onDeleted(boolean success)
                            {
                                if (success)
                                {
                                    cache.setDownloaded(from, false);
                                    cache.setStatus(from, CacheItem.Status.READY);

                                    broadcastDeleted(from, path);
                                }
                                else
                                {
                                    broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });

                        deleteTask.execute(path);
                    }
                    else
                    {
                        cache.setDownloaded(from, false);
                        cache.setStatus(from, CacheItem.Status.READY);
                    }
                }

                return(true);
            }
        }

        return(false);
    }

    @Override
    public final String getCacheDirectory()
    {
        if(cache != null)
        {
            return(cache.getDirectory());
        }

        return("");
    }

    /**
     * Sent for downloads handled by FileDownloaderReceiver and again for updates that
     * AudioCacheUpdater reports as saved.
     */
    final void broadcastDownloaded(String key, String path) {

        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent in place of DOWNLOADED when download finds the file already cached, together with its
     * existing path.
     */
    private void broadcastAlreadyInCache(String key, String path) {

        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction(INTENT_BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, path);

        broadcastManager.sendBroadcast(intent);
    }

}
