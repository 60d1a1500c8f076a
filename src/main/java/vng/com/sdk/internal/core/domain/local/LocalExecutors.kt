/*
 * The local executors: boot info and country kept in the game config (which the service locator
 * stores), read back when the server cannot be reached.
 */
package vng.com.sdk.internal.core.domain.local

import javax.inject.Inject
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.IPInfo
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.requests.CountryRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.ErrorCode
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.extensions.update

/**
 * Serves the boot info last saved in the shared game config as a local answer; the fields of the
 * request are never read.
 */
class BootInfoLocalExecutor @Inject constructor(private val gameConfig: AsyncValue<GameConfig>) :
    DataExecutor<BootRequest, BootInfo>() {

    override suspend fun execute(request: BootRequest): Resource<BootInfo> {
        // A config without boot info gives Cancelled with NOCODE rather than a Success or an
        // error, so callers see "nothing saved" as its own case.
        val stored = gameConfig.await().bootInfo
            ?: return Resource.Cancelled(ErrorDetail(ErrorCode.NOCODE, "No boot info stored"))
        // The object is flagged as coming from cache and from the LOCAL tracking source before it
        // is handed back, which tells it apart from a server answer.
        stored.setFromCache(true)
        stored.source = AnalyticsEvent.TrackingSource.LOCAL
        // Code 1 and an empty message are what a local success carries.
        return Resource.Success(1, "", stored)
    }

    /**
     * Saving copies the config with only bootInfo replaced, so every other field of the game
     * config keeps its value.
     */
    suspend fun execute(data: BootInfo) {
        gameConfig.update { it.copy(bootInfo = data) }
    }
}

class CountryLocalExecutor @Inject constructor(private val gameConfig: AsyncValue<GameConfig>) :
    DataExecutor<CountryRequest, IPInfo>() {

    /**
     * Unlike the boot info path, the saved IPInfo is returned without any source or cache marking.
     */
    override suspend fun execute(request: CountryRequest): Resource<IPInfo> {
        val stored = gameConfig.await().ipInfo
            ?: return Resource.Cancelled(ErrorDetail(ErrorCode.NOCODE, "No country stored"))
        return Resource.Success(1, "", stored)
    }

    suspend fun execute(data: IPInfo) {
        // Only ipInfo is replaced in the copied config; a later read through the other execute
        // returns this value.
        gameConfig.update { it.copy(ipInfo = data) }
    }
}
