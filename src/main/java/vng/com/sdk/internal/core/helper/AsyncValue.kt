/*
 * A value that arrives later (a config read from storage or the network). Readers suspend until
 * the first value is set; writers replace it, and every change is published to the collectors.
 */
package vng.com.sdk.internal.core.helper

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class AsyncValue<T : Any>(initial: T? = null) {
    private val state = MutableStateFlow<T?>(initial)

    val flow: StateFlow<T?> get() = state

    /** The value now, or null before the first one is set. */
    fun currentValue(): T? = state.value

    fun set(value: T) {
        state.value = value
    }

    /** Replaces [expect] by [value]; false when the value is no longer [expect]. */
    fun compareAndSet(expect: T, value: T): Boolean = state.compareAndSet(expect, value)
}
