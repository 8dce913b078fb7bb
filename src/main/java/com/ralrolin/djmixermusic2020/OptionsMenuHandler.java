/*
 * Shared menu handling that a screen can call from its options-item callback.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;
import android.view.MenuItem;

final class OptionsMenuHandler {

    private OptionsMenuHandler() {
    }

    /**
     * Handles the items common to the app's screens: home (up) finishes the screen. Returns false
     * for any other item.
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // True tells the caller the item was consumed; false leaves it to the screen's own
        // handling.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
