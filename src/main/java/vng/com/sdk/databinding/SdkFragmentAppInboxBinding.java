// The view binding of layout sdk_fragment_app_inbox (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Exposes the title, close button, tab strip and pager frame of the inbox screen; instances come
 * only from inflate.
 */
public final class SdkFragmentAppInboxBinding implements ViewBinding {
    private final View rootView;
    public final TextView title;
    public final Button btnClose;
    public final LinearLayout tabLayout;
    public final FrameLayout pager;

    /**
     * Lookups run once here, from whatever view inflate returned, and a missing id leaves a null
     * field.
     */
    private SdkFragmentAppInboxBinding(View rootView) {
        this.rootView = rootView;
        title = rootView.findViewById(R.id.title);
        btnClose = rootView.findViewById(R.id.btnClose);
        tabLayout = rootView.findViewById(R.id.tabLayout);
        pager = rootView.findViewById(R.id.pager);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /**
     * With attachToParent true, LayoutInflater returns parent itself, so getRoot then gives parent
     * and the lookups search all of it; a non-null parent also supplies the root's LayoutParams.
     */
    public static SdkFragmentAppInboxBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SdkFragmentAppInboxBinding(inflater.inflate(R.layout.sdk_fragment_app_inbox, parent, attachToParent));
    }
}
