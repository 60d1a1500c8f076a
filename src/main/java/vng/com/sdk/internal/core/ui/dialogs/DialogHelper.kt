/*
 * Shows a dialog of the SDK over the activity in front.
 */
package vng.com.sdk.internal.core.ui.dialogs

import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.ui.base.BaseDialog

object DialogHelper {
    /** Shows [buttons] (no message); any of them closes the dialog, then [onClose] runs. */
    fun show(buttons: Array<BaseDialog.ButtonSpec>, message: String? = null, onClose: () -> Unit) {
        val activity = SdkCore.getInstance().locator.activityProvider.currentActivity ?: return onClose()
        SimpleDialog(activity, message, buttons.toList()).apply { onDismiss = onClose }.show()
    }

    class SimpleDialog(context: android.content.Context, message: String?, buttons: List<BaseDialog.ButtonSpec>) :
        BaseDialog<SimpleDialog, BaseDialog.DialogClickListener>(context, message, null, buttons)
}
