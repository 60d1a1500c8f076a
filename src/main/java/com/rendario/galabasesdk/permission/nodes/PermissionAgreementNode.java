/*
 * Consent page for the permission and privacy policy. It supplies its texts, stores its grant
 * under GALA_BASE_PERMISSION_GRANTED and reads privacyPolicyUrl from the game config.
 */
package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;

import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.R;

/**
 * The permission and privacy policy page of the consent chain.
 */
public class PermissionAgreementNode extends AgreementNode {
    public PermissionAgreementNode(Activity activity) {
        super(activity, R.string.gala_base_permission_agreement_title, R.string.gala_base_permission_agreement_message,
                GalaPermissionManager.GALA_BASE_PERMISSION_GRANTED, "privacyPolicyUrl");
    }

    @Override
    boolean shouldShow(int mode) {
        // GalaPermissionManager decides which modes include this page.
        return GalaPermissionManager.getInstance().shouldShowPermissionAgreement(mode);
    }
}
