/*
 * Both callbacks write one volatile field, so the latest call from any thread wins and is seen by
 * other threads.
 */
package com.ralrolin.djmixermusic2020;

/**
 * Keeps the playlist that the playlist managers last loaded or expanded.
 */
public final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
