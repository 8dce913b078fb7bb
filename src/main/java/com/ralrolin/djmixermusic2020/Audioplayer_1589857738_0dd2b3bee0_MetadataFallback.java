package com.ralrolin.djmixermusic2020;

/**
 * Fills the track info from the item's title and location only, leaving artist, album, genre and
 * comment empty. Unlike the metadata callback, removeTrackInfoDialog runs before the fields are
 * set.
 */
final class Audioplayer_1589857738_0dd2b3bee0_MetadataFallback
        implements Runnable
{
    final Audioplayer_1589857738_0dd2b3bee0 outer;

    final AudioItem item;

    Audioplayer_1589857738_0dd2b3bee0_MetadataFallback(
            Audioplayer_1589857738_0dd2b3bee0 outer,
            AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audioplayer_1589857738_0dd2b3bee0.endLookup(outer);
        Audioplayer_1589857738_0dd2b3bee0.removeTrackInfoDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoGenre = "";
        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.url;
        Audioplayer_1589857738_0dd2b3bee0.fillTrackInfo(outer);
        outer.trackInfoRequested = true;
        outer.showDialog(2);
    }
}
