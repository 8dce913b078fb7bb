/*
 * Base for the audio player screens. onCreate registers two local receivers, binds
 * AudioCacheService and asks the screen's playlist manager to load a file named after the concrete
 * class. The manager answers with broadcasts under getManagerPrefix. PLAYLIST_NOT_LOADED makes the
 * screen install an empty playlist of its own and ask the manager to expand it from resource
 * arrays. A loaded or expanded broadcast fills the list from the manager's current playlist. Rows
 * show cache status only while the service is bound, and cache broadcasts just redraw them.
 */
package com.ralrolin.djmixermusic2020;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the three audio player screens share: the screen's playlist manager loads its playlist
 * (or builds it from the screen's track arrays on first start), the tracks are listed, and each
 * can be downloaded to the audio cache, deleted from it, and on some screens looked up for its
 * track info (dialog 3 while it is fetched, dialog 2 to show it).
 */
public abstract class AudioPlayerActivity extends AppCompatActivity {

    /**
     * The track info lookup that the screen waits on; null when none is pending.
     */
    TrackResultRequest pendingLookup;
    String lastErrorMessage;
    /**
     * onCreateDialog(2) reads the title and text. To show new ones, set them, call
     * removeTrackInfoDialog, then call showDialog(2).
     */
    String infoTitle;
    String infoText;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private TextView statusView;
    /**
     * Set on connect and cleared on disconnect; every use checks for null, since rows can be drawn
     * while the service is unbound.
     */
    private AudioCacheService cacheService;
    /**
     * Cached in onCreate so that playlistReceiver can strip it off an action before matching the
     * event.
     */
    private String managerPrefix;

    /**
     * The manager's action and broadcast prefix.
     */
    protected abstract String getManagerPrefix();

    /**
     * The manager's prefix of extra names.
     */
    protected abstract String getManagerExtraPrefix();

    protected abstract Class<?> getManagerClass();

    protected abstract Intent createLoadIntent(String fileName);

    protected abstract Playlist getCurrentPlaylist();

    protected abstract void setCurrentPlaylist(Playlist playlist);

    protected boolean offersTrackInfo() {
        return false;
    }

    /**
     * Called by a row's info button, which is visible only when offersTrackInfo returns true; the
     * default does nothing.
     */
    protected void requestTrackInfo(AudioItem item) {
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Example: prefix P and action P plus broadcast.ERROR leave broadcast.ERROR.
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both fall through to the last branch.
            String event = intent.getAction().substring(managerPrefix.length());
            if (event.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                expandOwnPlaylist();
            } else if (event.equals("broadcast.ERROR")) {
                statusView.setText(R.string.playlist_error);
            } else {
                // Relies on the manager having set its current playlist before it broadcasts.
                Playlist playlist = getCurrentPlaylist();
                tracks.clear();
                tracks.addAll(playlist.tracks);
                statusView.setText(playlist.title);
                adapter.notifyDataSetChanged();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not inspected, so any cache change redraws every row.
            adapter.notifyDataSetChanged();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = ((ServiceBinder<AudioCacheService>) binder).getService();
            // Each screen class gets its own cache file named after the class, for example
            // SomeScreen.cache. Rows are redrawn because their statuses stayed blank until the
            // service connected.
            cacheService.setCacheFile(AudioPlayerActivity.this.getClass().getSimpleName() + ".cache");
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        statusView = (TextView) findViewById(R.id.player_status);
        RecyclerView list = (RecyclerView) findViewById(R.id.track_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        managerPrefix = getManagerPrefix();
        IntentFilter playlistFilter = new IntentFilter();
        // Each event is matched as prefix plus broadcast. plus its name, the same shape that
        // playlistReceiver strips.
        for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            playlistFilter.addAction(managerPrefix + "broadcast." + event);
        }
        // An intent matches only if the filter lists each of its categories, so this admits
        // broadcasts that carry CATEGORY_DEFAULT.
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        IntentFilter cacheFilter = new IntentFilter(AudioCacheService.INTENT_BROADCAST_ITEM_STATUS_CHANGE);
        cacheFilter.addAction(AudioCacheService.INTENT_BROADCAST_DOWNLOADED);
        cacheFilter.addAction(AudioCacheService.INTENT_BROADCAST_DELETED);
        cacheFilter.addAction(AudioCacheService.INTENT_BROADCAST_LOADED);
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Binding and loading start together. A playlist can arrive before the service connects;
        // its rows then show no status until onServiceConnected redraws them.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent(getPlaylistFileName()));
    }

    @Override
    protected void onDestroy() {
        // Each registration and the bind from onCreate are undone here, so no receiver or binding
        // outlives the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return OptionsMenuHandler.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    private String getPlaylistFileName() {
        return getClass().getSimpleName() + ".playlist";
    }

    /**
     * This screen's resource of the given type and name suffix.
     */
    private int resource(String type, String suffix) {
        // Example: a screen class X asking for type array and suffix files gets the id of the
        // array X_files. It gets 0 when no such resource exists, so every screen must define all
        // the resources that expandOwnPlaylist asks for.
        return getResources().getIdentifier(getClass().getSimpleName() + "_" + suffix, type, getPackageName());
    }

    /**
     * No saved playlist: the manager builds this screen's own from its track arrays, and saves it.
     */
    private void expandOwnPlaylist() {
        // The playlist is set before the request is sent, so it is already the manager's current
        // playlist when the request is handled.
        Playlist own = new Playlist();
        own.id = getString(resource("string", "playlist_id"));
        own.title = getString(resource("string", "playlist_title"));
        setCurrentPlaylist(own);
        String extra = getManagerExtraPrefix() + "extra.";
        // The action uses the manager prefix, while each extra name is getManagerExtraPrefix()
        // plus extra. plus a field name. The array ids come from resource(), so a missing array is
        // passed as 0.
        startService(new Intent(managerPrefix + "action.EXPAND", null, this, getManagerClass())
                .putExtra(extra + "FILES_RES_ID", resource("array", "files"))
                .putExtra(extra + "TITLES_RES_ID", resource("array", "titles"))
                .putExtra(extra + "DESCRIPTIONS_RES_ID", resource("array", "descriptions"))
                .putExtra(extra + "TRACK_TYPES_RES_ID", resource("array", "track_types"))
                .putExtra(extra + "FILENAME", getPlaylistFileName())
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Shows dialog 3 and looks the track up; the error task runs after the listener heard of a
     * failed lookup.
     */
    protected final void lookUpTrack(AudioItem item, final TrackResultRequest.Listener listener,
                                     final Runnable errorTask) {
        // Only one lookup runs at a time, and a tap while one is pending is ignored. The error
        // path below clears pendingLookup, but the result path does not; a result handler must
        // call endLookup, or later lookups are ignored.
        if (pendingLookup != null) {
            return;
        }
        showDialog(3);
        pendingLookup = new TrackResultRequest(item, new TrackResultRequest.Listener() {
            @Override
            public void onResult(TrackResult result) {
                listener.onResult(result);
            }

            @Override
            public void onError(String message, int errorCode) {
                // The caller's listener runs first, then the lookup is cleared, then the error
                // task, so that task may start a new lookup.
                listener.onError(message, errorCode);
                pendingLookup = null;
                errorTask.run();
            }
        });
        pendingLookup.execute();
    }

    /**
     * Reads the track's tags off the main thread and hands them to the listener; the fallback
     * runs instead when the result is no audio or its tags cannot be read.
     */
    protected final void readMetadata(final TrackResult result, final MetadataListener listener,
                                      final Runnable fallback) {
        // Example: content type audio/mpeg goes on to the retriever. text/html or a null type runs
        // the fallback at once, on the calling thread.
        if (result.contentType == null || !result.contentType.startsWith("audio/")) {
            fallback.run();
            return;
        }
        new AsyncTask<Void, Void, TrackMetadata>() {
            @Override
            protected TrackMetadata doInBackground(Void... params) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // Passes an empty header map. If the source cannot be opened, the
                    // RuntimeException becomes a null result, and so the fallback runs.
                    retriever.setDataSource(result.url, new HashMap<String, String>());
                    TrackMetadata metadata = new TrackMetadata();
                    metadata.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    metadata.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    metadata.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
                    metadata.genre = tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
                    return metadata;
                } catch (RuntimeException e) {
                    return null;
                } finally {
                    try {
                        // Released in finally, so the retriever is freed on success and failure
                        // alike.
                        retriever.release();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackMetadata metadata) {
                // Runs on the main thread, so the listener and the fallback may touch views.
                if (metadata != null) {
                    listener.onMetadataLoaded(metadata);
                } else {
                    fallback.run();
                }
            }
        }.execute();
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A missing tag becomes an empty string, which trackInfo then leaves out.
        return value != null ? value : "";
    }

    /**
     * The track info text: a line for each field that has a value.
     */
    protected final String trackInfo(int[] labels, String... values) {
        // labels and values are parallel, and labels needs at least as many entries as values.
        // Example: labels Artist and Year with values A and an empty string give the one line
        // Artist: A. The trim drops the trailing newline, and all-empty values give an empty
        // string.
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                text.append(getString(labels[i])).append(": ").append(values[i]).append('\n');
            }
        }
        return text.toString().trim();
    }

    /**
     * The lookup has answered: the screen no longer waits on it.
     */
    static void endLookup(AudioPlayerActivity activity) {
        activity.pendingLookup = null;
    }

    /**
     * Drops an earlier track info dialog, so that showDialog(2) builds it with the new fields.
     */
    static void removeTrackInfoDialog(AudioPlayerActivity activity) {
        activity.removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.loading_track_info));
            return progress;
        }
        // The dialog is built once and reused by later showDialog(2) calls. So infoTitle and
        // infoText take effect only when it is first made, or after removeTrackInfoDialog.
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(infoTitle).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.track_item, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            View row = holder.itemView;
            ((TextView) row.findViewById(R.id.track_title)).setText(item.title);
            String status = "";
            if (cacheService != null) {
                // A cached track shows the cached label. Otherwise the status ordinal indexes
                // cache_status_names, so that array needs a name for every CacheItem.Status
                // constant, in declaration order. A track with no record gets the status of
                // CacheItem.empty().
                status = cacheService.isCached(item.url) ? getString(R.string.status_cached)
                        : getResources().getStringArray(R.array.cache_status_names)[cacheService.getCacheItem(item.url).status.ordinal()];
            }
            ((TextView) row.findViewById(R.id.track_status)).setText(status);
            // Listeners are set on every bind because rows are recycled. Each one captures this
            // row's item, and a tap does nothing while the service is unbound.
            row.findViewById(R.id.track_download).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cacheService != null) {
                        cacheService.downloadFile(item.url);
                    }
                }
            });
            row.findViewById(R.id.track_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (cacheService != null) {
                        cacheService.deleteCache(item.url);
                    }
                }
            });
            View info = row.findViewById(R.id.track_info);
            // Visibility is reset on every bind, so a recycled row never keeps another screen's
            // setting.
            info.setVisibility(offersTrackInfo() ? View.VISIBLE : View.GONE);
            info.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestTrackInfo(item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
