/*
 * Sends one batch of events. run prepares the request body on the executor, strips the configured
 * special characters from every metadata key and value, and serializes each event to a JSON string
 * before posting it. When the post fails or the server reports a false status, the same post is
 * rescheduled after a fixed delay, up to the configured retry count. The prepared body is kept in
 * data, so every retry resends the identical payload, and tryCount counts retries for this
 * instance only.
 */
package vn.com.quadeno.gg.ggsigninsdk.analytics

import com.google.gson.Gson
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import vn.com.quadeno.gg.ggsigninsdk.common.enqueue

internal class AnalyticSendService(
    private val events: List<AnalyticEvent>,
    private val executorService: ScheduledExecutorService,
    private val specialCharacters: List<Char>,
    private val analyticApi: AnalyticApi
) {

    private var tryCount = 0
    private var data: AnalyticBody? = null

    private fun createAnalyticBody(events: List<AnalyticEvent>): AnalyticBody {
        val gson = Gson()
        return AnalyticBody(
            events = events.map {
                // apply changes the AnalyticEvent objects themselves, replacing their metadata
                // with a cleaned copy, rather than building new events.
                it.apply {
                    metadata = metadata.toMutableMap()
                        .also { metadataTemp ->
                            metadata.forEach { (key, value) ->
                                val modifiedKey = buildString {
                                    for (char in key) {
                                        if (char !in specialCharacters) {
                                            append(char)
                                        }
                                    }
                                }
                                val modifiedValue = buildString {
                                    for (char in value) {
                                        if (char !in specialCharacters) {
                                            append(char)
                                        }
                                    }
                                }
                                // The original key is removed before the cleaned one is written,
                                // so a changed key leaves no stale entry. With '\n' removed,
                                // "a\nb" becomes "ab". When two keys clean to the same string, the
                                // one iterated later wins.
                                metadataTemp.remove(key)
                                metadataTemp[modifiedKey] = modifiedValue
                            }
                        }
                }
            }.map(gson::toJson)
        )
    }

    private fun retrySendOnTryCount() {
        // With the default retry count of 1, a failed batch is retried once, 10 seconds later.
        // With 0 it is never retried.
        if (tryCount < InternalAnalyticConfiguration.getRetryAnalyticEventSentCount()) {
            tryCount++
            executorService.schedule({
                send()
            }, InternalAnalyticConfiguration.DELAY_ANALYTIC_RETRY_MILLIS, TimeUnit.MILLISECONDS)
        }
    }

    private fun send() {
        // data is set only in run, so send does nothing until run has prepared the body.
        data?.let {
            analyticApi.send(
                authorizationToken = GgAnalyticsInfoManager.authorizationTokenHeader,
                events = it
            ).enqueue(onSuccess = { result ->
                if (result.isSuccessful) {
                    // A successful HTTP response still counts as a failure when the body's status
                    // is false. A null body or a null status counts as success.
                    if (result.body()?.status == false) {
                        retrySendOnTryCount()
                    }
                } else {
                    retrySendOnTryCount()
                }
            }, onError = {
                retrySendOnTryCount()
            })
        }
    }

    fun run() {
        if (events.isNotEmpty()) {
            executorService.execute {
                data = createAnalyticBody(events)
                send()
            }
        }
    }
}
