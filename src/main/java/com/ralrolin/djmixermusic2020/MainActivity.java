/*
 * Sets the two dashboard switches: the action bar stays visible and the ad is shown.
 */
package com.ralrolin.djmixermusic2020;

/**
 * The launcher: the dashboard, with its action bar and a banner slot.
 */
public class MainActivity extends DashboardActivity {

    @Override
    protected boolean shouldHideActionBar() {
        return false;
    }

    @Override
    protected boolean shouldShowAd() {
        return true;
    }
}
