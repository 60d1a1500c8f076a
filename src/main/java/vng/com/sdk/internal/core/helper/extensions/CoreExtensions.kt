/*
 * Helpers the SDK's classes share: waiting for and changing an AsyncValue, retrying a call,
 * printing values as JSON, logging throwables, small string and number helpers.
 */
package vng.com.sdk.internal.core.helper.extensions

import android.app.Activity
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import vng.com.sdk.internal.core.data.models.UserConfig
import vng.com.sdk.internal.core.helper.AsyncValue
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.ValueBlock
import vng.com.sdk.internal.core.helper.gson.GsonUtils

suspend fun <T : Any> AsyncValue<T>.await(): T = flow.filterNotNull().first()
suspend fun <T : Any> AsyncValue<T>.awaitValue(): T = await()
suspend fun <T : Any> AsyncValue<T>.awaitFirst(): T = await()
suspend fun <T : Any> AsyncValue<T>.getValue(): T = await()

@JvmName("awaitValueOf")
suspend fun <T : Any> awaitValue(value: AsyncValue<T>): T = value.await()

/** Stores the result of [block] applied to the value. */
suspend fun <T : Any> AsyncValue<T>.update(block: (T) -> T) {
    await()
    while (true) {
        val old = currentValue() ?: continue
        if (compareAndSet(old, block(old))) return
    }
}

suspend fun <T : Any> AsyncValue<T>.map(block: (T) -> T) = update(block)

/** Lets [block] change the value in place, then publishes it again. */
suspend fun <T : Any> AsyncValue<T>.updateValue(block: (T) -> Unit) {
    val value = await()
    block(value)
    set(value)
}

suspend fun <T : Any> AsyncValue<T>.withValue(block: T.() -> Unit) = updateValue { it.block() }

suspend fun <T : Any> updateSuspend(value: AsyncValue<T>, block: T.() -> Unit) = value.withValue(block)

/** Calls [block] with the value, once set, and with every later one, on a background coroutine. */
fun <T : Any> AsyncValue<T>.observe(block: (T) -> Unit): Job =
    CoroutineScope(Dispatchers.Default).launch { flow.filterNotNull().collect { block(it) } }

/** Hands the value to [block] once, as soon as it is set, on a background coroutine. */
fun <T : Any> AsyncValue<T>.observe(block: ValueBlock<T>): Job =
    CoroutineScope(Dispatchers.Default).launch { block.onValue(await()) }

/** Calls [block] once, when both this value and [other] are set, on a background coroutine. */
fun <A : Any, B : Any> AsyncValue<A>.observeNonNull(other: AsyncValue<B>, block: (A, B) -> Unit): Job =
    CoroutineScope(Dispatchers.Default).launch { block(await(), other.await()) }

/** The user config as known now (empty before it is loaded). */
fun AsyncValue<UserConfig>.toCache(): UserConfig = currentValue() ?: UserConfig()

object FlowExtensions {
    @JvmStatic
    suspend fun <T : Any> awaitValue(value: AsyncValue<T>): T = value.await()

    @JvmStatic
    fun <T : Any> asStateFlow(value: AsyncValue<T>): StateFlow<T?> = value.flow

    /** Now, in epoch seconds. */
    @JvmStatic
    fun currentTimestamp(): Long = System.currentTimeMillis() / 1000

    @JvmStatic
    fun handleError(throwable: Throwable) = throwable.logError()
}

private const val FIRST_RETRY_DELAY_MS = 1000L
private const val MAX_RETRY_DELAY_MS = 60_000L

/** Calls [block] until [predicate] is false for its result, waiting longer each time (up to a minute). */
suspend fun <T> retryWhile(predicate: (T) -> Boolean, block: suspend () -> T): T {
    var wait = FIRST_RETRY_DELAY_MS
    while (true) {
        val result = block()
        if (!predicate(result)) return result
        delay(wait)
        wait = (wait * 2).coerceAtMost(MAX_RETRY_DELAY_MS)
    }
}

/** Like [retryWhile], but gives the last result once [maxTimeInMillis] have passed. */
suspend fun <T> retryUntil(maxTimeInMillis: Long, predicate: (T) -> Boolean, block: suspend () -> T): T {
    val end = System.currentTimeMillis() + maxTimeInMillis
    var wait = FIRST_RETRY_DELAY_MS
    while (true) {
        val result = block()
        val left = end - System.currentTimeMillis()
        if (!predicate(result) || left <= 0) return result
        delay(wait.coerceAtMost(left))
        wait = (wait * 2).coerceAtMost(MAX_RETRY_DELAY_MS)
    }
}

/** Calls [block] up to [maxRetries] times while [isFailure] holds for its result. */
suspend fun <T> retryWithTimeout(maxRetries: Int, isFailure: (T) -> Boolean, block: suspend () -> T): T {
    var wait = FIRST_RETRY_DELAY_MS
    var attempt = 1
    while (true) {
        val result = block()
        if (!isFailure(result) || attempt >= maxRetries) return result
        attempt++
        delay(wait)
        wait = (wait * 2).coerceAtMost(MAX_RETRY_DELAY_MS)
    }
}

/**
 * Calls [onAttempt] with the attempt number (from 1) until [shouldRetry] is false for its result or
 * [maxAttempts] calls are made, waiting the next of [delaysMs] before each retry (the last again
 * when they run out). Returns the last result.
 */
suspend fun <R> retryWithBackoff(
    maxAttempts: Long,
    shouldRetry: (R) -> Boolean,
    delaysMs: List<Long>,
    onAttempt: suspend (Long) -> R
): R {
    var attempt = 1L
    while (true) {
        val result = onAttempt(attempt)
        if (attempt >= maxAttempts || !shouldRetry(result)) return result
        delay(delaysMs.getOrElse((attempt - 1).toInt()) { delaysMs.lastOrNull() ?: 0L })
        attempt++
    }
}

/** Now, in epoch seconds. */
fun currentTimestamp(): Long = FlowExtensions.currentTimestamp()

fun Any?.toJsonPretty(): String = GsonUtils.toJsonPretty(this)

fun Any?.toJsonString(): String = try {
    GsonUtils.toJson(this)
} catch (e: Exception) {
    toString()
}

fun Map<*, *>.toDebugString(): String = entries.joinToString(", ", "{", "}") { "${it.key}=${it.value}" }

fun formatParams(params: Map<String, Any?>): String = params.toDebugString()

fun timestamp(): Long = System.currentTimeMillis()

fun Throwable.logError() {
    Logger2.log2.error(Logger2.LogCategory.Default, message ?: javaClass.name, this)
}

/** Recorded by the SDK's own crash reporting (logged, and reported once it has started). */
fun Throwable.logException() = PassFirebaseCrashlytics.instance.logException(this)

@JvmName("logErrorOf")
fun logError(throwable: Throwable) = throwable.logError()

@JvmName("logExceptionOf")
fun logException(throwable: Throwable) { throwable.logException() }

fun logThrowable(throwable: Throwable) = throwable.logError()

fun Throwable.recordError() = logError()

object Tag {
    @JvmStatic
    fun log(throwable: Throwable) = throwable.logError()
}

fun String?.isEmptyText(): Boolean = this == null || isEmpty()

fun String?.isNotEmptyText(): Boolean = !isEmptyText()

fun String?.isBlankOrNull(): Boolean = this == null || isBlank()

/** True when there is no value to keep: null or blank. */
fun String?.isMissing(): Boolean = isBlankOrNull()

/** True when the string holds something besides whitespace. */
fun String?.hasText(): Boolean = !isBlankOrNull()

/** "vi-VN" or "vi_VN" → "vi". */
fun String?.toLanguageCode(): String? = this?.substringBefore('-')?.substringBefore('_')?.lowercase()

fun Long?.orDefault(default: Long): Long = this ?: default

/** The activity's window size, "widthxheight". */
fun windowInfo(activity: Activity): String {
    val metrics = activity.resources.displayMetrics
    return "${metrics.widthPixels}x${metrics.heightPixels}"
}

/** The value of [success], or of [failure] when it throws. */
fun capture(success: () -> String, failure: () -> String): String = try {
    success()
} catch (e: Exception) {
    failure()
}

fun getString(resId: Int, vararg args: Any?): String = resId.getString(*args)

@JvmName("validateEmailOf")
fun validateEmail(email: String?): String? = email.validateEmail()

@JvmName("isAlphanumericOf")
fun isAlphanumeric(value: String?): Boolean = value.isAlphanumeric()

/** The string helpers under one name. */
object StringExtensions {
    @JvmStatic fun validateEmail(value: String?): String? = value.validateEmail()
    @JvmStatic fun validatePassword(value: String?): String? = value.validatePassword()
    @JvmStatic fun validateConfirmPassword(value: String?, password: String?): String? = value.validateConfirmPassword(password)
    @JvmStatic fun getString(resId: Int, vararg args: Any?): String = resId.getString(*args)
}

/** The store this build is published on. */
fun currentStore(): vng.com.sdk.core.enums.Store = vng.com.sdk.core.enums.Store.GOOGLE

@JvmName("hasClassNamed")
internal fun hasClass(className: String): Boolean = className.hasClass()
