/*
 * Counts the in-app messages received from the socket in this process.
 */
package vng.com.sdk.internal.core.helper

import java.util.concurrent.atomic.AtomicInteger

object InAppMessageTracker {
    private val received = AtomicInteger()

    @JvmStatic
    fun track() {
        Logger2.log(Logger2.LogCategory.apollo, "In-app message received (#${received.incrementAndGet()})")
    }

    @JvmStatic
    fun count(): Int = received.get()
}
