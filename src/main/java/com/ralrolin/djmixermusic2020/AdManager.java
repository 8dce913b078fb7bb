/*
 * Remembers the activity last given a banner and empties that activity's banner layout. Later, on
 * request, it passes that activity to the one shared interstitial helper. All state is static, so
 * the most recent loadBannerAd call decides which screen onScreenCreated reports.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the ad network: no ad network is built in, so the banner slot stays empty and the
 * app's interstitial helper never has an ad ready. The app's own glue (which screen, which helper)
 * is real.
 */
final class AdManager {

    private static final InterstitialHelperBase interstitialHelper = new AppBrainInterstitialHelper();

    /**
     * Held weakly so that a finished screen can be garbage collected; get() then returns null and
     * onScreenCreated does nothing.
     */
    private static WeakReference<Activity> screen = new WeakReference<>(null);

    private AdManager() {
    }

    /**
     * The network would fill the banner slot; with no network the slot stays empty.
     */
    static void loadBannerAd(Activity activity, LinearLayout adLayout) {
        screen = new WeakReference<>(activity);
        adLayout.removeAllViews();
    }

    /**
     * Lets the interstitial helper count the screen that was last given a banner.
     */
    static void onScreenCreated() {
        Activity activity = screen.get();
        if (activity != null) {
            interstitialHelper.onScreenCreated(activity);
        }
    }
}
