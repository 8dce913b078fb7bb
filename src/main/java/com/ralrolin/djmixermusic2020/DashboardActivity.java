/*
 * Abstract base for dashboard screens. On creation it either hides the action bar or finds its own
 * position among the dashboard class names, loads a banner ad when the subclass asks for one, and
 * reports screen creation to AdManager. The options menu adds a share item; selections other than
 * share go first to OptionsMenuHandler and then to the superclass.
 */
package com.ralrolin.djmixermusic2020;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity
        extends AndromoRecyclerActivity {

    private ImageView backgroundImage;
    /**
     * Stays -1 when the action bar is hidden or no dashboard class name matches this activity.
     */
    int matchedIndex = -1;

    protected abstract boolean shouldHideActionBar();

    protected abstract boolean shouldShowAd();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (shouldHideActionBar()) {

            ActionBar actionBar = getSupportActionBar();

            if (null != actionBar) {

                actionBar.hide();

            }

        } else if (matchedIndex == -1) {

            String[] dashboardClassNames =
                    getDashboardClassNames();
            String className = getClass().getName();
            String classNamePrefix =
                    (getPackageName() + ".");

            // Find the one that matches a dashboard item index.

            for (int index = 0; index < dashboardClassNames.length; ++index) {

                if (className.equals(classNamePrefix + dashboardClassNames[index])) {
                    matchedIndex = index;
                    break;
                }

            } // end for
        }

        if (shouldShowAd()) {
            AdManager.loadBannerAd(this,
                    (LinearLayout) findViewById(R.id.contentAdLayout));
        } // end if

        AdManager.onScreenCreated();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Add displayed content menu.


        MenuInflater inflater = getMenuInflater();

        if (null != inflater) {

            inflater.inflate(R.menu.dashboard_options_menu,
                    menu);

        }

        // Added after the inflated menu items and always shown in the action bar.
        MenuItem item = menu.add(
                Menu.NONE, // group ID
                R.id.share, // item ID
                Menu.NONE, // order
                R.string.options_menu_share);

        if (null != item) {

            item.setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_ALWAYS);

            item.setIcon(R.drawable.ic_share_black_24dp);

        }

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Drops the image's drawables and the reference once the activity is destroyed.
        if (null != this.backgroundImage) {

            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean optionsMenuHandled = false;

        if (item.getItemId() == R.id.share) {

            startActivity(ShareIntents.createShareIntent(this));
            optionsMenuHandled = true;

        }

        if (!optionsMenuHandled) {

            // The superclass handler runs only when OptionsMenuHandler returns false.
            optionsMenuHandled = (OptionsMenuHandler.handleOptionsItem(this, item) || (super.onOptionsItemSelected(item)));

        }

        return optionsMenuHandled;

    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

    }

    @Override
    public void onStart() {

        super.onStart();

    }

    @Override
    public void onStop() {

        super.onStop();

    }

}
