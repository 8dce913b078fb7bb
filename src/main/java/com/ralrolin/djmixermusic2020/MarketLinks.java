/*
 * Holds which store this build points at, opens view intents with a fallback, and rewrites
 * sublinks for the other store forms. market selects the form, and isAmazonMarket and
 * usesCustomMarket read it.
 */
package com.ralrolin.djmixermusic2020;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Opens the app-store pages that the dashboard's store links name.
 */
final class MarketLinks {

    /**
     * The three values market can take; the comparisons use equals, so any other string matches
     * none.
     */
    static final String GOOGLE_PLAY = "google_play";
    static final String AMAZON = "amazon";
    static final String CUSTOM = "custom";

    /**
     * The store that this build of the app links to.
     */
    static String market = GOOGLE_PLAY;

    /**
     * The app's setting that holds the custom market's address; the sublink is appended to it.
     */
    static final String PREF_CUSTOM_MARKET_URL = "custom_market_url";

    private MarketLinks() {
    }

    static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    static boolean usesCustomMarket() {
        return CUSTOM.equals(market);
    }

    /**
     * Views uri, or fallbackUri where no app handles uri.
     */
    static void openLink(Context context, String uri, String fallbackUri) {
        // If fallbackUri also has no handler, that second ActivityNotFoundException reaches the
        // caller.
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackUri));
        }
    }

    private static Intent viewIntent(String uri) {
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity, such as the application
        // context, start the view.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Turns a Google Play sublink into the Amazon store's form: an app's page for
     * "details?id=<package>", a search for "developer?id=<name>"; "" for any other.
     */
    static String toAmazonLink(String link) {
        // Matching is by prefix and is case-sensitive. For example, details?id=a.b becomes
        // android?p=a.b.
        if (link.startsWith("details?id=")) {
            return "android?p=" + link.substring("details?id=".length());
        }
        if (link.startsWith("developer?id=")) {
            return "android?s=" + link.substring("developer?id=".length());
        }
        return "";
    }

    /**
     * The custom market's address for the sublink; "" when no custom market is set.
     */
    static String getCustomMarketLink(Context context, String link) {
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_CUSTOM_MARKET_URL, "");
        // No separator is added, so the stored base must end where the sublink should begin. An
        // empty setting and a missing setting both give "".
        return base.length() > 0 ? base + link : "";
    }
}
