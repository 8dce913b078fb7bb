/*
 * Immutable result of a lookup, which TrackResultRequest builds from the connection after the
 * response code is known.
 */
package com.ralrolin.djmixermusic2020;

/**
 * What a track's address answered: the address it ends at after redirects, its content type and
 * its length (-1 when unknown).
 */
public class TrackResult {

    final String url;
    final String contentType;
    final long contentLength;

    TrackResult(String url, String contentType, long contentLength) {
        this.url = url;
        this.contentType = contentType;
        this.contentLength = contentLength;
    }
}
