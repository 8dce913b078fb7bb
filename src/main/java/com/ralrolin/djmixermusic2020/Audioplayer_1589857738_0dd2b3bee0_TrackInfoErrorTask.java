/*
 * Runnable that removes dialog 3 from the outer screen and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.ralrolin.djmixermusic2020;

import android.widget.Toast;

final class Audioplayer_1589857738_0dd2b3bee0_TrackInfoErrorTask
        implements Runnable
{
    final Audioplayer_1589857738_0dd2b3bee0 outer;

    Audioplayer_1589857738_0dd2b3bee0_TrackInfoErrorTask(Audioplayer_1589857738_0dd2b3bee0 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
