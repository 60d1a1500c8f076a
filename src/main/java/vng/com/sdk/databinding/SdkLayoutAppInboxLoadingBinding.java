// The view binding of layout sdk_layout_app_inbox_loading (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Holds only the loading text view of the inbox's loading layout.
 */
public final class SdkLayoutAppInboxLoadingBinding implements ViewBinding {
    private final View rootView;
    public final TextView tvLoading;

    private SdkLayoutAppInboxLoadingBinding(View rootView) {
        this.rootView = rootView;
        // Found once under the inflated view, and null if the id is absent.
        tvLoading = rootView.findViewById(R.id.tvLoading);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkLayoutAppInboxLoadingBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The result of LayoutInflater.inflate becomes rootView: the new layout when
        // attachToParent is false, parent when it is true.
        return new SdkLayoutAppInboxLoadingBinding(inflater.inflate(R.layout.sdk_layout_app_inbox_loading, parent, attachToParent));
    }
}
