/*
 * The requests the use cases build from their params and hand to the repositories.
 */
package vng.com.sdk.internal.core.domain.requests

import android.app.Activity
import android.content.Context
import androidx.activity.ComponentActivity
import vng.com.sdk.core.data.models.IronAdapter
import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.ExtInfo
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.data.models.PassLogItem
import vng.com.sdk.internal.core.data.models.TranslationType
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.enums.SecureAccountKind

/** A request built for a use case of [vng.com.sdk.internal.core.domain.usecases.UseCase]. */
interface ARequest<P>

/** The input of such a use case. */
interface UseCaseParam<R>

/** Thrown while building a request from invalid input; the use case answers Cancelled. */
class RequestValidationException(message: String?, val errorDetail: ErrorDetail? = null) : Exception(message) {
    /**
     * Secondary constructor that takes the detail first and the message second. Both constructors
     * fill the same two fields, so the result does not depend on which one a caller uses.
     */
    constructor(errorDetail: ErrorDetail, message: String?) : this(message, errorDetail)
}

/**
 * The params map is a mutable HashMap whose values are non-null Any. As a data class, two requests
 * whose maps hold equal entries compare equal.
 */
data class AcceptPolicyTrackingRequest(val params: HashMap<String, Any>)

/**
 * Of the inbox requests, only this one also extends ModelInfoImpl. The others are plain classes
 * with nothing but their own fields.
 */
class ApolloAppInboxCategoryRequest(val userId: String? = null) : ModelInfoImpl()
class ApolloAppInboxMessageReadRequest(val messageId: String? = null)
/**
 * With no arguments the request has a null categoryId and page 0.
 */
class ApolloAppInboxMessageRequest(val categoryId: String? = null, val page: Int = 0)
class ApolloMessageCountRequest(val userId: String? = null)

/**
 * accessToken is a var, so it can be replaced on an existing request; userId is fixed once the
 * request is built.
 */
class ApolloDiscoveryRequest(val userId: String?, var accessToken: String?)

/**
 * Both the event and the data map may be null, and the map's values may be null as well.
 */
class ApolloTrackingSchemaRequest(val event: String? = null, val data: Map<String, Any?>? = null)
/**
 * Data-class equality compares the logs lists element by element. ApolloTrackingSchemaRequest is
 * not a data class, so its rows compare by identity: two batches built from separately created
 * rows with the same content are not equal.
 */
data class ApolloTrackingRequest(val logs: List<ApolloTrackingSchemaRequest>)

/**
 * The request params may be null as a whole map or per value. The GameConfig is always required.
 */
data class BootRequest(val requestParams: Map<String, Any?>?, val config: GameConfig)
data class ConfigTimeRequest(val configKey: String?)
data class CountryRequest(val query: String?)
data class EventButtonRequest(val buttonID: String?, val data: Any?)
/**
 * All three fields are typed Any?, so nothing here checks their kind or presence.
 */
data class LatencyTrackingRequest(val cdt: Any?, val latency: Any?, val sd: Any?)
data class ReceiptInfoRequest(val params: Map<String, Any?>)
/**
 * All three session fields are nullable strings; nothing in this class checks them.
 */
data class VGSDKExchangeSessionRequest(val sessionToken: String?, val sessionType: String?, val sessionData: String?)

/** Creating (or signing in) a user from a social login. */
interface ICreateUserRequest {
    /**
     * userData is the only abstract member. socialUserInfo and loginType are computed from it, so
     * an implementation that overrides userData alone gets all three.
     */
    val userData: SocialUserInfo
    val socialUserInfo: SocialUserInfo get() = userData
    /**
     * The default of null means nothing is invalid. When an override finds a problem, it returns
     * the name of the field at fault.
     */
    fun validationError(): String? = null

    /**
     * This getter reads userData.loginType on every access and stores nothing.
     */
    val loginType: LoginType get() = userData.loginType
}

/**
 * The socialInfo argument is not a property of its own; it is kept only as the userData override.
 * The other two arguments stay readable as gameInfo and gameConfig.
 */
open class CreateUserRequest(val gameInfo: GameInfo, val gameConfig: GameConfig, socialInfo: SocialUserInfo) : ICreateUserRequest {
    override val userData: SocialUserInfo = socialInfo
}
/**
 * This subclass, and the four after it, add no members and pass every argument straight to
 * CreateUserRequest. They differ from it only in their type.
 */
class CreateAppleUserRequest(gameInfo: GameInfo, gameConfig: GameConfig, socialInfo: SocialUserInfo) : CreateUserRequest(gameInfo, gameConfig, socialInfo)
class CreateGuestUserRequest(gameInfo: GameInfo, gameConfig: GameConfig, socialInfo: SocialUserInfo) : CreateUserRequest(gameInfo, gameConfig, socialInfo)
class CreateUserEmailRequest(gameInfo: GameInfo, gameConfig: GameConfig, socialInfo: SocialUserInfo) : CreateUserRequest(gameInfo, gameConfig, socialInfo)
class CreateZingUserRequest(gameInfo: GameInfo, gameConfig: GameConfig, socialInfo: SocialUserInfo) : CreateUserRequest(gameInfo, gameConfig, socialInfo)
class LoginEmailUserRequest(gameInfo: GameInfo, gameConfig: GameConfig, socialInfo: SocialUserInfo) : CreateUserRequest(gameInfo, gameConfig, socialInfo)

class EmailForgotPasswordRequest(val gameInfo: GameInfo, val gameConfig: GameConfig, val email: String?) {
    /**
     * Returns "email" when email is null, empty or whitespace only (for example "  "), otherwise
     * null.
     */
    fun validationError(): String? = if (email.isNullOrBlank()) "email" else null
}

class GuestForgotPasswordRequest(val gameInfo: GameInfo, val gameConfig: GameConfig, val email: String?) {
    /**
     * Makes the same check as EmailForgotPasswordRequest.validationError, exposed here as a
     * property. It is evaluated again on every read.
     */
    val emailError: String? get() = if (email.isNullOrBlank()) "email" else null
}

/** What the user typed to secure the account, and of which kind. */
data class SecureInput(val kind: SecureAccountKind?, val value: String?)

abstract class SecureRequest(val packageName: String?, val input: SecureInput?, val challenge: String?) {
    /**
     * The safe call turns a null input into a null value, which isNullOrBlank counts as blank. So
     * a null input, a null value, and a value of "" or " " all give "input".
     */
    open fun validationError(): String? = if (input?.value.isNullOrBlank()) "input" else null
}
/**
 * Neither subclass overrides validationError; both use the base check unchanged.
 */
class ZingSecureRequest(packageName: String?, input: SecureInput?, challenge: String?) : SecureRequest(packageName, input, challenge)
class EmailSecureRequest(packageName: String?, input: SecureInput?, challenge: String?) : SecureRequest(packageName, input, challenge)

data class InitSecureAccountRequest(val gameInfo: GameInfo, val accountInfo: Any?)
data class InvalidateSecureAccountRequest(val accountId: String?, val token: String?, val gameId: String?, val secret: String?)

/**
 * TranslateRequest itself does not implement this interface; only FreeTranslateRequest and
 * PrivateTranslateRequest do.
 */
interface ITranslateRequest {
    fun getRequestInfo(): TranslateRequest.TranslationInfo
}

class TranslateRequest(
    val translationInfo: TranslationInfo,
    val translationConfiguration: TranslationConfiguration,
    val requestId: String? = null,
) {
    /**
     * language is a var, so it can be set after the info is built. getMessage returns text
     * unchanged.
     */
    class TranslationInfo(var language: String?, val text: String?) {
        fun getMessage(): String? = text
    }

    /**
     * Both settings are nullable, so a configuration can carry no type and no tracking flag.
     */
    class TranslationConfiguration(val type: TranslationType?, val trackingEnabled: Boolean?)
}

class FreeTranslateRequest(
    val freeTranslationInfo: TranslateRequest.TranslationInfo,
    val translationConfiguration: TranslateRequest.TranslationConfiguration,
) : ITranslateRequest {
    /**
     * Returns the very TranslationInfo instance that was passed in, not a copy. A change to its
     * language is seen through both references.
     */
    override fun getRequestInfo() = freeTranslationInfo
}

/**
 * requestId must be passed here, though it may be null. TranslateRequest instead defaults it to
 * null.
 */
class PrivateTranslateRequest(
    val privateTranslationInfo: TranslateRequest.TranslationInfo,
    val translationConfiguration: TranslateRequest.TranslationConfiguration,
    val requestId: String?,
) : ITranslateRequest {
    override fun getRequestInfo() = privateTranslationInfo
}

/**
 * Because the class is sealed, a when over its subclasses can cover every case without an else
 * branch.
 */
sealed class IronSourceRequest
class IronSourceInitRequest(val activity: Activity) : IronSourceRequest()
class IronSourceSetAdapterRequest(val adapters: List<IronAdapter>) : IronSourceRequest()
class IronSourceShowRewardVideoRequest(val rewardVideoConfig: RewardVideoConfig) : IronSourceRequest() {
    /**
     * Both settings are private and read only through the two getters; there is no way to change
     * them after construction.
     */
    class RewardVideoConfig(private val placementName: String, private val trackNetworkState: Boolean) {
        fun getPlacementName(): String = placementName
        fun getTrackNetworkState(): Boolean = trackNetworkState
    }
}
class IronSourceDynamicUserIdRequest(private val userId: String) : IronSourceRequest() {
    fun getUserId(): String = userId
}
/**
 * This request has no fields; its type alone tells which action is wanted.
 */
class IronSourceInitAdQualityRequest : IronSourceRequest()

/**
 * ALogRequest declares no members. Code that takes an ALogRequest has to check the subclass to
 * read any field.
 */
abstract class ALogRequest
/**
 * gameInfo defaults to null, so an open-app log can be built with no arguments.
 */
class LogOpenAppRequest(val gameInfo: GameInfo? = null) : ALogRequest()
/**
 * isSuccess is required and non-null, while isActiveAction and both sdkError fields may be null.
 */
class LogRequest(
    val userInfo: UserInfo?,
    val gameInfo: GameInfo,
    val sdkErrorCode: String?,
    val sdkErrorMessage: String?,
    val windowInfo: String?,
    val isActiveAction: Boolean?,
    val isSuccess: Boolean,
    val gameConfig: GameConfig,
) : ALogRequest()

/**
 * The user is required, unlike most requests in this file, which accept a null UserInfo.
 */
class LoginSuccessRequest(val userInfo: UserInfo)

/**
 * Email and password may be null here, and so may userInfo. Only gameInfo and gameConfig are
 * required.
 */
class MappingGuestRequest(val email: String?, val password: String?, val gameInfo: GameInfo, val userInfo: UserInfo?, val gameConfig: GameConfig)

/**
 * Each show request needs a Context and a placementId. The two rewarded kinds add a userID and a
 * currency, both nullable.
 */
sealed class MetaAudienceNetworkRequest
class MetaAudienceNetworkShowInterstitial(val context: Context, val placementId: String) : MetaAudienceNetworkRequest()
class MetaAudienceNetworkShowRewardedVideo(val context: Context, val placementId: String, val userID: String?, val currency: String?) : MetaAudienceNetworkRequest()
class MetaAudienceNetworkShowRewardedInterstitial(val context: Context, val placementId: String, val userID: String?, val currency: String?) : MetaAudienceNetworkRequest()

/**
 * The logs are sent as a list of PassLogItem together with the game they belong to.
 */
class PassLogRequest(val gameInfo: GameInfo, val logs: List<PassLogItem>)

/**
 * userInfo may be null, so a popup-login request can be built before any user is known.
 */
class PopupLoginRequest(val gameConfig: GameConfig, val userInfo: UserInfo?, val gameInfo: GameInfo)
class RecoveryGuestRequest(val gameInfo: GameInfo, val email: String?, val password: String?, val gameConfig: GameConfig)
/**
 * Both params and gameConfig may be null here, unlike most requests, where the GameConfig is
 * required.
 */
class RewardRegistrationRequest(val gameInfo: GameInfo, val params: Map<String, Any?>?, val gameConfig: GameConfig?)
class SubmitTrackingRequest(val data: UserInfo, val app: GameInfo, val config: GameConfig)
class UpdateExtInfoRequest(val gameId: String?, val user: UserInfo?, val extInfo: ExtInfo)

/**
 * Of the requests in this file, this is the only one that declares ARequest, with UserInfo as its
 * type argument. Both flags default to false.
 */
class UpdateUserRequest(
    val gameInfo: GameInfo,
    val configuration: GameConfig,
    val userInfo: UserInfo,
    val isImplicitLogin: Boolean = false,
    /** True to renew the session with the refresh token, a guest's too, rather than sign in again. */
    val refreshOnly: Boolean = false,
) : ARequest<UserInfo> {
    /**
     * This getter reads the loginType of userInfo on every access, so it always follows the user
     * carried by the request.
     */
    val loginType: LoginType get() = userInfo.loginType
}

/** The social login settings the forgot-password page needs. */
class SocialConfigs(private val socials: Map<SocialType, SocialConfig>) {
    /**
     * clientId is nullable, so an entry that exists can still have no client id.
     */
    class SocialConfig(val clientId: String?)

    /**
     * Returns null when the map has no entry for the given type.
     */
    fun getSocial(type: SocialType): SocialConfig? = socials[type]
}

/**
 * Holds a ComponentActivity together with the social settings, so the request is tied to one
 * screen.
 */
class ZingIDForgotPasswordRequest(val socials: SocialConfigs, val activity: ComponentActivity)
