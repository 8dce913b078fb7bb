/*
 * Holds constants only, and the private constructor blocks instances.
 */
package com.ralrolin.djmixermusic2020;

final class AdSettings {

    /**
     * An interstitial may be shown on every this many screens.
     */
    static final int DEFAULT_PLACEMENT = 3;

    private AdSettings() {
    }
}
