/*
 * The older logger names: a category and a level that map onto Logger2's.
 */
package vng.com.sdk.internal.core.helper

object Logger {
    enum class LogLevel { DEBUG, INFO, WARN, ERROR }

    open class LogCategory(name: String) : Logger2.LogCategory(name) {
        companion object {
            @JvmStatic fun getEvent(): LogCategory = LogCategory(Logger2.LogCategory.Default.name + ".Event")
            @JvmStatic fun getAuth(): LogCategory = LogCategory(Logger2.LogCategory.Auth.name)
        }
    }
}
