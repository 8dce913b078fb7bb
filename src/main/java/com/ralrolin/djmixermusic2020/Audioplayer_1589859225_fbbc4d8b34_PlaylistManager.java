/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each job records its progress as a
 * PlaylistStatus, both in a field and in private SharedPreferences, so the static helpers can
 * query it from any context without holding the service. A loaded or expanded playlist becomes the
 * static current playlist, which later EXPAND and SAVE intents read, so those need an earlier load
 * or a call to setCurrentPlaylist. CANCEL intents are caught in onStartCommand on the main thread,
 * which sets flags that the worker checks once a load or expansion returns.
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

public class Audioplayer_1589859225_fbbc4d8b34_PlaylistManager extends IntentService {

    /**
     * Shared by the action and broadcast names below, and returned by getPrefix.
     */
    private static final String ACTION_PREFIX =
            "com.ralrolin.djmixermusic2020.Audioplayer_1589859225_fbbc4d8b34.PlaylistManager.";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String
            BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String
            BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String
            BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    static final String
            BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String
            BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Private preferences file that holds the last status under the STATUS key.
     */
    private static final String PREFS_NAME =
            "com.ralrolin.djmixermusic2020.Audioplayer_1589859225_fbbc4d8b34.PlaylistManager";

    public static final String EXTRA_PREFIX = "com.ralrolin.djmixermusic2020.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


    public static final String STATUS = "STATUS";

    /**
     * Replaced on each load or save; volatile because onStartCommand and onDestroy read it on the
     * main thread while the worker thread writes it.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives each service instance; it is written when a playlist is loaded or
     * expanded, or through setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist = null;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only by a CANCEL in onStartCommand and not cleared here, so once set, each later LOAD or
     * EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;


    public Audioplayer_1589859225_fbbc4d8b34_PlaylistManager() {

        super(Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.class.getSimpleName());

    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so any valid stored playlist is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the stored playlist only if the read was not cancelled, the store is valid and its
     * age fits the limit; otherwise returns null. A cancelled read leaves the status unchanged,
     * and an invalid one sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {

        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (null != playlistStore) {

            try {

                // Taken before the header read, so the store's age is measured from when the load
                // began.
                long now = System.currentTimeMillis();

                // may throw FileNotFoundException:
                playlistStore.readHeader(this, filename);

                if (!playlistStore.isCancelled()) {

                    if (!playlistStore.isInvalid()) {

                        // A timestamp later than now gives a negative age, which the check below
                        // rejects as STALE unless the age limit is off.
                        long storeAgeInMillisecs = now - playlistStore.timestamp;

                        // A limit of zero or less accepts any age; otherwise, with the default of
                        // 86,400,000 ms, a store written 3,600,000 ms ago is FRESH and one written
                        // two days ago is STALE.
                        if ((0 >= maxAgeInMillisecs) ||
                                ((storeAgeInMillisecs >= 0) && (storeAgeInMillisecs <= maxAgeInMillisecs))) {

                            playlist = playlistStore.readPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);

                            // AudioService is told about the playlist before onHandleIntent
                            // broadcasts it.
                            AudioService.onPlaylistLoaded(playlist);

                        } else {

                            setStatus(PlaylistStatus.STALE);

                        }
                    } else {

                        setStatus(PlaylistStatus.ERROR_LOADING);

                    }
                }

            } catch (FileNotFoundException fileNotFoundException) {

                // The caller gets null and sends PLAYLIST_NOT_LOADED carrying NOT_FOUND as its
                // status.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException ioException) {

                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }

        }

        return playlist;

    }

    public static String getPrefix() {

        return ACTION_PREFIX;

    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;

    }

    /**
     * commit writes the preference synchronously, so readStatus called from another component sees
     * the new status as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.STATUS, status);

    }

    private void saveStatus(String key, PlaylistStatus status) {

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (null != prefs) {

            SharedPreferences.Editor editor = prefs.edit();

            if (null != editor) {

                editor.putString(key, status.name());

                editor.commit();

            }

        }

    }

    /**
     * Sends the current status name so receivers can tell which error happened; filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (null != filename) {

            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (null != playlistId) {

            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        }

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistLoaded(Playlist playlist,
                                         String filename) {

        if (null != playlist) {

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // Assigned before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;

            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);

        }

    }

    private void broadcastPlaylistNotLoaded(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);

    }

    private void broadcastPlaylistExpanded(Playlist playlist) {


        if (null != playlist) {

            Intent intent = new Intent();

            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            currentPlaylist = playlist;

            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            broadcastManager.sendBroadcast(intent);

        }

    }

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;

    }

    /**
     * These helpers read the stored status rather than the field, so they work without a service
     * instance and still report the last job after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper context) {

        return PlaylistStatus.EXPANDING == readStatus(context);

    }

    static boolean
    isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);

    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (PlaylistStatus.SAVING == status) ||
                (PlaylistStatus.EXPANDING == status);

    }

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING; a successful write ends
     * with SAVED and PLAYLIST_SAVED, and an IOException ends with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((null == playlist) || (null == filename) || "".equals(filename)) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);

        } else {

            setStatus(PlaylistStatus.SAVING);

            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (null != playlistStore) {

                try {

                    playlistStore.writePlaylist(this, filename);

                    setStatus(PlaylistStatus.SAVED);

                    this.broadcastPlaylistSaved(filename);

                } catch (IOException ioex) {

                    ioex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);

                }

            }

        }

    }

    /**
     * Returns UNKNOWN when no status was ever stored; valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((null != prefs) && prefs.contains(STATUS)) {

            status = PlaylistStatus.valueOf(
                    prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        }

        return status;

    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * During SAVING the loader is left running so the write can finish, while a running or pending
     * expansion is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (PlaylistStatus.SAVING != status) {

            if ((null != playlistStore) &&
                    (playlistStore.isRunning() || playlistStore.isPending())) {

                playlistStore.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

            }

        }

        if ((null != playlistExpander) &&
                (playlistExpander.isRunning() || playlistExpander.isPending())) {

            playlistExpander.cancel();

        }

        super.onDestroy();

    }

    /**
     * Intents are handled one at a time, so a queued SAVE sees the current playlist left by an
     * earlier LOAD or EXPAND.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (null != intent) {

            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {

                // Set first, so isLoadingOrExpanding is true even while the filename is checked.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Defaults to one day.
                long maxAgeInMillisecs
                        = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                if ((null == filename) || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);

                } else {

                    Playlist playlist =
                            loadPlaylist(filename, maxAgeInMillisecs);

                    // Checked after the read returns, so a CANCEL that arrived mid-read is
                    // reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled ||
                            ((null != playlistStore) && playlistStore.isCancelled()) ||
                            ((null != playlistExpander) && playlistExpander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);

                    } else {

                        // A null result here means the status is NOT_FOUND, STALE or
                        // ERROR_LOADING, and that status travels in the broadcast.
                        if (null != playlist) {

                            this.broadcastPlaylistLoaded(playlist, filename);

                        } else {

                            this.broadcastPlaylistNotLoaded(filename);

                        }

                    }

                }

            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // This local hides the static field of the same name.
                Playlist currentPlaylist = getCurrentPlaylist();

                if (null != currentPlaylist) {

                    Playlist expandedPlaylist = null;

                    String playlistId = currentPlaylist.id;

                    // Missing resource ids default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes the empty check, for example a missing filename with
                    // the flag true gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding
                            = !"".equals(filename) && (intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        return;

                    } else {

                        Resources resources = getResources();

                        if (null != resources) {

                            // The expander starts from the current playlist's id and title, and
                            // the lines below copy its remaining metadata.
                            playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id,
                                    currentPlaylist.title);

                            if (null != playlistExpander) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                playlistExpander.description = currentPlaylist.description;
                                playlistExpander.imageUrl = currentPlaylist.imageUrl;
                                playlistExpander.author = currentPlaylist.author;
                                playlistExpander.link = currentPlaylist.link;

                                // The four arrays are passed side by side as files, titles,
                                // descriptions and track types.
                                expandedPlaylist = playlistExpander.expand(files, titles,
                                        descriptions, trackTypes).build();

                            }

                        }

                    }

                    // Cancellation is checked first, so a playlist built before a CANCEL arrived
                    // is still reported as CANCELLED_EXPANDING.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);

                    } else if (null != expandedPlaylist) {

                        // After EXPANDED, an optional save moves the status on to SAVING and then
                        // SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (null != expandedPlaylist) {

                            this.broadcastPlaylistExpanded(expandedPlaylist);

                        }

                        if (saveAfterExpanding) {

                            savePlaylist(expandedPlaylist, filename);

                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);

                    }

                } else {

                    // With no current playlist there is neither a filename nor an id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);

                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {

                // Cancellation is handled in onStartCommand.
            }

        }

    }

    /**
     * Runs on the main thread when the intent arrives, so a CANCEL acts on a job already running;
     * super still queues the intent, and onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        final String action = ((intent != null) ?
                intent.getAction() : null);

        if ((null != action) && ACTION_CANCEL.equals(action)) {

            // Cancel any running load or expansion right away.

            cancelled = true;

            if (playlistStore != null) {

                playlistStore.state = Playlist.PlaylistLoader.CancelState.CANCELLED;

            }

            if (playlistExpander != null) {

                playlistExpander.cancel();

            }

            // The service stops once the queued intents are done, and onDestroy then cancels
            // whatever is still running.
            stopSelf();

        }

        return super.onStartCommand(intent, flags, startId);
    }

}
