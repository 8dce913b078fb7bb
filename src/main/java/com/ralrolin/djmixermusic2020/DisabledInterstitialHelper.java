package com.ralrolin.djmixermusic2020;

import android.app.Activity;

public final class DisabledInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected final boolean canShowAd(Activity activity) {
        return false;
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
    protected final boolean isAdReady(Activity activity) {
        return false;
    }

    @Override
    protected final int getAdPlacement() {
        // Same default placement as the AppBrain helper.
        return AdSettings.DEFAULT_PLACEMENT;
    }

    @Override
    protected final void preloadAd() {
        // do nothing
    }
}
