/*
 * Shows splash views in a black FrameLayout added straight onto the activity's content area, over
 * what is already there. getContainer creates and attaches that holder on first use, so
 * showSplashView and addContentView both work without any earlier call. destroy detaches the
 * holder from its parent, empties it and marks the container as destroyed.
 */
package com.rendario.galabasesdk.base.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class OldSplashContainer implements SplashContainer {

    private FrameLayout mContainer;
    private boolean viewDestroyed;

    @Override
    public void showSplashView(@NonNull final Activity activity, @NonNull View view) {
        ViewGroup container = getContainer(activity);
        ViewGroup.LayoutParams layoutParams = new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Each call adds another full-size view on top, and earlier views stay until they are
        // hidden or destroyed.
        container.addView(view, layoutParams);
    }

    @Override
    public void hideSplashView(@Nullable final View view) {
        FrameLayout container = this.mContainer;
        if (container != null) {
            container.removeView(view);
        }
    }

    @Override
    public void destroy() {
        FrameLayout container = this.mContainer;
        if (container != null) {
            ViewParent parent = container.getParent();
            // The parent check covers a holder that is not attached to a ViewGroup parent.
            if (parent instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) parent;
                group.removeView(container);
            }
            container.removeAllViews();

            viewDestroyed = true;
            this.mContainer = null;
        }
    }

    @Override
    public void addContentView(@NonNull Activity activity, View view, ViewGroup.LayoutParams layoutParams) {
        // After destroy this builds and attaches a new holder, but viewDestroyed stays true.
        getContainer(activity).addView(view, layoutParams);
    }

    private ViewGroup getContainer(@NonNull Activity activity) {
        FrameLayout container = this.mContainer;
        if (container == null) {
            this.mContainer = container = new FrameLayout(activity);
            container.setBackgroundResource(android.R.color.black);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
              FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            activity.addContentView(container, layoutParams);
        }
        return container;
    }

    @Override
    public boolean isViewDestroyed() {
        return viewDestroyed;
    }
}
