/*
 * Dialog-button callback that ignores the pressed button and tells the login view model to perform
 * its action.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.ui.base.BaseDialog.DialogButton

class PresenterActionClickHandler(private val fragment: LoginFlowFragment) :
    (DialogButton) -> Unit {
    override fun invoke(simpleButton: DialogButton) {
        fragment.viewModel.performAction()
    }
}
