/*
 * Dialog-button callback that ignores the pressed button and asks the login view model to show
 * details.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.ui.base.BaseDialog.DialogButton

class PresenterDetailsClickHandler(private val fragment: LoginFlowFragment) : (DialogButton) -> Unit {
    override fun invoke(dialogButton: DialogButton) {
        fragment.viewModel.showDetails()
    }
}
