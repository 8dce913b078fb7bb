/*
 * Opens the store page named by a second string resource, using the same rules: an Amazon link, a
 * custom market link, or a Play Store link.
 */
package com.ralrolin.djmixermusic2020;

import android.content.Context;
import android.widget.Toast;

public class SecondGooglePlayLink {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1589859925_f2705de544_sublink);
        if (MarketLinks.isAmazonMarket()) {
            String amazonLink = MarketLinks.toAmazonLink(link);
            // If the link cannot be converted to an Amazon path, a toast is shown instead of
            // opening anything.
            if (amazonLink.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + amazonLink, "http://www.amazon.com/gp/mas/dl/" + amazonLink);
                return;
            }
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            return;
        }
        if (MarketLinks.usesCustomMarket()) {
            String customLink = MarketLinks.getCustomMarketLink(context, link);
            // A missing or empty custom link ends the method silently.
            if (customLink != null && !customLink.equals("")) {
                MarketLinks.openLink(context, customLink, customLink);
            }
            return;
        }
        String webBase;
        if (link.startsWith("details?") || link.startsWith("developer?")) {
            webBase = "http://play.google.com/store/apps/";
        } else if (link.startsWith("dev?")) {
            webBase = "https://play.google.com/store/apps/";
        } else {
            webBase = "http://play.google.com/store/";
        }
        MarketLinks.openLink(context, "market://" + link, webBase + link);
    }
}
