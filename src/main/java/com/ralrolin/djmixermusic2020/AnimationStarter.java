/*
 * Starts a stored animation on a view when run, holding the view through a weak reference so a
 * queued task does not keep it reachable.
 */
package com.ralrolin.djmixermusic2020;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<View>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();

        if (view != null && animation != null) {
            // Views set to GONE are skipped; a collected view or null animation also does nothing.
            if (view.getVisibility() == View.GONE) {
                return;
            }

            view.startAnimation(animation);
        }
    }
}
