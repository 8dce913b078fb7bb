/*
 * Metadata callback for one track that closes dialog 3, ends the lookup, fills the activity's
 * track fields from the item and the metadata, and then shows dialog 2.
 */
package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589859225_fbbc4d8b34$17 implements MetadataListener {

    final Audioplayer_1589859225_fbbc4d8b34 activity;
    final AudioItem item;

    Audioplayer_1589859225_fbbc4d8b34$17(Audioplayer_1589859225_fbbc4d8b34 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        activity.removeDialog(3);
        Audioplayer_1589859225_fbbc4d8b34.endLookup(activity);
        activity.trackTitle = item.title;
        // A null metadata leaves artist, album and year as empty strings rather than null, the
        // same as the fallback runnable.
        if (metadata != null) {
            activity.trackArtist = metadata.artist;
            activity.trackAlbum = metadata.album;
            activity.trackYear = metadata.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1589859225_fbbc4d8b34.fillTrackInfo(activity);
        // trackInfoReady is set only after fillTrackInfo has run on the new fields, and before
        // dialog 2 is shown.
        activity.trackInfoReady = true;
        Audioplayer_1589859225_fbbc4d8b34.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
