/*
 * Robolectric tests of the launcher screen: its action bar, the five titled children of the
 * dashboard grid, the chooser opened by the share item, and how ColumnGridLayoutManager sets its
 * span count by screen size. launch is package-visible because PlayerScreensTest reuses it to
 * reach the grid. The last test checks that Glide's manifest parser finds exactly one module,
 * GlideConfiguration.
 */
package com.ralrolin.djmixermusic2020;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    /**
     * Idling the main looper after setup runs anything posted during creation, so a test reads the
     * views only after that work is done.
     */
    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void launcherShowsActionBarAndFiveItems() {
        MainActivity activity = launch();
        assertTrue(activity.getSupportActionBar().isShowing());
        RecyclerView grid = activity.findViewById(R.id.dashboard_grid);
        String[] titles = activity.getResources().getStringArray(R.array.dashboard_titles);
        // The count is fixed at five, so the loop below also needs the titles array to hold no
        // more than five entries; a longer one would reach a missing child.
        assertEquals(5, grid.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }
    }

    @Test
    public void shareItemStartsChooserOfPlainText() {
        MainActivity activity = launch();
        // A true result means the item was handled; the chooser carries the real share intent
        // under EXTRA_INTENT.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(activity.getPackageName()));
    }

    /**
     * The activity serves only as a Context. A bare RecyclerView is laid out at the given pixel
     * width, and the span count is read after the manager is attached, starting from 2.
     */
    private static int spanCountAt(int recyclerWidth) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView view = new RecyclerView(activity);
        view.layout(0, 0, recyclerWidth, 100);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-large-mdpi")
    public void largeScreenPicksColumnWidthClosestToTarget() {
        // Target column: 1000 / 2 = 500 px; 2000 px wide gives 4 columns of 500.
        assertEquals(4, spanCountAt(2000));
    }

    @Test
    @Config(qualifiers = "w1000dp-h800dp-normal-mdpi")
    public void normalScreenKeepsSpanCount() {
        // On a normal-size screen the manager keeps the span count it was given, even at 2000 px.
        assertEquals(2, spanCountAt(2000));
    }

    @Test
    public void glideFindsConfigurationInManifest() {
        List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);
    }
}
