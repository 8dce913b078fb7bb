/*
 * Reads screen facts from the context's current resources.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;
import android.content.res.Configuration;

final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so both LARGE and XLARGE count as large.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        // The pixel width in the current orientation, so it changes when the screen rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
