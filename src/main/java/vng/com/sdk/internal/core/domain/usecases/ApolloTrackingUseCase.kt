/*
 * Records each Apollo tracking batch as a database row before sending it, so that batches which
 * fail can be sent again later. validateParams wraps the caller's list in a request. sendLog
 * stores that list as JSON, marks the row REQUESTING, sends it through the repository, then marks
 * it COMPLETED or PENDING. retryFailedLogs starts a coroutine that removes COMPLETED rows, resends
 * each PENDING or REQUESTING row from its stored JSON, and deletes rows that succeed or cannot be
 * processed. Both paths hold the shared logMutex while they touch the rows, so a send and a retry
 * never change rows at the same time.
 */
package vng.com.sdk.internal.core.domain.usecases

import com.google.gson.reflect.TypeToken
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import vng.com.sdk.internal.core.data.entities.LogEntity
import vng.com.sdk.internal.core.data.entities.LogSource
import vng.com.sdk.internal.core.data.entities.LogStatus
import vng.com.sdk.internal.core.di.components.DependencyComponent
import vng.com.sdk.internal.core.domain.local.SdkLogDao
import vng.com.sdk.internal.core.domain.repositories.ApolloTrackingRepository
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingRequest
import vng.com.sdk.internal.core.domain.requests.ApolloTrackingSchemaRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.interfaces.ApolloTrackingUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.UseCase
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.toJsonPretty
import vng.com.sdk.internal.core.helper.gson.GsonUtils

class ApolloTrackingUseCase(
    private val apolloTrackingRepository: ApolloTrackingRepository,
    private val sdkLogDao: SdkLogDao,
) : UseCase() {
    /**
     * Mutable: retryFailedLogs switches it to the "Retry" category, and nothing here sets it back,
     * so later sendLog messages also go under "Retry".
     */
    private var logCategory: Logger2.LogCategory = Logger2.LogCategory.Default.create()
    /**
     * Uses the CoroutineExceptionHandler companion as the context key, so launch treats this
     * element as the handler for uncaught failures in the retry job.
     */
    private val exceptionHandler: CoroutineExceptionHandler =
        LogExceptionHandler(CoroutineExceptionHandler, this@ApolloTrackingUseCase)

    override val logger: Logger2.LogCategory
        get() = logCategory.child(Logger2.LogCategory.Default.tag())

    /**
     * Returns at once, and the retry work runs later on the coroutine launched below, so callers
     * cannot wait for it or see its outcome.
     */
    override fun retryFailedLogs() {
        logCategory = Logger2.LogCategory("Retry")

        log(
            Logger2.LogLevel.DEBUG,
            "🧩 Retrying failed ApolloTracking logs..."
        )

        // The scope is not stored, so this class cannot cancel the job, and each call starts an
        // independent job that waits on the shared mutex.
        CoroutineScope(dispatcher()).launch(exceptionHandler) {
            logMutex.withLock {
            // Clean up completed logs before retrying
            sdkLogDao.deleteByStatus(LogStatus.COMPLETED, LogSource.APOLLO)
            this@ApolloTrackingUseCase.log(
                Logger2.LogLevel.DEBUG,
                "🧹 Cleaning up completed Apollo logs before retry"
            )

            // REQUESTING rows are picked up too. While the lock is held no sendLog in this process
            // is mid-send, so a row still marked REQUESTING belongs to a send that never finished
            // updating it.
            val logs =
                sdkLogDao.getByStatus(listOf(LogStatus.PENDING, LogStatus.REQUESTING), LogSource.APOLLO)
            this@ApolloTrackingUseCase.log(
                Logger2.LogLevel.DEBUG,
                "📦 Param[logs]: ${logs.toJsonPretty()}"
            )
            if (logs.isEmpty()) {
                this@ApolloTrackingUseCase.log(Logger2.LogLevel.DEBUG, "⚙️ No Apollo logs to retry")
                return@launch
            }

            for (log in logs) {
                try {
                    // Re-reads the row by id and skips it if it has been deleted since the list
                    // was fetched.
                    val entity = sdkLogDao.getById(log.id) ?: continue
                    sdkLogDao.update(entity.copy(status = LogStatus.REQUESTING))

                    // A TypeToken keeps the generic element type for Gson, which a plain List
                    // class cannot carry.
                    val type = object : TypeToken<List<ApolloTrackingSchemaRequest>>() {}.type
                    val restored: List<ApolloTrackingSchemaRequest>? = GsonUtils.fromJson(entity.payload, type)
                    // A payload that does not parse can never be rebuilt into a request, so its
                    // row is deleted instead of being retried again.
                    if (restored == null) {
                        sdkLogDao.deleteByIds(listOf(entity.id))
                        continue
                    }
                    val retryRequest = ApolloTrackingRequest(restored)

                    this@ApolloTrackingUseCase.log(Logger2.LogLevel.DEBUG, "🚀 Retrying log ID: ${entity.id}")
                    val result = apolloTrackingRepository.send(retryRequest)

                    if (result is Resource.Success) {
                        this@ApolloTrackingUseCase.log(
                            Logger2.LogLevel.INFO,
                            "✅ Successfully retried log ID: ${entity.id}"
                        )
                        sdkLogDao.deleteByIds(listOf(entity.id))
                    } else if (result is Resource.Error || result is Resource.Failure || result is Resource.Exception) {
                        this@ApolloTrackingUseCase.log(
                            Logger2.LogLevel.ERROR,
                            "❌ Failed to retry log ID: ${entity.id}"
                        )
                        sdkLogDao.update(entity.copy(status = LogStatus.PENDING))
                    }
                } catch (e: Exception) {
                    this@ApolloTrackingUseCase.log(
                        Logger2.LogLevel.ERROR,
                        "❌ Error processing log ID ${log.id}: ${e.message}"
                    )
                    // Any exception for this row, including one thrown by the send, deletes it, so
                    // that batch is dropped and not retried.
                    sdkLogDao.deleteByIds(listOf(log.id))
                }
            }

            // After retry: delete completed logs again
            sdkLogDao.deleteByStatus(LogStatus.COMPLETED, LogSource.APOLLO)

            // Reached only when there was at least one row to retry, because an empty list returns
            // from the launch early.
            this@ApolloTrackingUseCase.log(
                Logger2.LogLevel.INFO,
                "🏁 Finished retrying failed ApolloTracking logs"
            )
            }
        }
    }

    override fun inject(component: DependencyComponent) {
        component.inject(this)
    }

    /**
     * Does no checking: it logs the parameter and wraps useCaseParam.request as it is.
     */
    override suspend fun validateParams(useCaseParam: ApolloTrackingUseCaseParam): ApolloTrackingRequest {
        log(
            Logger2.LogLevel.DEBUG,
            "🧩 Validating ApolloTracking params..."
        )
        log(
            Logger2.LogLevel.DEBUG,
            "📦 Param[useCaseParam]: ${useCaseParam.toJsonPretty()}"
        )

        val request = ApolloTrackingRequest(useCaseParam.request)

        log(
            Logger2.LogLevel.INFO,
            "✅ Validation completed — using provided request: ${request.toJsonPretty()}"
        )
        return request
    }

    /**
     * Stores the request as a pending log, executes it and returns [Resource].
     */
    override suspend fun sendLog(request: ApolloTrackingRequest): Resource<String> {
        log(
            Logger2.LogLevel.DEBUG,
            "🧩 Executing ApolloTracking request..."
        )
        log(
            Logger2.LogLevel.DEBUG,
            "📦 Param[request]: ${request.toJsonPretty()}"
        )

        // withLock returns the value of its block, which is the result on the last line, so the
        // caller gets the repository's Resource unchanged.
        return logMutex.withLock {
        // Ghi log vào DB trước khi gửi request
        val logEntity = LogEntity(
            payload = GsonUtils.toJson(request.logs),
            status = LogStatus.PENDING,
            type = LogSource.APOLLO
        )
        // insert returns the new row id. logEntity itself still has no id set, so every later
        // update copies it with logId to target this row.
        val logId = sdkLogDao.insert(logEntity)

        // The row is marked REQUESTING before the network call. If the process stops during the
        // send, the row stays REQUESTING, and retryFailedLogs will resend it.
        sdkLogDao.update(logEntity.copy(id = logId, status = LogStatus.REQUESTING))
        val result = apolloTrackingRepository.send(request)

        // For example, a Resource.Error sets the row back to PENDING for the next retry, and a
        // Resource.Success sets it to COMPLETED. A COMPLETED row is deleted at the start of the
        // next retry run.
        if (result is Resource.Error || result is Resource.Failure || result is Resource.Exception) {
            log(
                Logger2.LogLevel.ERROR,
                "❌ Failed to send ApolloTracking log: ${request.toJsonPretty()}"
            )

            sdkLogDao.update(logEntity.copy(id = logId, status = LogStatus.PENDING))
        } else if (result is Resource.Success) {
            log(
                Logger2.LogLevel.INFO,
                "✅ Successfully sent ApolloTracking log: ${request.toJsonPretty()}"
            )

            sdkLogDao.update(logEntity.copy(id = logId, status = LogStatus.COMPLETED))
        }

        log(
            Logger2.LogLevel.INFO,
            "🏁 Finished executing with result: $result"
        )
        result
        }
    }


    private companion object {
        // Lets only one sendLog or retry run touch the Apollo log rows at a time. It is shared,
        // because the graph builds a new use case for each caller.
        val logMutex = Mutex()
    }

    /**
     * The key is passed in rather than fixed, and the class is built here with the standard
     * handler key.
     */
    private class LogExceptionHandler(
        key: CoroutineExceptionHandler.Key,
        private val useCase: ApolloTrackingUseCase,
    ) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            // Errors thrown while logging are swallowed, so a failure in the logger cannot escape
            // from the exception handler itself.
            runCatching {
                useCase.log(
                    Logger2.LogLevel.ERROR,
                    "💥 Uncaught exception while retrying ApolloTracking logs: ${exception.message}"
                )
            }
        }
    }
}
