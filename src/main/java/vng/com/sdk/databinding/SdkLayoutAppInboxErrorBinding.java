// The view binding of layout sdk_layout_app_inbox_error (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Binds the error message text and the refresh text; setting their text and click handling is left
 * to callers.
 */
public final class SdkLayoutAppInboxErrorBinding implements ViewBinding {
    private final View rootView;
    public final TextView tvErrorMessage;
    public final TextView tvRefresh;

    private SdkLayoutAppInboxErrorBinding(View rootView) {
        // Both lookups start from the inflated view and yield null for an id it lacks.
        this.rootView = rootView;
        tvErrorMessage = rootView.findViewById(R.id.tvErrorMessage);
        tvRefresh = rootView.findViewById(R.id.tvRefresh);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkLayoutAppInboxErrorBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent true, parent is the returned view and so becomes the binding's root.
        return new SdkLayoutAppInboxErrorBinding(inflater.inflate(R.layout.sdk_layout_app_inbox_error, parent, attachToParent));
    }
}
