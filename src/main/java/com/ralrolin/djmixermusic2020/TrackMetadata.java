/*
 * Plain holder of four tag strings, each initialised to an empty string.
 */
package com.ralrolin.djmixermusic2020;

/**
 * A track's tags; "" where the track has none.
 */
public class TrackMetadata {

    String artist = "";
    String album = "";
    String year = "";
    String genre = "";
}
