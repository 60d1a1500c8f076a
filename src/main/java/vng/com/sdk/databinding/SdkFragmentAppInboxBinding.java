// The view binding of layout sdk_fragment_app_inbox (the app inbox).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

public final class SdkFragmentAppInboxBinding implements ViewBinding {
    private final View rootView;
    public final TextView title;
    public final Button btnClose;
    public final RecyclerView rcv;

    private SdkFragmentAppInboxBinding(View rootView) {
        this.rootView = rootView;
        title = rootView.findViewById(R.id.title);
        btnClose = rootView.findViewById(R.id.btnClose);
        rcv = rootView.findViewById(R.id.rcv);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static SdkFragmentAppInboxBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        return new SdkFragmentAppInboxBinding(inflater.inflate(R.layout.sdk_fragment_app_inbox, parent, attachToParent));
    }
}
