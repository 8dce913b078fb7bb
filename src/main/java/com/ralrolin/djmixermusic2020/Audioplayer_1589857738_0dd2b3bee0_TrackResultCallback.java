/*
 * Bridges a TrackResultRequest to the outer screen for one AudioItem. A successful result is
 * handed to readTrackMetadata along with the item. An error records its message only, without
 * dismissing any dialog.
 */
package com.ralrolin.djmixermusic2020;

final class Audioplayer_1589857738_0dd2b3bee0_TrackResultCallback implements TrackResultRequest.Listener
{
    final Audioplayer_1589857738_0dd2b3bee0 outer;
    final AudioItem item;

    Audioplayer_1589857738_0dd2b3bee0_TrackResultCallback(Audioplayer_1589857738_0dd2b3bee0 outer,
                                                          AudioItem audioitem)
    {
        this.outer = outer;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackResult result)
    {
        // Reading the metadata, including any follow-up, is left entirely to readTrackMetadata.
        Audioplayer_1589857738_0dd2b3bee0.readTrackMetadata(outer, item, result);
    }

    @Override
    public final void onError(String errmsg, int errType)
    {
        // Only status and network errors record the message. Every other error type is ignored
        // here.
        if (errType == TrackResultRequest.ERROR_STATUS || errType == TrackResultRequest.ERROR_NETWORK)
        {
            outer.lastErrorMessage = errmsg;
        }
    }
}
