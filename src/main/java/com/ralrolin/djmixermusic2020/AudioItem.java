/*
 * Holds a track's title, URL, description and type in final fields; the player screens use the URL
 * as the track's audio cache key.
 */
package com.ralrolin.djmixermusic2020;

/**
 * One track of a playlist.
 */
public class AudioItem {

    final String title;
    final String url;
    final String description;
    final String type;

    AudioItem(String title, String url, String description, String type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }
}
