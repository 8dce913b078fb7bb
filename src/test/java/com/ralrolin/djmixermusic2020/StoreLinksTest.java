/*
 * Robolectric tests that check which URI the store link items open for each market setting, by
 * reading the activity intents the shadow application records. Every test changes or relies on the
 * static MarketLinks.market, so resetMarket puts it back to Google Play after each one. Tests
 * drive the links three ways: clicking dashboard grid items, calling runIntent on the link classes
 * directly, and passing a wrapped context that swaps in a different sublink string.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void resetMarket() {
        // Without this reset, a test that selects Amazon or a custom market would leak that choice
        // into later tests.
        MarketLinks.market = MarketLinks.GOOGLE_PLAY;
    }

    /**
     * Consumes the next recorded started activity, so successive calls walk through launches in
     * order; null means nothing was started.
     */
    private String viewed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /**
     * A context whose resources give the first link this sublink.
     */
    private Context withSublink(final String sublink) {
        // Only the first link's sublink id is overridden; every other string still comes from the
        // application's resources.
        final Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Googleplay_1589859880_f3d0f206b8_sublink ? sublink : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that switches to the
        // application context still reads the overridden resources.
        return new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void dashboardLinkItemsViewTheirMarketPages() {
        RecyclerView grid = DashboardTest.launch().findViewById(R.id.dashboard_grid);
        grid.getChildAt(3).performClick();
        assertEquals("market://details?id=com.ralrolin.djmixermusic2020", viewed());
        grid.getChildAt(4).performClick();
        assertEquals("market://developer?id=Ralrolin", viewed());
    }

    @Test
    public void webAddressIsViewedWhenNoAppHandlesMarket() {
        // With activity checking on, a start whose intent no registered activity resolves fails,
        // so market: URIs have no handler here.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        // The fake browser accepts only http and https VIEW intents, which leaves the web address
        // as the only launchable form.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        new FirstGooglePlayLink().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.ralrolin.djmixermusic2020", viewed());
        new SecondGooglePlayLink().runIntent(app);
        assertEquals("http://play.google.com/store/apps/developer?id=Ralrolin", viewed());
        // The expected scheme and path depend on the sublink: "dev?id=42" maps to https under
        // /store/apps/, while "search?q=dj" maps to http under /store/.
        new FirstGooglePlayLink().runIntent(withSublink("dev?id=42"));
        assertEquals("https://play.google.com/store/apps/dev?id=42", viewed());
        new FirstGooglePlayLink().runIntent(withSublink("search?q=dj"));
        assertEquals("http://play.google.com/store/search?q=dj", viewed());
    }

    @Test
    public void amazonMarketViewsConvertedLinkOrToasts() {
        MarketLinks.market = MarketLinks.AMAZON;
        new FirstGooglePlayLink().runIntent(app);
        assertEquals("amzn://apps/android?p=com.ralrolin.djmixermusic2020", viewed());
        new SecondGooglePlayLink().runIntent(app);
        assertEquals("amzn://apps/android?s=Ralrolin", viewed());

        // This sublink has no Amazon form, so no activity starts and a toast reports the failure
        // instead.
        new FirstGooglePlayLink().runIntent(withSublink("dev?id=42"));
        assertNull(viewed());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void customMarketOpensItsLinkAndNothingWithoutOne() {
        MarketLinks.market = MarketLinks.CUSTOM;
        new FirstGooglePlayLink().runIntent(app);
        // No custom URL preference is stored yet, so nothing is launched.
        assertNull(viewed());

        // commit writes synchronously, so the stored URL is visible to the following runIntent
        // call.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(MarketLinks.PREF_CUSTOM_MARKET_URL, "https://store.example/").commit();
        new SecondGooglePlayLink().runIntent(app);
        assertEquals("https://store.example/developer?id=Ralrolin", viewed());
    }
}
