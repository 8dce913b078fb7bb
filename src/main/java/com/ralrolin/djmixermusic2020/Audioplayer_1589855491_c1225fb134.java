/*
 * Ties the shared player screen to one playlist manager class by delegating each hook to that
 * class's static methods. The prefix, the extra prefix and the manager class must all agree,
 * because broadcasts, the expand intent and its extra names are built from them. The playlist and
 * cache file names come from this class's simple name.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Intent;

/**
 * The first audio player screen: its playlist and the audio cache.
 */
public class Audioplayer_1589855491_c1225fb134 extends AudioPlayerActivity {

    @Override
    protected String getManagerPrefix() {
        return Audioplayer_1589855491_c1225fb134_PlaylistManager.getPrefix();
    }

    @Override
    protected String getManagerExtraPrefix() {
        return "example.sampledev.djmixermusic2020.PlaylistManager.";
    }

    @Override
    protected Class<?> getManagerClass() {
        return Audioplayer_1589855491_c1225fb134_PlaylistManager.class;
    }

    @Override
    protected Intent createLoadIntent(String fileName) {
        return Audioplayer_1589855491_c1225fb134_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected Playlist getCurrentPlaylist() {
        return Audioplayer_1589855491_c1225fb134_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1589855491_c1225fb134_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
