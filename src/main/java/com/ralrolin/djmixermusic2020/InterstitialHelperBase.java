/*
 * Counts created screens against the subclass's placement and availability rules. Subclasses
 * supply the network-specific checks and the preloading.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;
import android.util.Log;

/**
 * The app's side of an interstitial ad network: counts screens and shows an ad on every
 * getAdPlacement()-th one when the network is available, the screen allows it and an ad is ready;
 * otherwise it asks the network to preload one.
 */
public abstract class InterstitialHelperBase {

    private int screensSinceAd;

    public String getNetworkName() {
        return "none";
    }

    protected abstract boolean isTestMode();

    protected abstract boolean isAvailable();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean isAdReady(Activity activity);

    protected abstract int getAdPlacement();

    protected abstract void preloadAd();

    final void onScreenCreated(Activity activity) {
        // Short-circuiting means the counter only grows while the network is available, and
        // canShowAd is asked only once the count reaches the placement. With a placement of 3, the
        // third screen is the first that can qualify.
        if (!isAvailable() || ++screensSinceAd < getAdPlacement() || !canShowAd(activity)) {
            return;
        }
        if (isAdReady(activity)) {
            // The counter resets only when an ad is ready; otherwise a preload is requested and
            // the next screen tries again.
            screensSinceAd = 0;
            Log.i("InterstitialHelper", getNetworkName() + (isTestMode() ? " test" : "") + " interstitial shown");
        } else {
            preloadAd();
        }
    }
}
