/*
 * The inputs of the use cases, and the results of the ad use cases.
 */
package vng.com.sdk.internal.core.domain.usecases.interfaces

import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo
import com.ironsource.mediationsdk.logger.IronSourceError
import com.ironsource.mediationsdk.model.Placement
import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.data.models.PassLogItem
import vng.com.sdk.internal.core.domain.requests.ALogRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.requests.ApolloDiscoveryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingSchemaRequest
import vng.com.sdk.internal.core.domain.requests.LoginSuccessRequest
import vng.com.sdk.internal.core.domain.requests.SecureInput
import vng.com.sdk.internal.core.domain.requests.TranslateRequest
import vng.com.sdk.internal.core.domain.requests.UseCaseParam
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.requests.ZingIDForgotPasswordRequest

/**
 * Wraps a request of any type unchanged and returns it as given.
 */
class AIHelpUseCaseParam<R>(private val request: R) {
    fun request(): R = request
}
/**
 * As a data class, two params are equal when their maps are equal.
 */
data class AcceptPolicyTrackingUseCaseParam(val params: HashMap<String, Any>)
/**
 * Also a ModelInfoImpl, unlike the other params; the request is reachable only through request().
 */
class ApolloAppInboxCategoryUseCaseParam(private val request: ApolloAppInboxCategoryRequest) : ModelInfoImpl() {
    fun request(): ApolloAppInboxCategoryRequest = request
}
class ApolloAppInboxMessageReadUseCaseParam(private val request: ApolloAppInboxMessageReadRequest) {
    fun request(): ApolloAppInboxMessageReadRequest = request
}
/**
 * This and the next few params expose the prebuilt request directly as a property.
 */
class ApolloAppInboxMessageUseCaseParam(val request: ApolloAppInboxMessageRequest)

/** Discovery for [userInfo]: its id and session token make the request. */
class ApolloDiscoveryUseCaseParam(val userInfo: UserInfo) {
    /**
     * Built once during construction from userInfo's userId and sessionId.
     */
    val request: ApolloDiscoveryRequest = ApolloDiscoveryRequest(userInfo.userId, userInfo.sessionId)
}
class ApolloMessageCountUseCaseParam(val request: ApolloMessageCountRequest)
class ApolloTrackingUseCaseParam(val request: List<ApolloTrackingSchemaRequest>)
/**
 * With no arguments, the account is not protected and no extra request params are sent.
 */
class BootInfoUseCaseParam(val isProtectAccount: Boolean = false, val requestParams: Map<String, Any?>? = null)
/**
 * By default the cache is not forced and there is no query filter.
 */
class CountryUseCaseParam(private val forceRefresh: Boolean = false, private val query: String? = null) {
    fun isForceRefresh(): Boolean = forceRefresh
    fun query(): String? = query
}
class CreateUserFromSocialUseCaseParam(val socialInfo: SocialUserInfo, val gameInfo: GameInfo)
class EmailForgotPasswordUseCaseParam(val gameInfo: GameInfo, val email: String?)
class GuestForgotPasswordUseCaseParam(val gameInfo: GameInfo, val email: String?)
class EventButtonDataUseCaseParam(val buttonID: String?, val data: Any?)
class InitSecureAccountUseCaseParam(val gameInfo: GameInfo, val accountInfo: Any?)
/**
 * Every field is nullable, so a use case must check each one before building a request.
 */
class InvalidateSecureAccountUseCaseParam(val accountId: String?, val token: String?, val gameId: String?, val secret: String?)
class IronSourceUseCaseParams<R>(private val request: R?) {
    /**
     * The exception thrown here is an IllegalArgumentException, not a RequestValidationException.
     * If it is raised in prepare, CoreUseCase answers with the network error, not Cancelled.
     */
    fun ensureNotNull(): R = request ?: throw IllegalArgumentException("IronSource request is missing")
}
class LatencyConfigUseCaseParam(val configKey: String?)
class LatencyTrackingUseCaseParam(val cdt: Any?, val latency: Any?, val sd: Any?)
class LoginSuccessUseCaseParam(val request: LoginSuccessRequest)
/**
 * Only gameInfo is required; the credentials and user may each be null.
 */
class MappingGuestUseCaseParam(
    val email: String?,
    val password: String?,
    val confirmPassword: String?,
    val userInfo: UserInfo?,
    val gameInfo: GameInfo,
)
class MetaAudienceNetworkUseCaseParams<R>(private val request: R) {
    fun request(): R = request
}
class PassLogUseCaseParam(val gameInfo: GameInfo, val logs: List<PassLogItem>)
/**
 * The user may be null while gameInfo is always present.
 */
class PopupLoginUseCaseParam(private val userInfo: UserInfo?, private val gameInfo: GameInfo) {
    fun userInfo(): UserInfo? = userInfo
    fun gameInfo(): GameInfo = gameInfo
}
class RecoveryGuestUseCaseParam(val email: String?, val password: String?, val gameInfo: GameInfo)
class RewardRegistrationUseCaseParam(val gameInfo: GameInfo, val params: Map<String, Any?>?, val gameConfig: GameConfig?)
class SecureAccountUseCaseParam(val packageName: String?, val input: SecureInput?, val challenge: String?)
class SendLogUseCaseParam(val request: ALogRequest)
class SubmitTrackingUseCaseParam(val userInfo: UserInfo, val gameInfo: GameInfo)
class TranslateUseCaseParam(val request: TranslateRequest)
/**
 * A null items list, user or gameId is allowed by the type and must be handled by the use case.
 */
class UpdateExtInfoUseCaseParam(val items: List<Item>?, val user: UserInfo?, val gameId: String?) {
    /**
     * value may be null even when required is true; the type itself does not check that.
     */
    class Item(val type: String, val required: Boolean, val value: String?, val label: String)
}
/**
 * Typed as a UseCaseParam for UpdateUserRequest while carrying only the user and game info.
 */
class UpdateUserFromSocialUseCaseParam(val userInfo: UserInfo, val gameInfo: GameInfo) : UseCaseParam<UpdateUserRequest>
class VGSDKExchangeSessionUseCaseParam(val sessionToken: String?, val sessionType: String?, val sessionData: String?)
class VerifyReceiptInfoUseCaseParam(val params: Map<String, Any?>)
class ZingIDForgotPasswordUseCaseParam(val request: ZingIDForgotPasswordRequest)

/**
 * The class is abstract, not sealed, so a when over these results needs an else branch. The
 * objects are single shared instances, while the classes carry the ad SDK's payload.
 */
abstract class IronSourceResult {
    object AdQualityInitResult : IronSourceResult()
    object DynamicUserIdResult : IronSourceResult()
    object InitSucceeded : IronSourceResult()
    object RewardVideoShownResult : IronSourceResult()
    object AdaptersSetResult : IronSourceResult()
    /**
     * Holds the failure message of an init that did not succeed.
     */
    class InitFailed(val message: String) : IronSourceResult()

    // The rewarded-video events of the ad SDK.
    class Available(val adInfo: AdInfo?) : IronSourceResult()
    object Unavailable : IronSourceResult()
    class Opened(val adInfo: AdInfo?) : IronSourceResult()
    /**
     * Both the error and the ad info may be null.
     */
    class ShowFailed(val error: IronSourceError?, val adInfo: AdInfo?) : IronSourceResult()
    class Clicked(val placement: Placement?, val adInfo: AdInfo?) : IronSourceResult()
    class Rewarded(val placement: Placement?, val adInfo: AdInfo?) : IronSourceResult()
    class Closed(val adInfo: AdInfo?) : IronSourceResult()
    /**
     * Carries no payload, unlike ShowFailed.
     */
    object LoadFailed : IronSourceResult()
}

/**
 * Sealed with three objects, so a when that covers all three needs no else branch.
 */
sealed class UseCaseResult {
    object InterstitialResult : UseCaseResult()
    object RewardedVideoResult : UseCaseResult()
    object RewardedInterstitialResult : UseCaseResult()
}
