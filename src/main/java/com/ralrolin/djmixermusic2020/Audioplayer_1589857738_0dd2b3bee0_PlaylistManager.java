/*
 * Runs playlist requests one at a time on a background worker thread: LOAD reads a playlist file,
 * EXPAND builds a fuller playlist from the loaded one plus string-array resources, and SAVE writes
 * the loaded playlist to a file. The static loadedPlaylist carries data between requests, so
 * EXPAND and SAVE only succeed after a LOAD or setLoadedPlaylist has stored one. Each status
 * change is kept both in a field and in private shared preferences, so the static queries work
 * without a service instance. Results go out as local broadcasts, and CANCEL is caught in
 * onStartCommand on the main thread so it can flag the worker mid-request.
 */
package com.ralrolin.djmixermusic2020;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

// service class
// loads, expands and saves a playlist in the background

public
class Audioplayer_1589857738_0dd2b3bee0_PlaylistManager extends IntentService {
    /**
     * Last status set through setStatus; volatile because onDestroy on the main thread reads it
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a CANCEL intent in onStartCommand on the main thread and read by the worker in
     * onHandleIntent; volatile makes that write visible across the two threads.
     */
    private volatile boolean cancelled;
    // playlist shared with the rest of the app
    private static Playlist loadedPlaylist;
    // support objects to load and expand the playlist
    private volatile Playlist.PlaylistLoader storage;
    /**
     * The loader and expander of the current request stay in fields so onStartCommand and
     * onDestroy can cancel them from the main thread; each load, save or expansion replaces them.
     */
    private volatile Playlist.PlaylistExpander expander;

    // constructor
    public Audioplayer_1589857738_0dd2b3bee0_PlaylistManager() {
        // The string passed to the superclass names the worker thread.
        super("Audioplayer_1589857738_0dd2b3bee0_PlaylistManager");
    }

    // create intent that loads a playlist file
    static Intent createLoadIntent(Context context, String fileName) {
        // Builds an explicit intent for the LOAD action, aimed at this service class and carrying
        // the file name to read.
        Intent intent = new Intent("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.LOAD",
                null, context, Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.class);
        intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME", fileName);
        // A maximum age of 0 switches off the freshness check, since loadPlaylist tests age only
        // when maxAge > 0; the one-day default in onHandleIntent applies only to intents that omit
        // this extra.
        intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    // load playlist data from a file
    private Playlist loadPlaylist(String fileName, long maxAge) {
        // create loader object to read the file
        storage = new Playlist.PlaylistLoader();
        // Null is the result for every outcome except a successful read, and onHandleIntent uses
        // that to choose the not-loaded broadcast.
        Playlist playlist = null;
        if (storage == null)
            return playlist;
        try {
            // The clock is read before the header, so the file's age is measured from the start of
            // the load.
            long time = System.currentTimeMillis();
            // open the file
            storage.readHeader(this, fileName);
            // stop if the loader was cancelled or is invalid
            if (storage.isInvalid())
                setStatus(PlaylistStatus.ERROR_LOADING);
            // A cancelled loader returns null without changing the status, leaving it at LOADING;
            // onHandleIntent then sees the cancellation and sets CANCELLED_LOADING.
            if (storage.isCancelled() || storage.isInvalid())
                return playlist;
            // check if file is fresh
            long oldTime = storage.timestamp;
            if (maxAge > 0) {
                long fileAge = time - oldTime;
                // Example: with maxAge 5,000 ms, time 10,000 and timestamp 4,000, fileAge is 6,000
                // and the file is STALE; a negative age, from a timestamp later than now, also
                // counts as STALE.
                if (fileAge < 0 || fileAge > maxAge) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
            }
            // load the playlist
            playlist = storage.readPlaylist(this);
            // FRESH is stored before the playlist is handed over, so the persisted status already
            // reads FRESH when AudioService.onPlaylistLoaded runs.
            setStatus(PlaylistStatus.FRESH);
            // publish the loaded data to service layer
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException fileNotFoundException) {
            // FileNotFoundException is caught before IOException because it is a subclass of it,
            // so a missing file gets NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException iOException) {
            iOException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    // read playlist status from shared preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // update status - look for an entry in shared preferences
        final String STATUS = "STATUS";
        // Stays UNKNOWN when the preferences file or the key is absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
                "com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS)) {
            // valueOf needs an exact constant name; the stored value comes from saveStatusToPrefs,
            // which writes PlaylistStatus.name().
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    // common prefix of the service's names
    public static String getKeyPrefix() {
        // Matches the shared preferences file name with a trailing dot appended.
        return "com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.";
    }

    // getters and setters
    static void setLoadedPlaylist(Playlist playlist) {
        // Replaces the playlist that EXPAND reads and SAVE writes; onHandleIntent calls this after
        // each successful load and each successful expansion.
        loadedPlaylist = playlist;
    }

    // save current playlist to a file
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean hasError = false;
        // A null playlist, a null file name or an empty one skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            hasError = true;
        } else {
            // SAVING is set here as well as in onHandleIntent because the EXPAND path calls this
            // method directly; while the status is SAVING, onDestroy leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // save playlist data into a file
            // create loader object to write the file
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            try {
                // save the playlist data
                storage.writePlaylist(this, fileName);
                // SAVED is stored before the PLAYLIST_SAVED broadcast, so a receiver calling
                // readStatus sees SAVED.
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException iOException) {
                hasError = true;
                iOException.printStackTrace();
            }
        }
        // An IOException also ends here, so a failed write reports ERROR_SAVING with the file name
        // and sends no PLAYLIST_SAVED broadcast.
        if (hasError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    // update status and persist it
    private void setStatus(PlaylistStatus value) {
        // Every status change passes through here so the field and the preferences copy match;
        // commit writes synchronously, so readStatus from any component sees the new value once
        // this returns.
        status = value;
        saveStatusToPrefs("STATUS", status);
    }

    /**
     * Tells local receivers that a save finished; the file name is non-empty here because
     * savePlaylist checked it before writing.
     */
    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    // save status to shared preferences
    private void saveStatusToPrefs(String key, PlaylistStatus value) {
        // save into shared preferences
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor e = sharedPreferences.edit();
            if (e != null) {
                e.putString(key, value.name());
                // commit blocks until the write finishes; every caller runs on the worker thread,
                // not the main thread.
                e.commit();
            }
        }
    }

    // broadcast logic
    private void broadcastError(String fileName, String id) {
        // Sends the current status as the error cause, so callers set the failing status first;
        // file name and playlist id are added only when non-null, so either extra may be missing.
        Intent intent = new Intent();
        intent.setAction("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME", fileName);
        }
        if (id != null) {
            intent.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    // getters - for other classes
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    // static convenience methods
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // The static queries read the persisted status, not the field, so they answer without a
        // running service and report the last status written even after the service has stopped.
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    // service overrides
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once per service instance; every broadcast from this class goes through this
        // app-local manager rather than system-wide.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread when the service stops, either after the queue empties or after
     * stopSelf for CANCEL; a running or pending load is marked CANCELLED, but a save in progress
     * is left to finish.
     */
    @Override
    public void onDestroy() {
        // cancel a running load, but not a save
        if (status != PlaylistStatus.SAVING && storage != null) {
            if (storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }
        // A running or pending expansion is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so LOAD, EXPAND and
     * SAVE never overlap within one instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the file name is checked, so even a rejected request
                // replaces the previous status.
                setStatus(PlaylistStatus.LOADING);
                // call loadPlaylist
                String fileName = intent.getStringExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME");
                // With no extra the limit is one day.
                long maxAge = intent.getLongExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty file name fails at once with ERROR_LOADING; when the name was
                // null, the error broadcast carries no file name.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAge);
                    // Cancellation wins over the load result: the flag, a cancelled loader or a
                    // cancelled expander each give CANCELLED_LOADING and no loaded or not-loaded
                    // broadcast.
                    if (cancelled || (storage != null && storage.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        // broadcast status message
                        if (playlist != null) {
                            Intent reply = new Intent();
                            reply.setAction("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast goes out, so a
                            // receiver calling getLoadedPlaylist sees the new one.
                            setLoadedPlaylist(playlist);
                            reply.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME", fileName);
                            reply.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                    } else {
                        Intent reply = new Intent();
                        reply.setAction("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // STATUS is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        reply.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.STATUS", status.name());
                        reply.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME", fileName);
                        broadcastManager.sendBroadcast(reply);
                    }
                }
            } else if ("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.EXPAND".equals(action)) {
                // called in the expansion mode
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local that shadows the static field, so the rest of this
                // request works on one playlist even if setLoadedPlaylist runs meanwhile.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    String id = loadedPlaylist.id;
                    // resource ids of the track arrays
                    int filesResID = intent.getIntExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResID = intent.getIntExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResID = intent.getIntExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typesResID = intent.getIntExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String fileName = intent.getStringExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME");
                    // A null FILENAME passes the empty-string test, so with SAVE_AFTER_EXPANDING
                    // set, savePlaylist runs and reports ERROR_SAVING; an empty name skips the
                    // save entirely.
                    boolean save = !"".equals(fileName)
                            && intent.getBooleanExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist expandedPlaylist = null;
                    // check for cancellation
                    if (cancelled) {
                        // A cancel that arrived before expansion stops here with
                        // CANCELLED_EXPANDING and the playlist id.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                        return;
                    } else if (loadedPlaylist != null) {
                        // load all the lines from each of the resource strings
                        String[] files = null, titles = null, descriptions = null, types = null;
                        Resources resources = getResources();
                        if (resources != null) {
                            // create object to expand the data
                            expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                            if (expander != null) {
                                // Author, genre, description and image URL are copied onto the
                                // expander after the arrays are read and before expand runs.
                                files = resources.getStringArray(filesResID);
                                titles = resources.getStringArray(titlesResID);
                                descriptions = resources.getStringArray(descriptionsResID);
                                types = resources.getStringArray(typesResID);
                                // set expansion parameters
                                expander.author = loadedPlaylist.author;
                                expander.genre = loadedPlaylist.genre;
                                expander.description = loadedPlaylist.description;
                                expander.imageUrl = loadedPlaylist.imageUrl;
                                // call actual expansion
                                expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled run reports
                    // CANCELLED_EXPANDING even if a playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    }
                    // The result stays null when getResources returns null or when build yields
                    // null.
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        // EXPANDED is stored and AudioService notified before the expanded
                        // playlist replaces the loaded one and is broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // publish playlist data
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        // broadcast
                        if (expandedPlaylist != null) {
                            Intent reply = new Intent();
                            reply.setAction("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            reply.addCategory(Intent.CATEGORY_DEFAULT);
                            setLoadedPlaylist(expandedPlaylist);
                            reply.putExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(reply);
                        }
                        // save into a file
                        if (save) {
                            // Saving runs after the expansion broadcast, so the status then moves
                            // on from EXPANDED to SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    }
                } else {
                    // Expanding with no loaded playlist fails with neither file name nor id in the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.SAVE".equals(action)) {
                // called in the save mode
                setStatus(PlaylistStatus.SAVING);
                // The status is set to SAVING here and again inside savePlaylist; a null loaded
                // playlist or a missing name ends in ERROR_SAVING.
                savePlaylist(getLoadedPlaylist(), intent.getStringExtra("com.ralrolin.djmixermusic2020.PlaylistManager.extra.FILENAME"));
            } else if ("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Called on the main thread for each start request before the intent is queued, so CANCEL
     * takes effect at once instead of waiting behind the request in progress.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.ralrolin.djmixermusic2020.Audioplayer_1589857738_0dd2b3bee0.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (storage != null) {
                    storage.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks for the service to stop; onDestroy then repeats the cancellation
                // for any loader or expander still running.
                stopSelf();
            }
        }
        // super still receives CANCEL, and onHandleIntent has no work for it.
        return super.onStartCommand(intent, flags, startId);
    }
}
