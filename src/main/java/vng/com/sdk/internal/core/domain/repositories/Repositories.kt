/*
 * The repositories the use cases read through. Those with an implementation in data.repositories
 * are abstract; the name a use case calls (execute, getBootInfo, ...) goes to the one the
 * implementation writes. The others are implemented in data.repositories over the remote
 * executors.
 */
package vng.com.sdk.internal.core.domain.repositories

import androidx.lifecycle.Lifecycle
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.ApolloAppInboxCategoryData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageData
import vng.com.sdk.internal.core.data.models.ApolloAppInboxMessageReadData
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.ApolloMessageCountData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.EmailForgotPassword
import vng.com.sdk.internal.core.data.models.EventButtonData
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.data.models.MappingGuest
import vng.com.sdk.internal.core.data.models.PopupLogin
import vng.com.sdk.internal.core.data.models.RecoveryGuest
import vng.com.sdk.internal.core.data.models.SecureAccountResponse
import vng.com.sdk.internal.core.data.models.SecureInfo
import vng.com.sdk.internal.core.data.models.UpdateExtInfoResult
import vng.com.sdk.internal.core.data.models.VerifyReceiptResult
import vng.com.sdk.internal.core.data.repositories.LifecycleAwareRepository
import vng.com.sdk.internal.core.domain.remote.responses.ConfigTimeResponse
import vng.com.sdk.internal.core.domain.requests.ALogRequest
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxCategoryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageReadRequest
import vng.com.sdk.internal.core.domain.requests.ApolloAppInboxMessageRequest
import vng.com.sdk.internal.core.domain.requests.ApolloDiscoveryRequest
import vng.com.sdk.internal.core.domain.requests.ApolloMessageCountRequest
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingRequest
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.requests.ConfigTimeRequest
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.requests.EmailForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.EventButtonRequest
import vng.com.sdk.internal.core.domain.requests.GuestForgotPasswordRequest
import vng.com.sdk.internal.core.domain.requests.ICreateUserRequest
import vng.com.sdk.internal.core.domain.requests.ITranslateRequest
import vng.com.sdk.internal.core.domain.requests.InitSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.InvalidateSecureAccountRequest
import vng.com.sdk.internal.core.domain.requests.LatencyTrackingRequest
import vng.com.sdk.internal.core.domain.requests.MappingGuestRequest
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.requests.PopupLoginRequest
import vng.com.sdk.internal.core.domain.requests.ReceiptInfoRequest
import vng.com.sdk.internal.core.domain.requests.RecoveryGuestRequest
import vng.com.sdk.internal.core.domain.requests.RewardRegistrationRequest
import vng.com.sdk.internal.core.domain.requests.SecureRequest
import vng.com.sdk.internal.core.domain.requests.SubmitTrackingRequest
import vng.com.sdk.internal.core.domain.requests.UpdateExtInfoRequest
import vng.com.sdk.internal.core.domain.requests.UpdateUserRequest
import vng.com.sdk.internal.core.domain.requests.VGSDKExchangeSessionRequest
import vng.com.sdk.internal.core.domain.resources.Resource

/** A repository that follows a lifecycle and can stop its calls. */
interface LifecycleRepository {
    /**
     * Only this method, cancelAll and onDestroy have to be implemented; cancel and setLifecycle
     * below only forward to them.
     */
    fun observeLifecycle(lifecycle: Lifecycle)
    fun cancelAll()
    fun onDestroy()
    /**
     * Another name for cancelAll.
     */
    fun cancel() = cancelAll()
    /**
     * Another name for observeLifecycle.
     */
    fun setLifecycle(lifecycle: Lifecycle) = observeLifecycle(lifecycle)
}

/** A repository whose implementation lists its executors as dataSources. */
abstract class DataSourceRepository : LifecycleAwareRepository() {
    /**
     * getExecutors hands back this same list object, so whatever an implementation puts into it is
     * what the base class sees.
     */
    abstract val dataSources: ArrayList<DataExecutor<*, *>>
    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = dataSources
}

/**
 * The use case calls execute, which each subclass has to supply.
 */
abstract class AcceptPolicyTrackingRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: AcceptPolicyTrackingRequest): Resource<String>
}

/**
 * execute is filled in here by forwarding to trackAcceptPolicy, so an implementation writes only
 * trackAcceptPolicy.
 */
abstract class AcceptPolicyTrackingRepositoryBase : AcceptPolicyTrackingRepository() {
    abstract suspend fun trackAcceptPolicy(request: AcceptPolicyTrackingRequest): Resource<String>
    override suspend fun execute(request: AcceptPolicyTrackingRequest) = trackAcceptPolicy(request)
}

/**
 * execute is final and forwards to fetchAppInboxCategories, the only method an implementation
 * writes.
 */
abstract class ApolloAppInboxCategoryRepository : LifecycleAwareRepository() {
    abstract suspend fun fetchAppInboxCategories(request: ApolloAppInboxCategoryRequest): Resource<List<ApolloAppInboxCategoryData>>
    suspend fun execute(request: ApolloAppInboxCategoryRequest) = fetchAppInboxCategories(request)
}

/**
 * execute forwards to markAppInboxMessageRead, the method the implementation supplies.
 */
abstract class ApolloAppInboxMessageReadRepository : LifecycleAwareRepository() {
    abstract suspend fun markAppInboxMessageRead(request: ApolloAppInboxMessageReadRequest): Resource<ApolloAppInboxMessageReadData>
    suspend fun execute(request: ApolloAppInboxMessageReadRequest) = markAppInboxMessageRead(request)
}

/**
 * The executors come from dataSources. getBootInfo is the name a use case calls, and it forwards
 * to fetchBootInfo; saveBootInfo is left to the implementation.
 */
abstract class BaseBootRepository : DataSourceRepository() {
    abstract suspend fun fetchBootInfo(request: BootRequest): Resource<BootInfo>
    abstract suspend fun saveBootInfo(data: BootInfo)
    suspend fun getBootInfo(request: BootRequest) = fetchBootInfo(request)
}

/**
 * fetchCountry forwards to fetchCountryInfo; the executors come from dataSources.
 */
abstract class BaseCountryRepository : DataSourceRepository() {
    abstract suspend fun fetchCountryInfo(request: CountryRequest): Resource<IPInfo>
    suspend fun fetchCountry(request: CountryRequest) = fetchCountryInfo(request)
}

/**
 * "out UserInfo" lets an implementation return a Resource of any UserInfo subtype.
 */
abstract class BaseUserRepository : DataSourceRepository() {
    abstract suspend fun createUser(request: ICreateUserRequest): Resource<out UserInfo>
}

/**
 * sendPassLog forwards to fetchPassLog, the method an implementation writes.
 */
abstract class PassLogRepository : LifecycleAwareRepository() {
    abstract suspend fun fetchPassLog(request: PassLogRequest): Resource<String>
    suspend fun sendPassLog(request: PassLogRequest) = fetchPassLog(request)
}

/**
 * One method takes every ITranslateRequest, so free and private translation requests share this
 * entry point.
 */
abstract class TranslateRepository : LifecycleAwareRepository() {
    abstract suspend fun translate(request: ITranslateRequest): Resource<String>
}

/**
 * update forwards to updateUser.
 */
abstract class UpdateUserFromSocialRepository : LifecycleAwareRepository() {
    abstract suspend fun updateUser(request: UpdateUserRequest): Resource<UserInfo>
    suspend fun update(request: UpdateUserRequest) = updateUser(request)
}

/**
 * The repositories from here on declare only the method a use case calls, each implemented
 * directly without a forwarding name.
 */
abstract class ApolloAppInboxRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: ApolloAppInboxMessageRequest): Resource<ApolloAppInboxMessageData>
}
abstract class ApolloTrackingRepository : LifecycleAwareRepository() {
    abstract suspend fun send(request: ApolloTrackingRequest): Resource<String>
}
abstract class DiscoveryRepository : LifecycleAwareRepository() {
    abstract suspend fun discover(request: ApolloDiscoveryRequest): Resource<ApolloDiscoveryData>
}
abstract class EmailForgotPasswordRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: EmailForgotPasswordRequest): Resource<EmailForgotPassword>
}
abstract class EventButtonRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: EventButtonRequest): Resource<EventButtonData>
}
abstract class ExchangeSessionRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(param: VGSDKExchangeSessionRequest): Resource<UserInfo>
}
abstract class ExtInfoRepository : LifecycleAwareRepository() {
    abstract suspend fun updateExtInfo(request: UpdateExtInfoRequest): Resource<UpdateExtInfoResult>
}
abstract class GuestForgotPasswordRepository : LifecycleAwareRepository() {
    abstract suspend fun forgotPassword(request: GuestForgotPasswordRequest): Resource<EmailForgotPassword>
}
abstract class InitSecureAccountRepository : LifecycleAwareRepository() {
    abstract suspend fun initSecureAccount(request: InitSecureAccountRequest): Resource<SecureInfo>
}
abstract class InvalidateSecureAccountRepository : LifecycleAwareRepository() {
    abstract suspend fun invalidateSecureAccount(request: InvalidateSecureAccountRequest): Resource<String>
}
abstract class MappingGuestRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: MappingGuestRequest): Resource<MappingGuest>
}
abstract class MessageCountRepository : LifecycleAwareRepository() {
    abstract suspend fun getMessageCount(request: ApolloMessageCountRequest): Resource<ApolloMessageCountData>
}
abstract class PopupLoginRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: PopupLoginRequest): Resource<PopupLogin>
}
abstract class RecoveryGuestRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: RecoveryGuestRequest): Resource<RecoveryGuest>
}
/**
 * Two execute overloads are chosen by request type: RewardRegistrationRequest gives a String, and
 * ReceiptInfoRequest gives a VerifyReceiptResult.
 */
abstract class RewardRegistrationRepository : LifecycleAwareRepository() {
    abstract suspend fun execute(request: RewardRegistrationRequest): Resource<String>
    abstract suspend fun execute(request: ReceiptInfoRequest): Resource<VerifyReceiptResult>
}
/**
 * Two calls in one repository: the latency config value to fetch, then the latency tracking to
 * send.
 */
abstract class SdkRepository : LifecycleAwareRepository() {
    abstract suspend fun fetchLatencyConfig(request: ConfigTimeRequest): Resource<ConfigTimeResponse>
    abstract suspend fun trackLatency(request: LatencyTrackingRequest): Resource<String>
}
abstract class SecureAccountRepository : LifecycleAwareRepository() {
    abstract suspend fun secureAccount(request: SecureRequest): Resource<SecureAccountResponse>
}
abstract class SendLogRepository : LifecycleAwareRepository() {
    abstract suspend fun sendLog(request: ALogRequest): Resource<String>
}
abstract class SubmitTrackingRepository : LifecycleAwareRepository() {
    abstract suspend fun submitTracking(request: SubmitTrackingRequest): Resource<String>
}
