/*
 * Ties the shared audio player screen to its own playlist manager: the key prefix, manager class,
 * load intent and current playlist all go through static methods of
 * Audioplayer_1589857738_0dd2b3bee0_PlaylistManager, not through fields of the activity. Track
 * info is switched on. A request starts a lookup with callback objects from the companion classes.
 * The static readTrackMetadata and fillTrackInfo take the activity as an argument for the later
 * steps.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Intent;

/**
 * The second audio player screen: its playlist, the audio cache and track info (artist, album and
 * genre).
 */
public class Audioplayer_1589857738_0dd2b3bee0 extends AudioPlayerActivity {

    /**
     * fillTrackInfo reads these six as they stand when it is called, so a field that was never set
     * reaches trackInfo as null.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoLocation;
    /**
     * Cleared at the start of every requestTrackInfo call, before the lookup begins.
     */
    boolean trackInfoRequested;

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.getKeyPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        // Both player screens return the same extra prefix; only getManagerPrefix differs between
        // them.
        return "com.ralrolin.djmixermusic2020.PlaylistManager.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589857738_0dd2b3bee0_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    protected boolean offersTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        // Reset first so the flag left by an earlier track does not carry over to this lookup.
        trackInfoRequested = false;
        lookUpTrack(item, new Audioplayer_1589857738_0dd2b3bee0_TrackResultCallback(this, item),
                new Audioplayer_1589857738_0dd2b3bee0_TrackInfoErrorTask(this));
    }

    /**
     * Reads the looked-up track's tags for its info.
     */
    static void readTrackMetadata(Audioplayer_1589857738_0dd2b3bee0 activity, AudioItem item, TrackResult result) {
        activity.readMetadata(result, new Audioplayer_1589857738_0dd2b3bee0_MetadataCallback(activity, item),
                new Audioplayer_1589857738_0dd2b3bee0_MetadataFallback(activity, item));
    }

    /**
     * Puts the collected fields into the track info text.
     */
    static void fillTrackInfo(Audioplayer_1589857738_0dd2b3bee0 activity) {
        activity.infoTitle = activity.trackInfoTitle;
        // Labels and values are given in the same order (artist, album, genre, comment, address),
        // so adding or moving a field means changing both lists.
        activity.infoText = activity.trackInfo(new int[] {R.string.label_artist, R.string.label_album,
                        R.string.label_genre, R.string.label_comment, R.string.label_address},
                activity.trackInfoArtist, activity.trackInfoAlbum, activity.trackInfoGenre,
                activity.trackInfoComment, activity.trackInfoLocation);
    }
}
