// The view binding of layout sdk_recovery_guest_form (the guest recovery form).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Built only by inflate; it exposes the email and password fields, the agree and back buttons and
 * the forgot label, and sets no listeners on them.
 */
public final class RecoveryGuestFormBinding implements ViewBinding {
    private final View rootView;
    public final EditText txtEmail;
    public final EditText txtPassword;
    public final Button btnAgree;
    public final Button btnBack;
    public final TextView lblForgot;

    /**
     * Each field is looked up once under the root, and any id the layout lacks leaves that field
     * null.
     */
    private RecoveryGuestFormBinding(View rootView) {
        this.rootView = rootView;
        txtEmail = rootView.findViewById(R.id.txtEmail);
        txtPassword = rootView.findViewById(R.id.txtPassword);
        btnAgree = rootView.findViewById(R.id.btnAgree);
        btnBack = rootView.findViewById(R.id.btnBack);
        lblForgot = rootView.findViewById(R.id.lblForgot);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static RecoveryGuestFormBinding inflate(LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes are not applied until it joins a
        // container.
        return new RecoveryGuestFormBinding(inflater.inflate(R.layout.sdk_recovery_guest_form, null, false));
    }
}
