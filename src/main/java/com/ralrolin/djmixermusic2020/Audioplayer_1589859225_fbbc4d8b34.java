/*
 * Ties the shared audio player screen to Audioplayer_1589859225_fbbc4d8b34_PlaylistManager, whose
 * static methods supply the prefix, class, load intent and current playlist. Track info is
 * switched on. requestTrackInfo starts a lookup with the Audioplayer_1589859225_fbbc4d8b34$16 and
 * $19 objects. readTrackMetadata reads tags with the $17 and $18 objects, and fillTrackInfo builds
 * the shown text from the collected fields.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Intent;

/**
 * The third audio player screen: its playlist, the audio cache and track info (artist, album and
 * year).
 */
public class Audioplayer_1589859225_fbbc4d8b34 extends AudioPlayerActivity {

    /**
     * fillTrackInfo reads these fields as they are at call time; an unset one is passed to
     * trackInfo as null.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackUrl;
    /**
     * Set to false whenever a new request starts.
     */
    boolean trackInfoReady;

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.getPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        // The same extra prefix as the other player screen, while the manager prefix is specific
        // to this one.
        return "com.ralrolin.djmixermusic2020.PlaylistManager.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589859225_fbbc4d8b34_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    protected boolean offersTrackInfo() {
        return true;
    }

    @Override
    protected void requestTrackInfo(AudioItem item) {
        // Cleared before the lookup so a value left by the previous track cannot be mistaken for
        // this one.
        trackInfoReady = false;
        lookUpTrack(item, new Audioplayer_1589859225_fbbc4d8b34$16(this, item),
                new Audioplayer_1589859225_fbbc4d8b34$19(this));
    }

    /**
     * Reads the looked-up track's tags for its info.
     */
    static void readTrackMetadata(Audioplayer_1589859225_fbbc4d8b34 activity, AudioItem item, TrackResult result) {
        activity.readMetadata(result, new Audioplayer_1589859225_fbbc4d8b34$17(activity, item),
                new Audioplayer_1589859225_fbbc4d8b34$18(activity, item));
    }

    /**
     * Puts the collected fields into the track info text.
     */
    static void fillTrackInfo(Audioplayer_1589859225_fbbc4d8b34 activity) {
        activity.infoTitle = activity.trackTitle;
        // This screen shows the year where the other shows the genre. Labels and values must stay
        // in matching order, so change both lists together.
        activity.infoText = activity.trackInfo(new int[] {R.string.label_artist, R.string.label_album,
                        R.string.label_year, R.string.label_comment, R.string.label_address},
                activity.trackArtist, activity.trackAlbum, activity.trackYear, activity.trackComment,
                activity.trackUrl);
    }
}
