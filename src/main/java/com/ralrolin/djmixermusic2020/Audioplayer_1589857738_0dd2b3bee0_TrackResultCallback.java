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
    public final void onResult(TrackResult playerinfo)
    {
        // The result is passed on together with the item this callback was created for.
        Audioplayer_1589857738_0dd2b3bee0.readTrackMetadata(outer, item, playerinfo);
    }

    @Override
    public final void onError(String errmsg, int errType)
    {
        // Only error types -3 and -1 record the message. Every other error type is ignored here.
        if (errType == -3 || errType == -1)
        {
            outer.lastErrorMessage = errmsg;
        }
    }
}
