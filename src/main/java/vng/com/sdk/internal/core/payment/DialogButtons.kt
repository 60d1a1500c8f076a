/*
 * Builds a dialog button of the SDK's dialogs.
 */
package vng.com.sdk.internal.core.payment

import vng.com.sdk.internal.core.ui.base.BaseDialog

fun createDialogButton(
    label: BaseDialog.ButtonLabel,
    textColor: Int,
    isBold: Boolean,
    button: BaseDialog.DialogButton,
): BaseDialog.ButtonSpec = BaseDialog.ButtonSpec(label, textColor, isBold, button)
