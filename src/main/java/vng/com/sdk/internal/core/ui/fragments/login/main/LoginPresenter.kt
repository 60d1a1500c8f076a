/*
 * What the login flow's dialogs ask of its view model.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.enums.AnalyticsEvent

interface LoginPresenter {
    fun onPolicyAgreed()

    fun policyParams(userInfo: UserInfo?, choice: AnalyticsEvent.PolicyChoice): HashMap<String, Any?>

    fun setPolicyAgreed(agreed: Boolean)

    /** The error dialog's action: back to the login choice, or the end of the flow. */
    fun performAction()

    fun showDetails()

    fun notifyNetworkError()

    fun retry()
}
