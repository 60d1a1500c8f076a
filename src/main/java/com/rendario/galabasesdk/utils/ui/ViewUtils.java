package com.rendario.galabasesdk.utils.ui;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

/**
 * Small view helpers shared by the SDK's screens.
 */
public class ViewUtils {

    /**
     * Detaches the view from its parent; a null view or one without a ViewGroup parent is left
     * alone.
     */
    public static void removeView(View view) {
        if (view == null) {
            return;
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
