/*
 * User agreement consent page. It supplies its texts, stores its grant under
 * GALA_BASE_USER_AGREEMENT_GRANTED and reads userAgreementUrl from the game config.
 */
package com.rendario.galabasesdk.permission.nodes;

import android.app.Activity;

import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.R;

/**
 * The user agreement page of the consent chain.
 */
public class UserAgreementNode extends AgreementNode {
    public UserAgreementNode(Activity activity) {
        super(activity, R.string.gala_base_user_agreement_title, R.string.gala_base_user_agreement_message,
                GalaPermissionManager.GALA_BASE_USER_AGREEMENT_GRANTED, "userAgreementUrl");
    }

    @Override
    boolean shouldShow(int mode) {
        // GalaPermissionManager decides which modes include this page.
        return GalaPermissionManager.getInstance().shouldShowUserAgreement(mode);
    }
}
