/*
 * Dialog-button callback that ignores which button was pressed. It asks the login flow fragment to
 * show an error built from NETWORK_ERROR_CODE with an error-category parameter, passing false as
 * the second argument.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.enums.ErrorParam
import vng.com.sdk.internal.core.enums.ErrorParamKey
import vng.com.sdk.internal.core.ui.base.BaseDialog.DialogButton

class NetworkErrorClickHandler(private val fragment: LoginFlowFragment) : (DialogButton) -> Unit {
    override fun invoke(dialogButton: DialogButton) {
        fragment.showError(
            ErrorDetail(
                code = ErrorCode.NETWORK_ERROR_CODE,
                params = arrayOf(ErrorParam(ErrorParamKey.ErrorCategory))
            ).build(), false
        )
    }
}
