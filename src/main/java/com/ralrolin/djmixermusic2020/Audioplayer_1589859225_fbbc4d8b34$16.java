package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589859225_fbbc4d8b34$16 implements TrackResultRequest.Listener {

    final com.ralrolin.djmixermusic2020.Audioplayer_1589859225_fbbc4d8b34 activity;
    final com.ralrolin.djmixermusic2020.AudioItem item;

    Audioplayer_1589859225_fbbc4d8b34$16(Audioplayer_1589859225_fbbc4d8b34 activity, com.ralrolin.djmixermusic2020.AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onResult(TrackResult result) {
        // Hands the result and the item it was requested for back to the activity.
        Audioplayer_1589859225_fbbc4d8b34.readTrackMetadata(activity, item, result);
    }

    @Override
    public final void onError(String message, int i) {
        // Only codes -3 and -1 keep the message; every other code is ignored.
        if (i == -3 || i == -1) {
            activity.lastErrorMessage = message;
        }
    }
}
