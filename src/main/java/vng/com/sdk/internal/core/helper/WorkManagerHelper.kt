/*
 * Schedules and cancels the local pushes by id; each one is an alarm of [AlarmManagerHelper].
 * An [Operation] reports the end of a cancel through its [Operation.result] future.
 */
package vng.com.sdk.internal.core.helper

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Future

object WorkManagerHelper {
    class Operation(val result: Future<Any>)

    @JvmStatic
    fun scheduleWork(message: String, delayMs: Long, id: Int) {
        AlarmManagerHelper.setAlarm(id, message, delayMs)
    }

    @JvmStatic
    fun cancelWork(id: Int): Operation {
        AlarmManagerHelper.cancelAlarm(id)
        return Operation(CompletableFuture.completedFuture(id))
    }

    @JvmStatic
    fun cancelAll() {
        AlarmManagerHelper.loadAlarmIds().forEach { AlarmManagerHelper.cancelAlarm(it) }
    }
}
