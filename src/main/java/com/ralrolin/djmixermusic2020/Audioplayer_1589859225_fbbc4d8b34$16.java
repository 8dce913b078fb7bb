/*
 * Callback for one track's TrackResultRequest: a result goes, with the captured activity and item,
 * to the activity's static readTrackMetadata, and an error can only record its message.
 */
package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589859225_fbbc4d8b34$16 implements TrackResultRequest.Listener {

    final Audioplayer_1589859225_fbbc4d8b34 activity;
    final AudioItem item;

    Audioplayer_1589859225_fbbc4d8b34$16(Audioplayer_1589859225_fbbc4d8b34 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // The item stored at construction ties each result to the track that was requested.
        Audioplayer_1589859225_fbbc4d8b34.readTrackMetadata(activity, item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only status and network errors keep the message; every other code is ignored.
        if (errorCode == TrackResultRequest.ERROR_STATUS || errorCode == TrackResultRequest.ERROR_NETWORK) {
            activity.lastErrorMessage = message;
        }
    }
}
