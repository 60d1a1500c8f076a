// The view binding of layout sdk_layout_app_inbox_item (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * One inbox row: logo, time, title, description and an unread marker image, with the binding only
 * holding the views.
 */
public final class SdkLayoutAppInboxItemBinding implements ViewBinding {
    private final View rootView;
    public final ImageView imgLogo;
    public final TextView tvTime;
    public final TextView tvTitle;
    public final TextView tvDescription;
    public final ImageView imgUnRead;

    /**
     * The five lookups run once per binding, so callers reuse the fields instead of searching the
     * tree again; a missing id gives null.
     */
    private SdkLayoutAppInboxItemBinding(View rootView) {
        this.rootView = rootView;
        imgLogo = rootView.findViewById(R.id.imgLogo);
        tvTime = rootView.findViewById(R.id.tvTime);
        tvTitle = rootView.findViewById(R.id.tvTitle);
        tvDescription = rootView.findViewById(R.id.tvDescription);
        imgUnRead = rootView.findViewById(R.id.imgUnRead);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkLayoutAppInboxItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // When attachToParent is false, parent only sets the row's LayoutParams; when true, the
        // returned root is parent itself.
        return new SdkLayoutAppInboxItemBinding(inflater.inflate(R.layout.sdk_layout_app_inbox_item, parent, attachToParent));
    }
}
