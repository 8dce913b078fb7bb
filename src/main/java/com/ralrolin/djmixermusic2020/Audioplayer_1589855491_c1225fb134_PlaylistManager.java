/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time. It reports each outcome as a local broadcast. onStartCommand catches cancel requests on
 * the main thread so they take effect while a job is still running. Each step's PlaylistStatus is
 * written to shared preferences, where the static helpers can read it without a service instance.
 * The last playlist that loaded or expanded is kept in the static currentPlaylist. An expand works
 * on that playlist, and a save writes it out, so a load must succeed before either is useful.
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

public class Audioplayer_1589855491_c1225fb134_PlaylistManager extends IntentService
{
    /**
     * ACTION_LOAD, ACTION_SAVE and ACTION_EXPAND are dispatched in onHandleIntent. ACTION_CANCEL
     * takes effect in onStartCommand.
     */
    private static final String ACTION_LOAD = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager.action.CANCEL";

    /**
     * Name of the preferences file that holds the status under STATUS_KEY, read by getStatus.
     */
    private static final String PREFS_NAME = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager";
    private static final String PREFIX = "example.sampledev.djmixermusic2020.Audioplayer_1589855491_c1225fb134.PlaylistManager.";
    private static final String EXTRA_PREFIX = "example.sampledev.djmixermusic2020.PlaylistManager.";

    public static final String STATUS_KEY = "STATUS";
    /**
     * Every broadcast carries CATEGORY_DEFAULT. NOT_LOADED and ERROR also carry EXTRA_STATUS with
     * the status name that explains the outcome.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Written on the worker thread and read in onDestroy on the main thread. updateStatus mirrors
     * each change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander are created on the worker thread and reached from onStartCommand and
     * onDestroy on the main thread to cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent. It is checked after a load and before an expand builds
     * anything.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    /**
     * Static, so it is shared by all service instances and outlives the service within the
     * process. getCurrentPlaylist and setCurrentPlaylist give other classes access.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix()
    {
        return PREFIX;
    }

    public Audioplayer_1589855491_c1225fb134_PlaylistManager()
    {
        super("Audioplayer_1589855491_c1225fb134_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so any readable file is accepted
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String fileName)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589855491_c1225fb134_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Reads the header first and the body only if the header is valid, not cancelled and young
     * enough. It returns null on every other path, with the status set to STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled but valid header changes no status here.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // The current time is taken before the header is read, so the age is measured from
                // when the request started.
                long now = System.currentTimeMillis();
                playlistLoader.readHeader(this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isInvalid())
                {
                    long age = now - playlistLoader.timestamp;
                    // Example: maxAgeMillis 86,400,000 with a timestamp two hours old gives an age
                    // of 7,200,000, which passes. A timestamp in the future gives a negative age,
                    // which makes the file STALE.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistLoader.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        updateStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.isInvalid())
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                updateStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A non-null playlist and a non-empty file name are required. Either failing, or an
     * IOException on write, ends in ERROR_SAVING plus an error broadcast that carries fileName,
     * which may be null. On success it leaves SAVED and sends PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if (playlist != null && fileName != null && !"".equals(fileName))
        {
            updateStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);

            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.writePlaylist(this, fileName);
                updateStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Broadcasts read the status field, so every caller sets the status before it broadcasts.
     */
    private void updateStatus(PlaylistStatus status)
    {
        this.status = status;
        storeStatus(STATUS_KEY, this.status);
    }

    private void storeStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a getStatus call from elsewhere right afterwards
                // sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Works from any component with a ContextWrapper. It returns UNKNOWN when no status has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These checks read the stored status, not a live service, so they reflect the last
     * updateStatus call in any instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Sends the current status name as the reason. fileName and playlistId are added only when
     * they are non-null.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
        {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast helpers depend on broadcaster, so onCreate must have run before any intent
        // is handled. The broadcasts stay within the app process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName;
        long maxAgeMillis;
        int filesResId, titlesResId, descriptionsResId, trackTypesResId;
        Playlist playlist = null;

        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding reports true while the file is
                // read.
                updateStatus(PlaylistStatus.LOADING);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. createLoadIntent
                // always sets it to 0.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                playlist = loadPlaylist(fileName, maxAgeMillis);
                // Covers a cancel that arrived during loadPlaylist. In that case loadPlaylist may
                // have left the status at LOADING, and this step replaces it with
                // CANCELLED_LOADING.
                if (cancelled
                        || (playlistLoader != null && playlistLoader.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled()))
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist == null)
                {
                    // The status extra carries the reason: NOT_FOUND, STALE or ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(notLoadedIntent);
                    return;
                }
                if (null != playlist)
                {
                    Intent loadedIntent = new Intent();
                    loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast goes out, so a receiver that
                    // calls getCurrentPlaylist gets the new playlist.
                    currentPlaylist = playlist;
                    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(loadedIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // An expand works only on a playlist that was loaded earlier. Without one it ends
                // in ERROR_EXPANDING with no file name or playlist id in the broadcast.
                Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null)
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured before expanding, so the cancel and error broadcasts name the
                // playlist that was being expanded.
                String playlistId = loadedPlaylist.id;
                // Each resource id defaults to 0 when its extra is absent. getStringArray throws
                // Resources.NotFoundException for an id that names no string-array, and nothing
                // here catches it.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A missing file name does not clear the flag, because "".equals(null) is false.
                // With the flag set, savePlaylist then receives null and reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled)
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                }
                else if (loadedPlaylist != null)
                {
                    Resources resources = getResources();
                    if (resources != null)
                    {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                        if (playlistExpander != null)
                        {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                            // Carry the loaded playlist's attributes over to the expanded one
                            playlistExpander.title = loadedPlaylist.title;
                            playlistExpander.author = loadedPlaylist.author;
                            playlistExpander.description = loadedPlaylist.description;
                            playlistExpander.genre = loadedPlaylist.genre;
                            playlist =
                                    playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        }
                    }
                }
                // A cancel during expand wins even when a playlist was built, so nothing is
                // published or saved.
                if (playlistExpander != null && playlistExpander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (playlist != null)
                {
                    updateStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is swapped to
                    // it only afterwards.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null)
                    {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // Saving runs after the EXPANDED broadcast, and the status then moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding)
                    {
                        savePlaylist(playlist, fileName);
                    }
                }
                else
                {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // Saves whatever currentPlaylist holds. A null playlist or a missing name ends in
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    // The loader is cancelled by setting its state field, which its isCancelled
                    // checks observe. The expander has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The intent is still passed on and queued, including CANCEL, which onHandleIntent
        // ignores.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is still pending or running is cancelled unless the status is SAVING, so a
        // write in progress is left to finish.
        if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.CancelState.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
        {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }
}
