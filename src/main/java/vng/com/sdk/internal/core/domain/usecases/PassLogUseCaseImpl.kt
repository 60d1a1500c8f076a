/*
 * Stores PASS log lists as rows in a local log table and sends them to the repository in batches.
 * executePassLog saves the request's logs as a requesting row, cancels the previous send job and
 * launches a new send run. migrateTrackingConfig copies the pass logs of a tracking config into a
 * pending row the first time it runs, then starts a send run. schedulePassLogSend holds a shared
 * mutex and cannot be cancelled once it starts. It gathers every pending or requesting PASS row,
 * deletes the rows it parsed, regroups their items into batches of at most 20, and writes each
 * batch as a new row before sending it.
 */
package vng.com.sdk.internal.core.domain.usecases

import com.google.gson.reflect.TypeToken
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import vng.com.sdk.internal.core.data.entities.LogEntity
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.PassLogItem
import vng.com.sdk.internal.core.data.models.TrackingConfig
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.domain.repositories.PassLogRepository
import vng.com.sdk.internal.core.domain.requests.PassLogRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.PassLogUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.PassLogUseCaseParam
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2.LogCategory
import vng.com.sdk.internal.core.helper.Logger2.LogLevel
import vng.com.sdk.internal.core.helper.Preferences
import vng.com.sdk.internal.core.helper.extensions.await
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.unwrap

internal class PassLogUseCaseImpl(
    private val gameInfo: GameInfo,
    private val passLogRepository: PassLogRepository,
    private val sdkLogDao: SdkLogDao,
    private val pref: Preferences
) : PassLogUseCase(passLogRepository) {

    /**
     * Set true while migration waits for the tracking config. A send run that starts in that
     * window returns at once and leaves the rows untouched.
     */
    private val migrating = AtomicBoolean(false)
    /**
     * Holds the latest send run. Cancelling it stops a run that is still waiting for the mutex. A
     * run already inside the non-cancellable block finishes.
     */
    private var sendJob: Job? = null
    /**
     * SupervisorJob means a send run that throws does not cancel the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override val tag: LogCategory
        get() = Tag.of("PassLog", LogCategory.root())

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Builds the request straight from the param's gameInfo and logs with no checks, so this never
     * returns null.
     */
    override suspend fun validateParams(useCaseParam: PassLogUseCaseParam): PassLogRequest? {
        log(LogLevel.DEBUG, "🧩 Validating PassLog params...")
        log(LogLevel.DEBUG, "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}")

        val request = PassLogRequest(useCaseParam.gameInfo, useCaseParam.logs)

        log(LogLevel.INFO, "✅ Validation completed — using provided request: ${request.toJsonPretty()}")

        return request
    }

    override suspend fun executePassLog(request: PassLogRequest): Resource<String> {
        log(LogLevel.DEBUG, "🧩 Executing PassLog...")
        log(LogLevel.DEBUG, "📦 Param[request]: ${request.toJsonPretty()}")

        // The row is inserted as pending and then switched to requesting. The update uses the id
        // returned by the insert, so it hits the row just written.
        val entity = LogEntity(
            data = GsonUtils.toJson(request.logs),
            status = LogStatus.PENDING,
            source = LogSource.PASS
        )

        // ✅ Lấy id thật sau khi insert
        val insertedId = sdkLogDao.insert(entity)
        val processingEntity = entity.copy(id = insertedId, status = LogStatus.REQUESTING)
        sdkLogDao.update(processingEntity)

        // With quick repeated calls only the newest job is kept. Each launched run still reads
        // every pending and requesting row, so no stored log is skipped.
        sendJob?.cancel()
        sendJob = scope.launch {
            schedulePassLogSend()
        }

        log(LogLevel.INFO, "🏁 Finished executing PassLog")

        // Returns success without waiting for the send. The real outcome is kept only in the row
        // statuses that the send run writes.
        return Resource.ResourceSuccess(0, "", "")
    }


    override fun migrateTrackingConfig(trackingConfig: AsyncValue<TrackingConfig>) {
        // Runs on executionContext() in its own scope rather than in scope, so cancelling sendJob
        // never affects migration.
        CoroutineScope(executionContext()).launch {
            log(LogLevel.DEBUG, "🧩 Migrating PassLog data from TrackingConfig...")

            // The preference flag limits migration to one run. It is set after the migrated row
            // is inserted.
            val alreadyMigrated = pref.getBoolean("pass_log_migrated", false)
            if (!alreadyMigrated) {
                migrating.set(true)

                // The flag is already true before this await, so send runs triggered while the
                // config loads skip their work.
                val trackingConfig = trackingConfig.await()
                log(LogLevel.DEBUG, "📦 Param[trackingConfig]: ${trackingConfig.toJsonPretty()}")

                // Takes one passLog per event across all event keys. For example, keys with 3 and
                // 2 events give 5 items, all stored in a single row.
                val passLogs = trackingConfig.events
                    .values
                    .flatten()
                    .map { it.passLog }

                log(LogLevel.INFO, "✅ Migrated ${passLogs.size} PASS logs from TrackingConfig")
                migrating.set(false)

                // When the list is empty no row is written, but the preference is still set, so
                // migration does not run again.
                if (passLogs.isNotEmpty()) {
                    sdkLogDao.insert(
                        LogEntity(
                            data = GsonUtils.toJson(passLogs),
                            status = LogStatus.PENDING,
                            source = LogSource.PASS
                        )
                    )
                }
                pref.putBoolean("pass_log_migrated", true)
            }

            // Runs whether or not migration happened, so rows left by earlier runs are sent on
            // every call.
            schedulePassLogSend()

            log(LogLevel.INFO, "🏁 Finished migrating PassLog data from TrackingConfig")
        }
    }

    private suspend fun schedulePassLogSend() {
        sendMutex.withLock {
        // NonCancellable keeps a run going after its source rows are deleted. Without it, a cancel
        // could drop those items before their batch rows are written again.
        withContext(Dispatchers.IO + NonCancellable) {
            log(LogLevel.DEBUG, "🧩 Scheduling PassLog send...")

            if (migrating.get()) {
                log(LogLevel.INFO, "🏁 Finished scheduling PassLog send")
                return@withContext
            }

            // Lấy toàn bộ log PASS đang pending/requesting
            val entities = sdkLogDao.getRowsByStatuses(
                listOf(LogStatus.PENDING, LogStatus.REQUESTING),
                LogSource.PASS
            )
            log(LogLevel.DEBUG, "📦 Fetched ${entities.size} logs pending/requesting")

            if (entities.isEmpty()) {
                log(LogLevel.DEBUG, "ℹ️ No PASS logs to send")
                log(LogLevel.INFO, "🏁 Finished scheduling PassLog send")
                return@withContext
            }

            val allLogs = mutableListOf<PassLogItem>()
            val idsToDelete = mutableListOf<Long>()
            for (entity in entities) {
                try {
                    // Each row is read again by id. A missing row is skipped. A row whose JSON
                    // parses to null is neither sent nor deleted, so it is fetched again on the
                    // next run.
                    val e = sdkLogDao.getById(entity.id)
                    if (e != null) {
                        val type = object : TypeToken<List<PassLogItem>>() {}.type
                        val logs: List<PassLogItem>? = GsonUtils.fromJson(e.data, type)
                        if (logs != null) {
                            allLogs += logs
                            idsToDelete += e.id
                        }
                    }
                } catch (ex: Exception) {
                    log(LogLevel.ERROR, "❌ Row too big or corrupted for ID ${entity.id}, removing...")
                    sdkLogDao.deleteByIds(listOf(entity.id))
                }
            }
            log(LogLevel.DEBUG, "🔄 Parsed ${allLogs.size} individual requesting logs")
            if (idsToDelete.isNotEmpty()) {
                // The source rows are removed before sending. Until each batch row is inserted
                // below, their items exist only in memory.
                sdkLogDao.deleteByIds(idsToDelete)
                log(LogLevel.DEBUG, "🗑️ Deleted ${idsToDelete.size} old log entries from DB")
            }

            if (allLogs.isEmpty()) return@withContext

            val maxBatchSize = 20

            // For example, 45 parsed items become batches of 20, 20 and 5, and each batch gets its
            // own row and request.
            val batches = allLogs.chunked(maxBatchSize)
            log(LogLevel.DEBUG, "📦 Created ${batches.size} batches for sending (max size: $maxBatchSize)")

            batches.forEachIndexed { index, batch ->
                log(LogLevel.DEBUG, "🧩 Processing batch ${index + 1}/${batches.size} with ${batch.size} logs")

                val newLogEntity = LogEntity(
                    data = GsonUtils.toJson(batch),
                    status = LogStatus.PENDING,
                    source = LogSource.PASS
                )
                // Each batch is written as a row before it is sent, so a send that never returns
                // leaves a requesting row for the next run.
                val insertedId = sdkLogDao.insert(newLogEntity)
                sdkLogDao.update(newLogEntity.copy(id = insertedId, status = LogStatus.REQUESTING))
                log(LogLevel.DEBUG, "💾 Inserted new log entity (ID: $insertedId) for batch")

                // Sends with the constructor's gameInfo, not the gameInfo carried in the original
                // request.
                val result = passLogRepository.sendPassLog(PassLogRequest(gameInfo, batch))
                // Success marks the batch row completed. Error, failure and cancellation all set
                // it back to pending, so the next run merges it with other rows and may split it
                // differently.
                when (result) {
                    is Resource.ResourceSuccess -> {
                        result.unwrap()
                        log(LogLevel.INFO, "✅ Successfully sent PASS log batch ${index + 1}/${batches.size} of size ${batch.size}")
                        sdkLogDao.update(newLogEntity.copy(id = insertedId, status = LogStatus.COMPLETED))
                    }
                    is Resource.ErrorResource -> {
                        log(LogLevel.ERROR, "❌ Failed to send PASS log batch ${index + 1}/${batches.size}: ${result.detail}")
                        sdkLogDao.update(newLogEntity.copy(id = insertedId, status = LogStatus.PENDING))
                    }

                    is Resource.FailureResource -> {
                        log(LogLevel.ERROR, "❌ Failed to send PASS log batch ${index + 1}/${batches.size}: ${result.detail}")
                        sdkLogDao.update(newLogEntity.copy(id = insertedId, status = LogStatus.PENDING))
                    }

                    is Resource.CancelledResource -> {
                        log(LogLevel.ERROR, "❌ Failed to send PASS log batch ${index + 1}/${batches.size}: ${result.detail}")
                        sdkLogDao.update(newLogEntity.copy(id = insertedId, status = LogStatus.PENDING))
                    }
                }
            }

            // Completed rows are fetched only so the log can report how many are deleted.
            val completedEntities = sdkLogDao.getRowsByStatuses(
                listOf(LogStatus.COMPLETED),
                LogSource.PASS
            )
            // Removes every completed PASS row, including any left by earlier runs.
            sdkLogDao.deleteByStatus(LogStatus.COMPLETED, LogSource.PASS)
            log(LogLevel.DEBUG, "🧹 Deleted ${completedEntities.size} completed PASS log entries")

            log(LogLevel.INFO, "🏁 Finished scheduling PassLog send")
        }
        }
    }

    private companion object {
        // Lets only one send run read and rewrite the PASS rows at a time. It is shared, because
        // the graph builds a new use case for each caller.
        val sendMutex = Mutex()
    }

}
