/*
 * Shows splash views inside a full-screen, non-cancelable Dialog that sits over the activity. The
 * dialog and a black FrameLayout holder are created lazily on the first showSplashView and then
 * reused; each call adds the given view to the holder and shows the dialog. hideSplashView only
 * detaches one view and leaves the dialog up, while destroy dismisses the dialog, empties the
 * holder and marks the container as destroyed.
 */
package com.rendario.galabasesdk.base.splash;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

class DialogSplashContainer implements SplashContainer {
    private static final String TAG = "DialogSplashContainer";

    private FrameLayout mContainer;
    private Dialog dialog;
    /**
     * Set by destroy when a holder existed and never reset, so it stays true even if views are
     * shown again later.
     */
    private boolean viewDestroyed;

    @Override
    public void showSplashView(@NonNull final Activity activity, @NonNull View view) {
        GalaLogManager.i(TAG, "showSplashView");
        Dialog dialog = this.dialog;
        if (dialog == null) {
            // The theme and FEATURE_NO_TITLE are applied in this lazy branch, which runs before
            // setContentView, as Android requires for window features.
            this.dialog = dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Back presses and outside touches cannot close the splash; within this class only
            // destroy dismisses it.
            dialog.setCancelable(false);
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    GalaLogManager.i(TAG, "onShow");
                }
            });
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    GalaLogManager.i(TAG, "onDismiss");
                }
            });
            Window window = dialog.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // These flags let the layout extend under the system bars and keep the bars
                // hidden, and IMMERSIVE_STICKY lets a swipe show them only for a moment.
                window.getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navigation bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }

        FrameLayout container = this.mContainer;
        if (container == null) {
            this.mContainer = container = new FrameLayout(activity);
            /* Set a background for Splash View */
            container.setBackgroundColor(Color.BLACK);

            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The holder becomes the dialog's whole content; dialog is non-null here because the
            // branch above creates it when needed.
            dialog.setContentView(container, layoutParams);
        }
        container.addView(view,
          new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        // Showing a dialog that is already showing has no further effect, so repeated calls only
        // stack more views in the holder.
        dialog.show();
        GalaLogManager.i(TAG, "dialog.show");
    }

    @Override
    public void hideSplashView(@Nullable final View view) {
        GalaLogManager.i(TAG, "hideSplashView");
        FrameLayout container = this.mContainer;

        if (container != null) {
            GalaLogManager.i(TAG, "container.removeView");
            // The dialog stays visible over its black background until destroy is called.
            container.removeView(view);
        }
    }

    @Override
    public void destroy() {
        GalaLogManager.i(TAG, "destroy");
        Dialog dialog = this.dialog;
        if (dialog != null) {
            GalaLogManager.i(TAG, "dialog.dismiss");
            dialog.dismiss();
        }
        // Cleared so that a later showSplashView builds a fresh dialog.
        this.dialog = null;
        FrameLayout container = this.mContainer;
        if (container != null) {
            GalaLogManager.i(TAG, "container.removeAllViews");
            container.removeAllViews();

            // Set only when a holder existed, so destroying before any show leaves the flag false.
            viewDestroyed = true;
            this.mContainer = null;
        }
    }

    @Override
    public void addContentView(@NonNull Activity activity, View view, ViewGroup.LayoutParams layoutParams) {
        // Nothing is created here, so views added before the first showSplashView or after destroy
        // are dropped.
        FrameLayout container = this.mContainer;
        if (container != null) {
            container.addView(view, layoutParams);
        }
    }

    @Override
    public boolean isViewDestroyed() {
        return viewDestroyed;
    }
}
