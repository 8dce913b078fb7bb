/*
 * Finishes a track lookup without metadata: closes dialog 3, ends the lookup, removes the track
 * info dialog, fills the fields from the item alone and shows dialog 2.
 */
package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589859225_fbbc4d8b34$18 implements Runnable {

    final Audioplayer_1589859225_fbbc4d8b34 activity;
    final AudioItem item;

    Audioplayer_1589859225_fbbc4d8b34$18(Audioplayer_1589859225_fbbc4d8b34 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audioplayer_1589859225_fbbc4d8b34.endLookup(activity);
        Audioplayer_1589859225_fbbc4d8b34.removeTrackInfoDialog(activity);
        // Artist, album, year and comment are set to empty strings, so values from an earlier
        // track do not carry over.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1589859225_fbbc4d8b34.fillTrackInfo(activity);
        activity.trackInfoReady = true;
        activity.showDialog(2);
    }
}
