/*
 * Records P13 policy-acceptance tracking logs in a local database and sends them through the
 * repository, keeping each row's status in step with the send result. A one-time migration,
 * guarded by the "p13_log_migrated" preference, copies the policy requests held in the tracking
 * config into the database as pending rows. execute stores a row, sends it and marks it completed
 * or pending again. sendPendingLogs resends every pending or requesting row and then deletes
 * completed ones. The migrating flag is shared between the migration coroutine and execute, and
 * userConfig must be injected through inject before the dialog check or execute runs.
 */
package vng.com.sdk.internal.core.domain.usecases

import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import vng.com.sdk.internal.core.data.entities.LogEntity
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.TrackingConfig
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.domain.repositories.AcceptPolicyTrackingRepository
import vng.com.sdk.internal.core.domain.requests.AcceptPolicyTrackingRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.resources.Resource.CancelledResource
import vng.com.sdk.internal.core.domain.resources.Resource.ErrorResource
import vng.com.sdk.internal.core.domain.resources.Resource.FailureResource
import vng.com.sdk.internal.core.domain.resources.Resource.ResourceSuccess
import vng.com.sdk.internal.core.domain.usecases.interfaces.AcceptPolicyTrackingUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.AcceptPolicyUseCaseBase
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.Logger2.LogLevel.DEBUG
import vng.com.sdk.internal.core.helper.Logger2.LogLevel.ERROR
import vng.com.sdk.internal.core.helper.Logger2.LogLevel.INFO
import vng.com.sdk.internal.core.helper.Logger2.LogLevel.WARN
import vng.com.sdk.internal.core.helper.Preferences
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.extensions.map
import vng.com.sdk.internal.core.helper.extensions.toCache
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.unwrap

/**
 * The trackingConfig given here is the one retry migrates from. migrateTrackingLogs itself takes
 * the config as an argument.
 */
class AcceptPolicyTrackingUseCase constructor(
    private val pref: Preferences,
    private val acceptPolicyTrackingRepository: AcceptPolicyTrackingRepository,
    private val sdkLogDao: SdkLogDao,
    private val trackingConfig: AsyncValue<TrackingConfig>
) : AcceptPolicyUseCaseBase(acceptPolicyTrackingRepository) {

    /**
     * Filled only by inject(component). As a lateinit property, reading it in
     * shouldShowPolicyDialog or execute before that call throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var userConfig: AsyncValue<UserConfig>

    // Set while legacy logs are migrated; sends from execute are skipped meanwhile.
    private val migrating = AtomicBoolean(false)
    /**
     * Starts as the default category. retry swaps it for a "Retry" category, so getState
     * afterwards reports a child of that category rather than of the default.
     */
    private var logCategory = Logger2.LogCategory.Default.get()
    override fun getState() = logCategory.child(Logger2.LogCategory.Default.base())
    /**
     * Once the migrated preference is set, the rerun migration goes straight to sendPendingLogs,
     * so a retry in practice resends every pending or requesting row.
     */
    override fun retry() {
        log(DEBUG, "🔁 Retrying to send P13 logs")
        this.logCategory = Logger2.LogCategory("Retry")
        migrateTrackingLogs(trackingConfig)
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * AcceptPolicyTrackingUseCase is responsible for migrating and sending P13 policy logs.
     *
     * The policy dialog is shown only when the boot info's P13 policy requires it
     * and the user ID is not yet cached in the user config.
     */
    override fun shouldShowPolicyDialog(bootInfo: BootInfo, userId: String?): Boolean {
        log(DEBUG, "🧩 Checking if policy dialog should be shown...")
        log(DEBUG, "📦 Param[bootInfo]: ${bootInfo.toJsonPretty()}")
        log(DEBUG, "📦 Param[userId]: $userId")

        // Whether this userId is already recorded in the user config, which execute updates after
        // each request that carries a non-blank userID.
        val cachedUserId = userConfig.toCache().isCached(userId)
        // With no P13 policy the result is false. With a required policy it is true for an
        // uncached user and false once execute has recorded that user.
        val show = bootInfo.policy13()?.let { it.isRequired && !cachedUserId } ?: false

        log(DEBUG, "✅ Policy dialog check — show=$show, cachedUserId=$cachedUserId")
        return show
    }


    /**
     * Returns at once, and the work runs in a coroutine on scope(). Every path ends in
     * sendPendingLogs, whether the migration was already done, found nothing to migrate or
     * inserted rows.
     */
    override fun migrateTrackingLogs(trackingConfig: AsyncValue<TrackingConfig>) {
        log(DEBUG, "🚀 Migrating P13 logs from TrackingConfig...")
        CoroutineScope(scope()).launch {
            if (pref.getBoolean("p13_log_migrated", false)) {
                log(DEBUG, "⚙️ P13 log migration already done — skipping")
                sendPendingLogs()
                return@launch
            }
            log(INFO, "🔧 Starting migration process")
            // Execute calls that arrive while the config is awaited still store their row but do
            // not send it. The row stays REQUESTING and is picked up by the sendPendingLogs call
            // at the end of this coroutine.
            migrating.set(true)

            // Suspends until the tracking config has a value, so the migrating window lasts at
            // least that long.
            val config = trackingConfig.await()
            log(DEBUG, "📦 Param[trackingConfig]: ${config.toJsonPretty()}")

            // Each stored policy request becomes one PENDING P13 row whose payload is its params
            // as JSON, so three requests give three rows.
            val logsToMigrate = config.policyRequests.map { t ->
                LogEntity(
                    payload = GsonUtils.toJson(t.params),
                    status = LogStatus.PENDING,
                    source = LogSource.P13
                )
            }
            log(DEBUG, "🧩 Found ${logsToMigrate.size} P13 logs to migrate")

            migrating.set(false)

            // With no requests the preference is still set, so the migration is not attempted
            // again on later calls.
            if (logsToMigrate.isEmpty()) {
                with(pref) {
                    putBoolean("p13_log_migrated", true)
                }
                log(INFO, "✅ Migration of P13 logs completed")
                sendPendingLogs()
                return@launch
            }

            // The preference is written only after the insert. If the insert throws, the coroutine
            // ends before that write and the next call migrates again.
            sdkLogDao.insertAll(logsToMigrate)
            with(pref) {
                putBoolean("p13_log_migrated", true)
            }
            log(INFO, "✅ Inserted ${logsToMigrate.size} migrated P13 logs into database")
            log(INFO, "✅ Migration of P13 logs completed")
            sendPendingLogs()
        }
    }

    /**
     * No field is checked here, and the params are passed into the request unchanged.
     */
    override suspend fun buildRequest(useCaseParam: AcceptPolicyTrackingUseCaseParam): AcceptPolicyTrackingRequest {
        log(DEBUG, "🧩 Validating AcceptPolicyTracking params...")
        log(DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")
        val validParams = AcceptPolicyTrackingRequest(useCaseParam.params)
        log(INFO, "✅ Validation completed — using provided request: ${validParams.toJsonPretty()}")
        return validParams
    }

    override suspend fun execute(request: AcceptPolicyTrackingRequest): Resource<String> {
        log(INFO, "🚀 Executing AcceptPolicyTracking request...")
        log(DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")
        // A non-blank userID is recorded in the user config, so shouldShowPolicyDialog reports it
        // as cached next time. A blank or missing one leaves the config unchanged.
        userConfig.map { config ->
            val userId = request.params["userID"]?.toString() ?: ""
            val updated = if (userId.trim().isEmpty()) null else config.withUser(userId, true)
            updated ?: config
        }

        // The row is written before sending, so the request survives a failed or skipped send and
        // can be resent by sendPendingLogs.
        val logEntity = LogEntity(
            payload = GsonUtils.toJson(request.params),
            status = LogStatus.PENDING,
            source = LogSource.P13
        )
        // The id returned by insert is copied into every later update, so each update targets this
        // same row.
        val id = sdkLogDao.insert(logEntity)
        val pendingLogEntity = logEntity.copy(id = id, status = LogStatus.REQUESTING)
        sdkLogDao.update(pendingLogEntity)

        // The returned success carries code 0 and empty strings rather than a server reply. The
        // row is left REQUESTING for the next sendPendingLogs pass.
        if (migrating.get()) {
            log(WARN, "⚠️ Migration in progress — skipping send")
            return ResourceSuccess(0, "", "")
        }

        val result = acceptPolicyTrackingRepository.execute(request)
        // The three failure kinds are handled the same way: the error is reported and cleared, and
        // the row goes back to PENDING for a later resend. Any other result leaves it REQUESTING.
        when (result) {
            is ResourceSuccess -> {
                val successResult = result.unwrap()
                log(INFO, "✅ Successfully sent P13 log: ${request.toJsonPretty()}")
                // COMPLETED rows are not deleted here, because the cleanup at the end of
                // sendPendingLogs removes them.
                sdkLogDao.update(pendingLogEntity.copy(id = id, status = LogStatus.COMPLETED))
            }

            is FailureResource -> {
                result.error.report()
                result.error.clear()
                log(ERROR, "❌ Failed to send P13 log: ${request.toJsonPretty()}")
                sdkLogDao.update(pendingLogEntity.copy(id = id, status = LogStatus.PENDING))
            }

            is ErrorResource -> {
                result.error.report()
                result.error.clear()
                log(ERROR, "❌ Failed to send P13 log: ${request.toJsonPretty()}")
                sdkLogDao.update(pendingLogEntity.copy(id = id, status = LogStatus.PENDING))
            }

            is CancelledResource -> {
                result.error.report()
                result.error.clear()
                log(ERROR, "❌ Failed to send P13 log: ${request.toJsonPretty()}")
                sdkLogDao.update(pendingLogEntity.copy(id = id, status = LogStatus.PENDING))
            }

            else -> {}
        }
        log(INFO, "🏁 Finished executing with result: $result")
        // The repository result is returned to the caller unchanged, whatever status the row was
        // given.
        return result
    }

    /**
     * Runs in its own coroutine and returns at once. Rows are sent one after another in the order
     * the query returns them, and the whole pass runs again whenever migrateTrackingLogs or retry
     * runs.
     */
    private fun sendPendingLogs() {
        CoroutineScope(scope()).launch {
            log(DEBUG, "📡 Scheduling send for pending/requesting P13 logs...")
            val pendingLogs = sdkLogDao.getLogsByStatusAndSource(
                listOf(LogStatus.PENDING, LogStatus.REQUESTING),
                LogSource.P13
            )
            if (pendingLogs.isEmpty()) {
                log(DEBUG, "⚙️ No P13 logs to send")
                return@launch
            }
            log(INFO, "🚀 Preparing to send ${pendingLogs.size} P13 logs")
            pendingLogs.forEach {
                try {
                    // Each row is read again by id before use. If it is gone, it is skipped
                    // without change.
                    val logEntity = sdkLogDao.getById(it.id)

                    if (logEntity != null) {
                        // Marked REQUESTING before the send, so a pass cut off mid-send leaves the
                        // row in a status that the next query still selects.
                        sdkLogDao.update(logEntity.copy(status = LogStatus.REQUESTING))
                        val payload =
                            GsonUtils.fromJson<HashMap<String, Any>>(logEntity.payload, object : TypeToken<HashMap<String, Any>>() {}.type)
                        // A null payload leaves the row REQUESTING, which the next pass selects
                        // again.
                        if (payload != null) {
                            val request = AcceptPolicyTrackingRequest(payload)
                            val result = acceptPolicyTrackingRepository.execute(request)
                            when (result) {
                                is ResourceSuccess -> {
                                    val (code, message, data) = result
                                    log(INFO, "✅ Sent P13 log successfully: ${GsonUtils.toJson(request.params)}")
                                    sdkLogDao.update(logEntity.copy(status = LogStatus.COMPLETED))
                                }

                                is FailureResource -> {
                                    result.error.report()
                                    result.error.clear()
                                    log(ERROR, "❌ Failed to send P13 log: ${GsonUtils.toJson(request.params)}")
                                    sdkLogDao.update(logEntity.copy(status = LogStatus.PENDING))
                                }

                                is ErrorResource -> {
                                    result.error.report()
                                    result.error.clear()
                                    log(ERROR, "❌ Failed to send P13 log: ${GsonUtils.toJson(request.params)}")
                                    sdkLogDao.update(logEntity.copy(status = LogStatus.PENDING))
                                }

                                is CancelledResource -> {
                                    result.error.report()
                                    result.error.clear()
                                    log(ERROR, "❌ Failed to send P13 log: ${GsonUtils.toJson(request.params)}")
                                    sdkLogDao.update(logEntity.copy(status = LogStatus.PENDING))
                                }

                                else -> {}
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A row whose read, parse or send throws is deleted rather than kept, so it is
                    // not retried on later passes.
                    log(ERROR, "❌ Failed to load P13 log ID ${it.id}: ${e.message}")
                    sdkLogDao.delete(listOf(it.id))
                }
            }
            // Removes every COMPLETED P13 row, including those completed by execute since the last
            // pass.
            sdkLogDao.deleteByStatusAndSource(LogStatus.COMPLETED, LogSource.P13)
            log(DEBUG, "🧹 Cleaned up completed P13 logs")
        }
    }
}
