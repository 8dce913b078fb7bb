package com.ralrolin.djmixermusic2020;

import android.widget.Toast;

final class Audioplayer_1589859225_fbbc4d8b34$19 implements Runnable {

    final Audioplayer_1589859225_fbbc4d8b34 activity;

    Audioplayer_1589859225_fbbc4d8b34$19(Audioplayer_1589859225_fbbc4d8b34 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // The dialog is removed first so the toast is not hidden behind it.
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }
}
