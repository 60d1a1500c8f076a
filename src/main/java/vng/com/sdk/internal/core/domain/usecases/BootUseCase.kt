/*
 * Fetches boot info through the repository and, only when the response came from the network,
 * applies it on the device. It updates the protect-account counter, reschedules local pushes, sets
 * the AppsFlyer session interval and the login channel id, and then saves the boot info.
 * validateParams builds the BootRequest that executeRequest consumes. It also sets protectAccount
 * and currentState, which later change the log category and the tracking event name. Local push
 * setup first cancels the stored alarms and workers, then schedules the new items and writes the
 * resulting ids and flag back into the shared game config.
 */
package vng.com.sdk.internal.core.domain.usecases

import android.util.Pair
import com.appsflyer.AppsFlyerLib
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.GameConfig
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.domain.repositories.BaseBootRepository
import vng.com.sdk.internal.core.domain.requests.BootRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.BaseUseCase4
import vng.com.sdk.internal.core.domain.usecases.interfaces.BootInfoUseCaseParam
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.enums.AnalyticsEvent.AnalyticsEventName
import vng.com.sdk.internal.core.helper.AlarmManagerHelper
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.WorkManagerHelper
import vng.com.sdk.internal.core.helper.extensions.awaitFirst
import vng.com.sdk.internal.core.helper.extensions.withValue
import vng.com.sdk.internal.core.platform.AuthPlatform
import vng.com.sdk.internal.core.unwrap

internal class BootUseCase(
    private val bootInfoRepository: BaseBootRepository,
    private val gameConfig: AsyncValue<GameConfig>,
    private val gameInfo: GameInfo,
    private val iPlatform: AuthPlatform
) : BaseUseCase4<BootInfoUseCaseParam, BootRequest, BootInfo>(
    bootInfoRepository
) {

    /**
     * Set from each call's parameter in validateParams. It stays false until then, so tracking is
     * on by default.
     */
    private var protectAccount: Boolean = false
    /**
     * Set from each call's parameter in validateParams, so only protect-account calls use the
     * protect category.
     */
    private var currentState: LogCategory = LogCategory.defaultCategory()

    override fun getLogType(): LogCategory {
        // Logs carry both the current category and the boot category.
        return currentState.combine(LogCategory.bootCategory())
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    override fun getTrackingEventName(): AnalyticsEventName? {
        // Returns null for protect-account calls and the bootstrap event name for all others.
        return if (protectAccount) {
            null
        } else {
            AnalyticsEventName.SDK_API_GET_BOOTSTRAP
        }
    }

    override suspend fun validateParams(useCaseParam: BootInfoUseCaseParam): BootRequest {
        log(LogLevel.DEBUG, "🧩 Validating BootInfo params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        // This runs before the request executes, so logging and tracking for this call already
        // reflect the protect-account choice.
        protectAccount = useCaseParam.isProtectAccount
        if (protectAccount) {
            currentState = LogCategory.protectAccountCategory()
        } else {
            currentState = LogCategory.defaultCategory()
        }

        // Suspends until the game config has a value, because the request needs it.
        val config = gameConfig.awaitFirst()
        val request = BootRequest(useCaseParam.requestParams, config)
        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")
        return request
    }

    override suspend fun executeRequest(request: BootRequest): Resource<BootInfo> {
        log(LogLevel.DEBUG, "🚀 Executing BootInfo request...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        val resource = bootInfoRepository.getBootInfo(request)
        // Only a success is unwrapped; error, failure and cancelled resources are just logged and
        // returned unchanged.
        if (resource is ResourceSuccess) {
            val bootInfo = resource.unwrap()
            log(LogLevel.DEBUG, "📥 Received BootInfo response: ${bootInfo.toJsonPretty()}")

            // Cached boot info skips every local side effect below; only network responses are
            // applied and saved.
            bootInfo.takeIf { it.isFromNetwork }?.let {
                log(LogLevel.DEBUG, "⚙️ BootInfo is from network — applying local setup")

                updateProtectAccountCounter(it)
                // The local push setup compares against the update time already held in the game
                // config, and the save comes after it.
                setupLocalPush(it)
                setupAppsFlyerSession(it)
                // The id may be null when the response has no login channel.
                iPlatform.setChannelId(it.loginChannel?.id)
                bootInfoRepository.saveBootInfo(bootInfo)
                log(LogLevel.DEBUG, "💾 BootInfo processed and saved locally")
            }
        }

        if (resource is ErrorResource) {
            log(LogLevel.ERROR, "❌ Failed to execute BootInfo request | error=${resource.error}")
        }
        if (resource is FailureResource) {
            log(LogLevel.ERROR, "❌ Failed to execute BootInfo request | error=${resource.error}")
        }
        if (resource is CancelledResource) {
            log(LogLevel.ERROR, "❌ Failed to execute BootInfo request | error=${resource.error}")
        }

        log(LogLevel.INFO, "✅ Finished executing BootInfo with result: $resource")
        return resource
    }

    private suspend fun setupLocalPush(bootInfo: BootInfo) {
        log(
            LogLevel.DEBUG,
            "⚙️ Setting up local push for BootInfo...",
            category = LogCategory.localPushCategory()
        )
        log(LogLevel.DEBUG, "📦 Param[bootInfo]: ${bootInfo.toJsonPretty()}")

        val config: GameConfig = gameConfig.awaitFirst()
        // -1 marks a missing timestamp on either side.
        val previousUpdateTime: Long = config.bootInfo?.localPush?.updateTime ?: -1L
        val newUpdateTime: Long = bootInfo.localPush?.updateTime ?: -1L

        log(
            LogLevel.DEBUG,
            "🕒 Comparing update times | previous=$previousUpdateTime | new=$newUpdateTime",
            category = LogCategory.localPushCategory()
        )

        // For example, previous -1 with an empty or missing item list skips setup, because there
        // was nothing scheduled before and nothing to schedule now.
        if (previousUpdateTime < 0 && bootInfo.localPush?.items.isNullOrEmpty()) {
            log(
                LogLevel.DEBUG,
                "⏭️ Skip setup — no previous data and no new local push items",
                category = LogCategory.localPushCategory()
            )
            return
        }

        // Previous 100 and new 100 skips setup; new 200 proceeds. If previous is -1 and new is
        // also -1, setup is skipped even when items exist.
        if (previousUpdateTime >= newUpdateTime) {
            log(
                LogLevel.DEBUG,
                "⏭️ Skip setup — already up to date",
                category = LogCategory.localPushCategory()
            )
            return
        }

        val alarmIds = AlarmManagerHelper.loadAlarmIds()
        log(LogLevel.DEBUG, "🔢 Loaded existing alarm IDs: $alarmIds")

        // Each stored id is cancelled both as a worker and as an alarm. The returned value is the
        // largest id, or 0 when none are stored.
        var lastId: Int = flowOf(*alarmIds.toTypedArray()).cancelAlarms()
        log(LogLevel.DEBUG, "🧹 Cancelled all existing alarms | lastID=$lastId", )

        // Stored ids and data are cleared only after every cancel has run, so none are lost before
        // cancellation.
        AlarmManagerHelper.clearAlarmIds()
        AlarmManagerHelper.clearAlarmData()

        var localPushIds: MutableList<String>? = null
        val currentConfig: GameConfig = gameConfig.awaitFirst()
        // When cancelSpecificWorkers is false, all workers are cancelled and the flag is forced to
        // true. Otherwise it is already true, so both branches end with isSetLocalPush true.
        var isSetLocalPush = currentConfig.cancelSpecificWorkers
        if (isSetLocalPush.not()) {
            log(
                LogLevel.DEBUG,
                "🧩 Cancelling all worker managers...",
                category = LogCategory.localPushCategory()
            )
            WorkManagerHelper.cancelAll()
            isSetLocalPush = true
        } else {
            log(
                LogLevel.DEBUG,
                "🧩 Cancelling specific worker managers...",
                category = LogCategory.localPushCategory()
            )
            currentConfig.workerIds?.forEach {
                log(LogLevel.DEBUG, "📦 Param[id]: $it", category = LogCategory.localPushCategory())
                // Work ids are the hash codes of the stored strings, the same mapping used when
                // scheduling below.
                WorkManagerHelper.cancelWork(it.hashCode())
            }
        }

        log(LogLevel.DEBUG, "Cleared local alarm data", category = LogCategory.localPushCategory())

        // Items with null content are skipped. localPushIds stays null when nothing is scheduled.
        bootInfo.localPush?.items?.forEach {
            val message = it.content
            if (message != null) {
                log(
                    LogLevel.DEBUG,
                    "🧩 Scheduling specific local push...",
                    category = LogCategory.localPushCategory()
                )

                if (localPushIds == null) {
                    localPushIds = mutableListOf()
                }

                // The content plus the current millis keeps ids for repeated messages distinct.
                // For example, "Hi" at 5000 ms gives "Hi5000", and its hashCode becomes the work
                // id.
                val id = message + System.currentTimeMillis()
                localPushIds?.add(id)
                // The timer is in seconds, so 60 becomes a 60000 ms delay.
                WorkManagerHelper.scheduleWork(message, (it.timer * 1000), id.hashCode())
                log(
                    LogLevel.DEBUG,
                    "📅 Scheduled new local push | id=${id.hashCode()} | timer=${it.timer}s | content=$message",
                    category = LogCategory.localPushCategory()
                )
            }
        }

        log(
            LogLevel.DEBUG,
            "🧩 Updating local push data store...",
            category = LogCategory.localPushCategory()
        )
        log(LogLevel.DEBUG, "📦 Param[localPushIds]: $localPushIds", category = LogCategory.localPushCategory())
        log(LogLevel.DEBUG, "📦 Param[isSetLocalPush]: $isSetLocalPush", category = LogCategory.localPushCategory())

        // Writes the flag and the new ids into the shared config, which a later run reads as
        // workerIds to cancel.
        gameConfig.withValue {
            this.isSetLocalPush = isSetLocalPush
            this.localPushIds = localPushIds
        }

        log(LogLevel.INFO, "✅ Finished setting up local push", category = LogCategory.localPushCategory())
    }

    /**
     * The flow is cold, so nothing is cancelled until collect runs. Each id passes through the two
     * maps and onEach in order. An empty flow returns 0.
     */
    private suspend fun Flow<Int>.cancelAlarms(): Int {
        log(LogLevel.DEBUG, "⚙️ Cancelling existing alarms...")
        var lastId = 0

        return this
            .map {
                // Tracks the maximum id seen, captured in a variable outside the flow.
                lastId = lastId.coerceAtLeast(it)
                Pair(it, WorkManagerHelper.cancelWork(it))
            }
            .map {
                try {
                    // Blocks until the cancel operation finishes; a non-null result counts as
                    // success.
                    val isSuccess = it.second.result.get() != null
                    log(LogLevel.DEBUG, "🧩 Cancelled WorkManager | id=${it.first} | success=$isSuccess")
                    Pair(it.first, isSuccess)
                } catch (e: Exception) {
                    log(
                        LogLevel.WARN,
                        "⚠️ Failed to cancel WorkManager | id=${it.first} | exception=${e.message}",
                        throwable = e
                    )
                    // Any exception is logged and turned into false, so one failed id doesn't stop
                    // the rest.
                    Pair(it.first, false)
                }
            }
            .onEach {
                // The alarm is cancelled whether or not the worker cancel succeeded.
                AlarmManagerHelper.cancelAlarm(it.first)
                log(LogLevel.DEBUG, "🧹 Cancelled AlarmManager | id=${it.first}")
            }
            .collect()
            .let {
                log(LogLevel.INFO, "✅ Finished cancelling alarms | lastID=$lastId")
                lastId
            }
    }


    private fun updateProtectAccountCounter(bootInfo: BootInfo) {
        log(LogLevel.DEBUG, "⚙️ Updating protect account counter from BootInfo...")
        log(LogLevel.DEBUG, "📦 Param[bootInfo]: ${bootInfo.toJsonPretty()}")
        // The counter is only updated when both bann and its counter are present; otherwise the
        // stored value is left as is.
        bootInfo.bann?.counter?.let {
            gameInfo.setProtectAccountCounter(it)
            log(LogLevel.INFO, "✅ Updated protect account counter = $it")
        } ?: log(LogLevel.DEBUG, "ℹ️ No protect account counter found in BootInfo")
        log(LogLevel.INFO, "✅ Finished updating protect account counter")
    }

    private fun setupAppsFlyerSession(bootInfo: BootInfo) {
        log(LogLevel.DEBUG, "⚙️ Setting AppsFlyer time session from BootInfo...")
        log(LogLevel.DEBUG, "📦 Param[bootInfo]: ${bootInfo.toJsonPretty()}")
        // Without a configured interval, AppsFlyer is left untouched.
        bootInfo.appsflyer?.minTimeBetweenSessions?.let {
            val timeSession = it.toInt()
            AppsFlyerLib.getInstance().setMinTimeBetweenSessions(timeSession)
            log(LogLevel.INFO, "✅ Set AppsFlyer min time between sessions = $timeSession")
        } ?: log(LogLevel.DEBUG, "ℹ️ No AppsFlyer time session found in BootInfo")
        log(LogLevel.INFO, "✅ Finished setting AppsFlyer time session")
    }
}
