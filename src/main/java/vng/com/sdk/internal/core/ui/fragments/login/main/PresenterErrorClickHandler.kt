/*
 * Dialog-button callback that, whichever button is pressed, first notifies the login view model of
 * a network error. It then has the fragment show a network error with an error-category parameter
 * and false.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.ui.base.BaseDialog.DialogButton

class PresenterErrorClickHandler(private val fragment: LoginFlowFragment) :
    (DialogButton) -> Unit {
    override fun invoke(simpleButton: DialogButton) {
        fragment.viewModel.notifyNetworkError()
        fragment.showError(
            ErrorDetail(
                code = ErrorCode.NETWORK_ERROR_CODE,
                params = arrayOf(ErrorParam(ErrorParamKey.ErrorCategory))
            ).build(), false
        )
    }


}
