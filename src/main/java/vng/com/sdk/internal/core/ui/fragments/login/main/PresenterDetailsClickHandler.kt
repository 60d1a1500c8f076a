package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.ui.base.BaseDialog.DialogButton

class PresenterDetailsClickHandler(private val fragment: LoginFlowFragment) : (DialogButton) -> Unit {
    /**
     * This throws ClassCastException if the fragment's view model is not a LoginPresenter.
     */
    override fun invoke(dialogButton: DialogButton) {
        (fragment.viewModel as LoginPresenter).showDetails()
    }
}
