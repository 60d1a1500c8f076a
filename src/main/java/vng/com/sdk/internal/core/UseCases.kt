/*
 * The core's in-app message (Apollo) use cases, run for the signed-in user by the bootstrap
 * (ConfigBootstrap, RetryLoop): discovery with its socket, and the tracking queue. start sends the
 * tracking rows left pending, pause closes the socket of an earlier run, reset cancels discovery
 * and begins again with a new one. Also the observer of each discovery result and the store of
 * this installation's id.
 */
package vng.com.sdk.internal.core

import java.util.UUID
import kotlinx.coroutines.flow.Flow
import vng.com.sdk.core.data.models.VGSDKGameContext
import vng.com.sdk.internal.core.data.models.ApolloDiscoveryData
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.ApolloDiscoveryUseCase
import vng.com.sdk.internal.core.domain.usecases.ApolloTrackingUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloDiscoveryUseCaseParam
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Preferences

class UseCases internal constructor(private val locator: ServiceLocator) {
    @Volatile
    private var discovery: ApolloDiscoveryUseCase = locator.get(ApolloDiscoveryUseCase::class.java)

    fun discoverApollo(param: ApolloDiscoveryUseCaseParam): Flow<Resource<ApolloDiscoveryData>> = discovery.execute(param)

    fun subscribe(gameContext: VGSDKGameContext) = discovery.subscribe(gameContext)

    fun start() = locator.get(ApolloTrackingUseCase::class.java).retryFailedLogs()

    fun pause() = discovery.disconnect()

    fun reset() {
        discovery.cancel()
        discovery = locator.get(ApolloDiscoveryUseCase::class.java)
    }
}

/** Each discovery result: a session found is kept in the core's session state. */
internal fun discoveryObserver(
    sdkCore: SdkCore,
    bootInfo: BootInfo,
    context: VGSDKGameContext?
): suspend (Resource<ApolloDiscoveryData>) -> Unit = { result ->
    if (result is Resource.ResourceSuccess) sdkCore.sessionState.value = result.data
    Logger2.log(Logger2.LogCategory.apollo, "Discovery (app ${bootInfo.appId}, role ${context?.roleId}): $result")
}

/** This installation's id, made on the first start, and whether its install has been reported. */
class InstallStore internal constructor(private val preferences: Preferences) {
    init {
        if (getInstallationId() == null) preferences.putString(KEY_ID, UUID.randomUUID().toString())
    }

    val isReported: Boolean get() = preferences.getBoolean(KEY_REPORTED, false)

    fun getInstallationId(): String? = preferences.getString(KEY_ID, null)

    fun markReported() = preferences.putBoolean(KEY_REPORTED, true)

    private companion object {
        const val KEY_ID = "installation_id"
        const val KEY_REPORTED = "installation_reported"
    }
}
