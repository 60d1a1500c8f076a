/*
 * The personal-data policy (policy 13) the user must accept before logging in: button 1 agrees,
 * button 2 declines.
 */
package vng.com.sdk.internal.core.ui.dialogs.policy13

import android.content.Context
import com.rendario.totalfootball.sea.R
import vng.com.sdk.internal.core.payment.createDialogButton
import vng.com.sdk.internal.core.ui.base.BaseDialog

/**
 * Both buttons take the theme's text colour (-1), and only Agree is bold. No listener is set here,
 * so until one is attached, BaseDialog.onButton just closes the dialog on either press.
 */
class Policy13Dialog(context: Context) : BaseDialog<Policy13Dialog, BaseDialog.DialogClickListener>(
    context,
    context.getString(R.string.policy13Message),
    null,
    listOf(
        createDialogButton(ButtonLabel(context.getString(R.string.policy13Agree)), -1, true, DialogButton(AGREE)),
        createDialogButton(ButtonLabel(context.getString(R.string.policy13Deny)), -1, false, DialogButton(DENY)),
    )
) {
    companion object {
        /**
         * Agree is the first spec, so show makes it the positive button and Deny the negative;
         * these ids come back through DialogButton.getId().
         */
        const val AGREE = 1
        const val DENY = 2
    }
}
