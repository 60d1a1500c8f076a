/*
 * The repositories of the remote layer: each hands its request to its remote executor (the
 * publisher's server for that use case) and returns the executor's Resource as it is. Listing the
 * executors lets cancelAll and onDestroy of the base class stop a call in flight.
 */
package vng.com.sdk.internal.core.data.repositories

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.remote.executors.*
import vng.com.sdk.internal.core.domain.requests.*


internal class ApolloAppInboxRepository : vng.com.sdk.internal.core.domain.repositories.ApolloAppInboxRepository() {
    // Set by inject, not by a constructor. The graph builds the executor once and keeps it, so any
    // other class that injects this executor type gets the same object. Until inject runs, the
    // field is unset and reading it throws UninitializedPropertyAccessException. If the graph
    // cannot resolve the type, Graph.inject logs a warning and leaves the field unset.
    @Inject lateinit var executor: ApolloAppInboxMessageExecutor

    // Builds a new list on each call, so a caller that changes it leaves the repository as it was.
    // It reads the lateinit field, so inject must have run first.
    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    // Passes this object to AppComponent, whose graph walks this class and its superclasses and
    // fills each @Inject field it can resolve. Call this before any other member here.
    override fun inject(component: AppComponent) = component.inject(this)

    // No work happens here beyond the hand-off, so changing what the inbox call returns means
    // changing ApolloAppInboxMessageExecutor.
    override suspend fun execute(request: ApolloAppInboxMessageRequest) = executor.execute(request)
}

/**
 * Each class here has the same simple name as the abstract type it extends, which is why the base
 * is written with its full package. Bindings pairs the two through that shared name in
 * REMOTE_REPOSITORIES, so renaming only one side leaves the domain type without an implementation.
 */
internal class ApolloTrackingRepository : vng.com.sdk.internal.core.domain.repositories.ApolloTrackingRepository() {
    @Inject lateinit var executor: ApolloTrackingExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    /**
     * The base names this entry send rather than execute, and an override must keep the name the
     * abstract type declares.
     */
    override suspend fun send(request: ApolloTrackingRequest) = executor.execute(request)
}

/**
 * Answers requests for the domain DiscoveryRepository. The graph keeps the instance it builds, so
 * every user of that type shares this object and its executor.
 */
internal class DiscoveryRepository : vng.com.sdk.internal.core.domain.repositories.DiscoveryRepository() {
    @Inject lateinit var executor: ApolloDiscoveryExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun discover(request: ApolloDiscoveryRequest) = executor.execute(request)
}

/**
 * Reached through execute, as are the inbox, event button, exchange session, mapping guest, popup
 * login, recovery guest and reward registration repositories. The others here use named entries
 * such as forgotPassword or secureAccount.
 */
internal class EmailForgotPasswordRepository : vng.com.sdk.internal.core.domain.repositories.EmailForgotPasswordRepository() {
    @Inject lateinit var executor: EmailForgotPasswordExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(request: EmailForgotPasswordRequest) = executor.execute(request)
}

internal class EventButtonRepository : vng.com.sdk.internal.core.domain.repositories.EventButtonRepository() {
    @Inject lateinit var executor: EventButtonExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(request: EventButtonRequest) = executor.execute(request)
}

internal class ExchangeSessionRepository : vng.com.sdk.internal.core.domain.repositories.ExchangeSessionRepository() {
    @Inject lateinit var executor: ExchangeSessionExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(param: VGSDKExchangeSessionRequest) = executor.execute(param)
}

/**
 * Maps the domain ExtInfoRepository onto UpdateExtInfoExecutor. The executor's name differs from
 * the repository's, so look for it under UpdateExtInfo.
 */
internal class ExtInfoRepository : vng.com.sdk.internal.core.domain.repositories.ExtInfoRepository() {
    @Inject lateinit var executor: UpdateExtInfoExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun updateExtInfo(request: UpdateExtInfoRequest) = executor.execute(request)
}

/**
 * Guest and email password resets go to separate executors: GuestForgotPasswordExecutor here and
 * EmailForgotPasswordExecutor above. Each has its own request type.
 */
internal class GuestForgotPasswordRepository : vng.com.sdk.internal.core.domain.repositories.GuestForgotPasswordRepository() {
    @Inject lateinit var executor: GuestForgotPasswordExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun forgotPassword(request: GuestForgotPasswordRequest) = executor.execute(request)
}

/**
 * Opening and invalidating a secure account are separate repositories with separate executors.
 * Cancelling one therefore leaves a call in flight on the other untouched.
 */
internal class InitSecureAccountRepository : vng.com.sdk.internal.core.domain.repositories.InitSecureAccountRepository() {
    @Inject lateinit var executor: InitSecureAccountExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun initSecureAccount(request: InitSecureAccountRequest) = executor.execute(request)
}

internal class InvalidateSecureAccountRepository : vng.com.sdk.internal.core.domain.repositories.InvalidateSecureAccountRepository() {
    @Inject lateinit var executor: InvalidateSecureAccountExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun invalidateSecureAccount(request: InvalidateSecureAccountRequest) = executor.execute(request)
}

internal class MappingGuestRepository : vng.com.sdk.internal.core.domain.repositories.MappingGuestRepository() {
    @Inject lateinit var executor: MappingGuestExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(request: MappingGuestRequest) = executor.execute(request)
}

/**
 * Takes an ApolloMessageCountRequest even though the class is named MessageCountRepository. Its
 * executor is MessageCountExecutor.
 */
internal class MessageCountRepository : vng.com.sdk.internal.core.domain.repositories.MessageCountRepository() {
    @Inject lateinit var executor: MessageCountExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun getMessageCount(request: ApolloMessageCountRequest) = executor.execute(request)
}

internal class PopupLoginRepository : vng.com.sdk.internal.core.domain.repositories.PopupLoginRepository() {
    @Inject lateinit var executor: PopupLoginExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(request: PopupLoginRequest) = executor.execute(request)
}

internal class RecoveryGuestRepository : vng.com.sdk.internal.core.domain.repositories.RecoveryGuestRepository() {
    @Inject lateinit var executor: RecoveryGuestExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun execute(request: RecoveryGuestRequest) = executor.execute(request)
}

/**
 * Takes a SecureRequest through secureAccount. InitSecureAccountRepository is separate: it takes
 * an InitSecureAccountRequest through its own executor.
 */
internal class SecureAccountRepository : vng.com.sdk.internal.core.domain.repositories.SecureAccountRepository() {
    @Inject lateinit var executor: SecureAccountExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun secureAccount(request: SecureRequest) = executor.execute(request)
}

internal class SendLogRepository : vng.com.sdk.internal.core.domain.repositories.SendLogRepository() {
    @Inject lateinit var executor: SendLogExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun sendLog(request: ALogRequest) = executor.execute(request)
}

internal class SubmitTrackingRepository : vng.com.sdk.internal.core.domain.repositories.SubmitTrackingRepository() {
    @Inject lateinit var executor: SubmitTrackingExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(executor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun submitTracking(request: SubmitTrackingRequest) = executor.execute(request)
}

/**
 * Two executors serve this repository, one per request type, and both are listed so the base can
 * reach either. If the graph resolves only one, the other field stays unset and getExecutors
 * throws when it reads that field.
 */
internal class RewardRegistrationRepository : vng.com.sdk.internal.core.domain.repositories.RewardRegistrationRepository() {
    @Inject lateinit var rewardRegistrationExecutor: RewardRegistrationExecutor
    @Inject lateinit var verifyReceiptInfoExecutor: VerifyReceiptInfoExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(rewardRegistrationExecutor, verifyReceiptInfoExecutor)

    override fun inject(component: AppComponent) = component.inject(this)

    /**
     * The two execute overloads are chosen at compile time by the request's static type:
     * RewardRegistrationRequest here, ReceiptInfoRequest below.
     */
    override suspend fun execute(request: RewardRegistrationRequest) = rewardRegistrationExecutor.execute(request)

    override suspend fun execute(request: ReceiptInfoRequest) = verifyReceiptInfoExecutor.execute(request)
}

/**
 * Holds the latency config and latency tracking calls, each on its own executor. getExecutors
 * reads both fields, so both must be injected before it is called.
 */
internal class SdkRepository : vng.com.sdk.internal.core.domain.repositories.SdkRepository() {
    @Inject lateinit var latencyConfigExecutor: LatencyConfigExecutor
    @Inject lateinit var latencyTrackingExecutor: LatencyTrackingExecutor

    override fun getExecutors(): ArrayList<DataExecutor<*, *>> = arrayListOf(latencyConfigExecutor, latencyTrackingExecutor)

    override fun inject(component: AppComponent) = component.inject(this)

    override suspend fun fetchLatencyConfig(request: ConfigTimeRequest) = latencyConfigExecutor.execute(request)

    override suspend fun trackLatency(request: LatencyTrackingRequest) = latencyTrackingExecutor.execute(request)
}

/** The names of the repositories above, each bound to the abstract type of the same name. */
internal val REMOTE_REPOSITORIES = listOf(
    "ApolloAppInboxRepository",
    "ApolloTrackingRepository",
    "DiscoveryRepository",
    "EmailForgotPasswordRepository",
    "EventButtonRepository",
    "ExchangeSessionRepository",
    "ExtInfoRepository",
    "GuestForgotPasswordRepository",
    "InitSecureAccountRepository",
    "InvalidateSecureAccountRepository",
    "MappingGuestRepository",
    "MessageCountRepository",
    "PopupLoginRepository",
    "RecoveryGuestRepository",
    "SecureAccountRepository",
    "SendLogRepository",
    "SubmitTrackingRepository",
    "RewardRegistrationRepository",
    "SdkRepository",
)
