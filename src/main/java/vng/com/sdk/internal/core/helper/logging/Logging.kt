/*
 * The logging names some use cases import from this package; they map onto Logger2's.
 */
package vng.com.sdk.internal.core.helper.logging

import vng.com.sdk.internal.core.helper.Logger2

enum class LogLevel { DEBUG, INFO, WARN, ERROR }

open class LogCategory(name: String) : Logger2.LogCategory(name) {
    object Default {
        @JvmStatic fun instance(): LogCategory = LogCategory(Logger2.LogCategory.Default.name)
    }
}

object Tag {
    @JvmStatic fun useCase(): LogCategory = LogCategory(Logger2.LogCategory.useCase().name)
}
