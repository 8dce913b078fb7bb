/*
 * Ad helper for the network named "appbrain" whose test-mode, availability, show and readiness
 * checks all return false, while preloading is a no-op. Only the network name separates it from
 * the disabled helper.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;

/**
 * AppBrain interstitial helper; every check reports that no ad can be shown.
 */
public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public final String getNetworkName() {
        // Identifier reported for this network; the disabled helper leaves this to the base class.
        return "appbrain";
    }

    @Override
    protected final boolean isTestMode() {
        return false;
    }

    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isAdReady(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdPlacement() {
        // Uses the shared AdSettings default placement.
        return AdSettings.DEFAULT_PLACEMENT;
    }

    @Override
    protected final void preloadAd() {

    }
}
