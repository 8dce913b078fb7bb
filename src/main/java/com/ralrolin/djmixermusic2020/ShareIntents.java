/*
 * Builds the share intent for the app. share_text is formatted with the app's name and package
 * name as its two arguments, and the chooser's title is options_menu_share.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;
import android.content.Intent;

final class ShareIntents {

    private ShareIntents() {
    }

    /**
     * A chooser around a plain-text share of the app's name and store link.
     */
    static Intent createShareIntent(Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
                activity.getString(R.string.app_name), activity.getPackageName()));
        return Intent.createChooser(share, activity.getString(R.string.options_menu_share));
    }
}
