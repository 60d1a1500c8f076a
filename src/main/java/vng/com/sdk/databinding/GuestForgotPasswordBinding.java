// The view binding of layout sdk_fragment_guest_forgot_password (the guest's forgotten password).
package vng.com.sdk.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.viewbinding.ViewBinding;

import vng.com.sdk.R;

/**
 * Built only by inflate; it exposes the email field and the agree and back buttons.
 */
public final class GuestForgotPasswordBinding implements ViewBinding {
    private final View rootView;
    public final EditText txtEmail;
    public final Button btnAgree;
    public final Button btnBack;

    /**
     * Views are found once, under the root, at construction; a missing id leaves its field null.
     */
    private GuestForgotPasswordBinding(View rootView) {
        this.rootView = rootView;
        txtEmail = rootView.findViewById(R.id.txtEmail);
        btnAgree = rootView.findViewById(R.id.btnAgree);
        btnBack = rootView.findViewById(R.id.btnBack);
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    public static GuestForgotPasswordBinding inflate(LayoutInflater inflater) {
        // Inflated without a parent, so the root's layout_ attributes wait until it is added to a
        // container.
        return new GuestForgotPasswordBinding(inflater.inflate(R.layout.sdk_fragment_guest_forgot_password, null, false));
    }
}
