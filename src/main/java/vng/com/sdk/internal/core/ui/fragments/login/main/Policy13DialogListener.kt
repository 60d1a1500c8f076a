/*
 * Reacts to the agree and deny buttons of a policy dialog during login. Agreeing finishes the
 * activity and completes the login through the fragment with the given message. When user info is
 * present, it also records the agreement and logs an agree event first. Denying logs the refusal,
 * clears the agreed flag and relaunches the activity from its own intent without a transition.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.VGSDKAnalytics
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.ui.base.BaseActivity
import vng.com.sdk.internal.core.ui.base.BaseDialog
import vng.com.sdk.internal.core.ui.dialogs.policy13.Policy13Dialog

class Policy13DialogListener(
    private val policyDialog: Policy13Dialog,
    private val activity: BaseActivity<*, *>,
    private val info: UserInfo?,
    private val fragment: LoginFlowFragment,
    private val message: String,
) : BaseDialog.DialogClickListener {
    override fun onClick(dialog: BaseDialog<*, *>, simpleButton: BaseDialog.DialogButton) {
        // The dialog closes for every button, and ids other than AGREE and DENY do nothing else.
        policyDialog.dismiss()
        when (simpleButton.getId()) {
            Policy13Dialog.AGREE -> {
                activity.finish()
                // completeLogin still runs when info is null; only the agreement flag and the
                // agree event depend on user info.
                info?.let { notEmptyUserInfo ->
                    fragment.viewModel.onPolicyAgreed()
                    VGSDKAnalytics.loginFlowTracking(
                        null,
                        AnalyticsEvent.PolicyChoice.P13_AGREE,
                        fragment.viewModel.policyParams(
                            notEmptyUserInfo, AnalyticsEvent.PolicyChoice.P13_AGREE
                        )
                    )
                }
                fragment.completeLogin(activity, info, message)
            }
            Policy13Dialog.DENY -> {
                VGSDKAnalytics.loginFlowTracking(
                    null,
                    AnalyticsEvent.PolicyChoice.P13_DENY,
                    fragment.viewModel.policyParams(
                        info, AnalyticsEvent.PolicyChoice.P13_DENY
                    )
                )
                fragment.viewModel.setPolicyAgreed(false)
                // Starting the same intent and then finishing restarts the screen, and the zero
                // animation ids suppress the transition.
                activity.startActivity(activity.intent)
                activity.finish()
                @Suppress("DEPRECATION") activity.overridePendingTransition(0, 0)
            }
        }
    }

}
