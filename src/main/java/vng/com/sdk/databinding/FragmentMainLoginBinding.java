// The view binding of layout sdk_fragment_main_login (the login buttons screen).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * The constructor is private, so instances come only from inflate, holding the root and its
 * content container.
 */
public final class FragmentMainLoginBinding implements ViewBinding {
    private final View rootView;
    public final LinearLayout lltContent;

    private FragmentMainLoginBinding(View rootView, LinearLayout lltContent) {
        this.rootView = rootView;
        this.lltContent = lltContent;
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static FragmentMainLoginBinding inflate(LayoutInflater inflater) {
        // No parent is passed, so the XML root's layout_ attributes get no LayoutParams until the
        // caller adds the view to a container.
        View root = inflater.inflate(R.layout.sdk_fragment_main_login, null, false);
        // lltContent is null if the layout has no view with that id.
        return new FragmentMainLoginBinding(root, root.findViewById(R.id.lltContent));
    }
}
