/*
 * Starts MainActivity under Robolectric with native graphics, after registering AudioCacheService
 * with Host so that binding to it works. Host.runServices then runs the service work the screen
 * started. An optional tap opens the next screen from the intent the click produced. The chosen
 * screen's visible texts are printed and its window is drawn into a PNG.
 */
package com.ralrolin.djmixermusic2020;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as the device would: the launcher activity, with the services that it starts run
 * by the host. It prints the texts on the screen and saves it as target/screen.png; with -Dtap=N
 * it taps the dashboard's item N (from 0) and shows what opens instead. Not a test: the README
 * runs it by name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException, ClassNotFoundException {
        // Must come before the activity is built, because the activity binds to the service while
        // it is being set up.
        Host.bindable(AudioCacheService.class);
        // setup() runs create, start, resume and makes the window visible, so the views are laid
        // out and have a size to draw.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.runServices();
        String tap = System.getProperty("tap");
        if (tap != null && !tap.isEmpty()) {
            RecyclerView grid = activity.findViewById(R.id.dashboard_grid);
            // tap must parse as an int and be the index of a child the grid currently shows;
            // otherwise parsing or the click throws.
            grid.getChildAt(Integer.parseInt(tap)).performClick();
            Host.runServices();
            // The click only records the intent; the next screen is built here from that intent.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                System.out.println("Nothing opened.");
                return;
            }
            // An intent with no component is implicit, such as a store link, so there is no screen
            // to build and only its action and data are printed.
            if (next.getComponent() == null) {
                System.out.println("Opened: " + next.getAction() + " " + next.getData());
                return;
            }
            Class<? extends Activity> screen =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // The intent is passed on so the new screen sees the extras it was started with.
            activity = Robolectric.buildActivity(screen, next).setup().get();
            Host.runServices();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    /**
     * Walks the tree depth first in child order. A view that is not VISIBLE hides its whole
     * subtree, and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
