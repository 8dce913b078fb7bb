/*
 * Receives a TrackMetadata through its single method.
 */
package com.ralrolin.djmixermusic2020;

public interface MetadataListener {

    void onMetadataLoaded(TrackMetadata metadata);
}
