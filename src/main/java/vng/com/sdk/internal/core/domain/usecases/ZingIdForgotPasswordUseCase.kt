/*
 * Runs the ZingID forgot-password step as a web flow. It opens a forgot-password page in a Custom
 * Tab and suspends until the host activity resumes a second time, which is taken as the user
 * coming back. validate resets flowState to the start choice and passes the caller's request
 * through. execute moves flowState to the end choice, so buildParams reports to analytics which
 * stage was reached. Every outcome comes back as a ResourceSuccess whose value is true only after
 * that second resume.
 */
package vng.com.sdk.internal.core.domain.usecases

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.requests.ZingIDForgotPasswordRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.FlowUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ZingIDForgotPasswordUseCaseParam
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.enums.AnalyticsEvent.PolicyChoice
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.Logger
import vng.com.sdk.internal.core.helper.Logger.LogLevel
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.helper.extensions.recordError
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.unwrap

class ZingIdForgotPasswordUseCase : FlowUseCase<ZingIDForgotPasswordRequest, Boolean, ZingIDForgotPasswordUseCaseParam>() {

    override val logTag: Logger.LogCategory
        get() = createLogCategory("ZingIDForgotPassword", Logger.LogCategory.getAuth())

    override fun getFlowType() = AnalyticsEventName.SDK_LOGIN_FLOW
    override fun inject(component: DependencyComponent) = component.inject(this)

    /**
     * flowState is shared by validate, execute and buildParams, and each validate call resets it
     * to the start stage.
     */
    private var flowState = PolicyChoice.ZINGID_START_FORGOT
    override fun isWebFlow() = true

    override suspend fun validate(useCaseParam: ZingIDForgotPasswordUseCaseParam): ZingIDForgotPasswordRequest {
        log(LogLevel.DEBUG, "🧩 Validating ZingIDForgotPassword params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        flowState = PolicyChoice.ZINGID_START_FORGOT
        return useCaseParam.request.also {
            log(LogLevel.INFO, "✅ Validation completed — using provided request: ${it.toJsonPretty()}")
        }
    }

    override suspend fun execute(request: ZingIDForgotPasswordRequest): Resource<Boolean> {
        log(LogLevel.DEBUG, "🧩 Executing ZingIDForgotPassword...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // flowState is set before the tab opens, so buildParams reports the end stage even when no
        // page is shown or an exception is caught.
        flowState = PolicyChoice.ZINGID_END_FORGOT
        val res = try {
            // The coroutine stays suspended until one of the resume calls below runs. The result
            // is false when there is no client id and true when the user returns.
            suspendCancellableCoroutine<Resource.ResourceSuccess<Boolean>> { continuation ->
                val socialData = request.socials.getSocial(SocialType.GGID)
                val clientId = socialData?.clientId

                // Without a client id for the GGID social, no page opens and the flow resumes at
                // once with value false and the message "ClientId null".
                if (clientId == null) {
                    log(LogLevel.WARN, "⚠️ ClientId is null for ZingID")
                    continuation.resume(Resource.ResourceSuccess(-1, "ClientId null", false))
                } else {
                    log(LogLevel.DEBUG, "🔗 Launching forgot password URL with clientId: $clientId")
                    // The observer and the tab are set up on the main thread. The suspended
                    // coroutine continues from whichever resume call runs.
                    CoroutineScope(Dispatchers.Main).launch {
                        val url = "https://oauth.example/oauth/v1/zing/forgot-password?client_id=$clientId"
                        val customTabsIntent = CustomTabsIntent.Builder().build()
                        // The first resume is the one right after the tab opens; the second means the user came back.
                        var seenResume = false
                        val stateObserver = object : DefaultLifecycleObserver {
                            // addObserver replays the owner's current state, so a resumed activity
                            // delivers an onResume as soon as the observer is added. Only a later
                            // onResume completes the flow: for example, tab opened, then the user
                            // returns, which gives the second call and a true result.
                            override fun onResume(owner: LifecycleOwner) {
                                if (seenResume) {
                                    // The observer removes itself before resuming, so later
                                    // resumes of the activity do not touch the continuation again.
                                    owner.lifecycle.removeObserver(this)
                                    continuation.resume(Resource.ResourceSuccess(-1, "", true))
                                } else {
                                    seenResume = true
                                }
                            }
                        }
                        // The observer is registered before the tab is launched, so the return to
                        // the activity cannot be missed.
                        request.activity.lifecycle.addObserver(stateObserver)
                        continuation.invokeOnCancellation {
                            CoroutineScope(Dispatchers.Main).launch {
                                request.activity.lifecycle.removeObserver(stateObserver)
                            }
                        }
                        log(LogLevel.DEBUG, "🌐 Custom tab launched for: $url")
                        try {
                            customTabsIntent.launchUrl(request.activity, Uri.parse(url))
                        } catch (e: Exception) {
                            request.activity.lifecycle.removeObserver(stateObserver)
                            continuation.resumeWithException(e)
                        }
                    }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception raised while suspended is recorded and turned into a false
            // result rather than rethrown; cancellation is rethrown.
            e.recordError()
            log(LogLevel.ERROR, "❌ Exception in ZingID forgot password: ${e.message}")
            Resource.ResourceSuccess(-1, "", false)
        }

        // At this point res is always a ResourceSuccess. Its value is false both for a missing
        // client id and after an exception.
        if (res is Resource.ResourceSuccess) {
            val value = res.unwrap()
            log(LogLevel.INFO, "✅ ZingID forgot password ${if (value) "succeeded" else "failed"}")
        }

        log(LogLevel.INFO, "🏁 Finished executing ZingIDForgotPassword with result: $res")
        return res
    }

    /**
     * Waits for the game config to read the country code, then merges the ZINGID login-flow
     * parameters for the current flowState with user_info serialized as a JSON string. user_id and
     * social_id are always empty, and country_code falls back to empty when ipInfo or its code is
     * null.
     */
    override suspend fun buildParams(result: Resource<Boolean>): HashMap<String, Any> {
        val gameConfig = SdkCore.di().gameConfig.awaitValue()
        val userInfo = hashMapOf(
            "user_id" to "",
            "social_id" to "",
            "country_code" to (gameConfig.ipInfo?.countryCode ?: "")
        )
        return hashMapOf<String, Any>().apply {
            putAll(logFlow.getLoginParams(LoginType.ZINGID, flowState))
            putAll(hashMapOf("user_info" to GsonUtils.toJson(userInfo)))
        }
    }
}
