/*
 * Receives the metadata looked up for one AudioItem and shows it in the outer screen. It removes
 * dialog 3 and ends the lookup, then sets the title and location from the item and the artist,
 * album and genre from the metadata. The comment is always blank. The fields are filled through
 * fillTrackInfo, the old track info dialog is removed, and dialog 2 is shown.
 */
package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589857738_0dd2b3bee0_MetadataCallback implements MetadataListener
{
    final Audioplayer_1589857738_0dd2b3bee0 outer;
    final AudioItem item;

    Audioplayer_1589857738_0dd2b3bee0_MetadataCallback(Audioplayer_1589857738_0dd2b3bee0 outer,
                                                       AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        outer.removeDialog(3);
        Audioplayer_1589857738_0dd2b3bee0.endLookup(outer);
        outer.trackInfoTitle = item.title;

        // A null result still shows the dialog, with artist, album and genre as empty strings.
        if (trackmetadata != null)
        {
            outer.trackInfoArtist = trackmetadata.artist;
            outer.trackInfoAlbum = trackmetadata.album;
            outer.trackInfoGenre = trackmetadata.genre;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoGenre = "";
        }

        outer.trackInfoComment = "";
        outer.trackInfoLocation = item.url;
        Audioplayer_1589857738_0dd2b3bee0.fillTrackInfo(outer);
        outer.trackInfoRequested = true;
        Audioplayer_1589857738_0dd2b3bee0.removeTrackInfoDialog(outer);
        outer.showDialog(2);
    }
}
