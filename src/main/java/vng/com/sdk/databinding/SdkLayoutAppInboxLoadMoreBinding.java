// The view binding of layout sdk_layout_app_inbox_load_more (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Holds only the progress bar of the inbox's load-more row.
 */
public final class SdkLayoutAppInboxLoadMoreBinding implements ViewBinding {
    private final View rootView;
    public final ProgressBar loading;

    private SdkLayoutAppInboxLoadMoreBinding(View rootView) {
        this.rootView = rootView;
        // This is null when the layout lacks a view with id loading.
        loading = rootView.findViewById(R.id.loading);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkLayoutAppInboxLoadMoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // With attachToParent false the row's own view is the root; true returns parent instead,
        // with the row added to it.
        return new SdkLayoutAppInboxLoadMoreBinding(inflater.inflate(R.layout.sdk_layout_app_inbox_load_more, parent, attachToParent));
    }
}
