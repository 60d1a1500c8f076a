// The view binding of layout sdk_layout_app_inbox_empty (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Only the empty-message text view is bound, and instances are built through inflate.
 */
public final class SdkLayoutAppInboxEmptyBinding implements ViewBinding {
    private final View rootView;
    public final TextView tvEmpty;

    private SdkLayoutAppInboxEmptyBinding(View rootView) {
        this.rootView = rootView;
        // This is null if the inflated tree has no tvEmpty.
        tvEmpty = rootView.findViewById(R.id.tvEmpty);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkLayoutAppInboxEmptyBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is true, inflate hands back parent, which becomes getRoot's result;
        // when false, parent only supplies LayoutParams for the new root.
        return new SdkLayoutAppInboxEmptyBinding(inflater.inflate(R.layout.sdk_layout_app_inbox_empty, parent, attachToParent));
    }
}
