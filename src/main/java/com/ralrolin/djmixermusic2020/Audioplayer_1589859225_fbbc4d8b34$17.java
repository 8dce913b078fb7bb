package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589859225_fbbc4d8b34$17 implements MetadataListener {

    final com.ralrolin.djmixermusic2020.Audioplayer_1589859225_fbbc4d8b34 activity;
    final com.ralrolin.djmixermusic2020.AudioItem item;

    Audioplayer_1589859225_fbbc4d8b34$17(Audioplayer_1589859225_fbbc4d8b34 activity, com.ralrolin.djmixermusic2020.AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata proxy) {
        activity.removeDialog(3);
        Audioplayer_1589859225_fbbc4d8b34.endLookup(activity);
        activity.trackTitle = item.title;
        // Missing metadata leaves artist, album and year as empty strings, never null.
        if (proxy != null) {
            activity.trackArtist = proxy.artist;
            activity.trackAlbum = proxy.album;
            activity.trackYear = proxy.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // The comment is always cleared, even when metadata is present.
        activity.trackComment = "";
        activity.trackUrl = item.url;
        Audioplayer_1589859225_fbbc4d8b34.fillTrackInfo(activity);
        // Set only after every track field is filled, just before the dialog is shown.
        activity.trackInfoReady = true;
        Audioplayer_1589859225_fbbc4d8b34.removeTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
