/*
 * Answers whether the device has a connected active network, using the static context.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class ConnectivityUtil {

    /**
     * The application's context, set when AudioCacheService is created.
     */
    static Context context;

    private ConnectivityUtil() {
    }

    /**
     * context must already be set. Having no active network at all gives false.
     */
    static boolean isConnected() {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
