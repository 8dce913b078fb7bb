/*
 * Shows the dashboard as a two-column grid whose rows come from the dashboard_titles array, and
 * maps a tapped row to the class named at the same index in dashboard_class_names. The two arrays
 * must be parallel: a title with no class name makes openDashboardItem index past the end of the
 * names array. A class found by reflection is either an Activity, started by an explicit intent,
 * or a class with a public no-argument constructor and a public runIntent(Context) method.
 */
package com.ralrolin.djmixermusic2020;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Base of the dashboard: an AppCompat screen whose content is a grid of the dashboard items, with
 * the banner slot below it. Tapping an item starts its activity, or runs its link's intent.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {

    protected RecyclerView recyclerView;

    /**
     * The dashboard items' class names, relative to the package.
     */
    protected String[] getDashboardClassNames() {
        return getResources().getStringArray(R.array.dashboard_class_names);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        recyclerView = (RecyclerView) findViewById(R.id.dashboard_grid);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(new DashboardAdapter(getResources().getStringArray(R.array.dashboard_titles)));
        // Posting runs the AnimationStarter on a later pass of the main thread's queue, after
        // onCreate has returned and the grid is attached.
        recyclerView.post(new AnimationStarter(recyclerView,
                AnimationUtils.loadAnimation(this, android.R.anim.fade_in)));
    }

    /**
     * Starts the item's activity, or calls runIntent(Context) on its link.
     */
    protected void openDashboardItem(int position) {
        try {
            // Example: a class name Foo becomes com.ralrolin.djmixermusic2020.Foo, because the
            // package name is joined to the relative name with a dot; a name that does not resolve
            // throws ClassNotFoundException.
            Class<?> itemClass = Class.forName(getPackageName() + "." + getDashboardClassNames()[position]);
            if (Activity.class.isAssignableFrom(itemClass)) {
                startActivity(new Intent(this, itemClass));
            } else {
                itemClass.getMethod("runIntent", Context.class).invoke(itemClass.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            // Every reflective failure is rethrown unchecked, so it surfaces on the main thread
            // instead of being swallowed: a missing class, no runIntent method, a failed
            // construction, or an exception thrown inside runIntent.
            throw new IllegalStateException(e);
        }
    }

    private final class DashboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final String[] titles;

        DashboardAdapter(String[] titles) {
            this.titles = titles;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(titles[position]);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the row is tapped, not when it was bound, so it
                    // follows items that moved since binding.
                    openDashboardItem(holder.getAdapterPosition());
                }
            });
        }

        @Override
        public int getItemCount() {
            return titles.length;
        }
    }
}
