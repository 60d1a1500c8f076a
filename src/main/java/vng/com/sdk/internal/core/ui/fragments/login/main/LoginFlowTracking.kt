/*
 * The login flow's tracking of a step (e.g. the policy-13 choice), sent to the SDK's analytics
 * trackers. Written as an extension of the facade's VGSDKAnalytics, which has no such member yet.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import vng.com.sdk.VGSDKAnalytics
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.LoginType

internal fun VGSDKAnalytics.loginFlowTracking(
    type: LoginType?,
    step: AnalyticsEvent.PolicyChoice,
    params: HashMap<String, Any?>?
) {
    SdkCore.getInstance().locator.analytics.forEach { it.trackLoginFlow(type, step, params) }
}
