/*
 * The SDK's logger: every line goes to Android's log under a category, which is a dotted path of
 * names ("VGSDK.UseCase.Boot"). The nested names (Tag, LogTag, Category, Tags) are the spellings
 * the callers use for the same categories.
 */
package vng.com.sdk.internal.core.helper

import android.util.Log

object Logger2 {
    private const val ROOT = "VGSDK"

    /**
     * When false, write drops VERBOSE, DEBUG and INFO lines, but WARN and ERROR lines still print.
     */
    @JvmStatic
    var debugEnabled: Boolean = true

    enum class LogLevel { VERBOSE, DEBUG, INFO, WARN, ERROR }

    enum class Level {
        DEBUG, INFO, WARN, ERROR;

        companion object {
            /**
             * This returns the root category (Default), not a level.
             */
            @JvmStatic
            fun debug(): LogCategory = LogCategory.Default
        }
    }

    open class LogCategory(val name: String) {
        fun getTag(): LogCategory = this
        /**
         * Example: "VGSDK.Auth" merged with "VGSDK" stays "VGSDK.Auth", because it already sits
         * under that name. Merged with "VGSDK.Boot", it becomes "VGSDK.Auth|VGSDK.Boot". Equal
         * names return this.
         */
        fun merge(other: LogCategory): LogCategory =
            if (other.name == name || name.startsWith(other.name + ".")) this else LogCategory("$name|${other.name}")
        fun combine(other: LogCategory): LogCategory = merge(other)
        /**
         * The child joins the names with a dot, e.g. Default.child("Boot") is "VGSDK.Boot".
         */
        fun child(other: LogCategory): LogCategory = LogCategory("$name.${other.name}")
        fun child(child: String): LogCategory = LogCategory("$name.$child")
        override fun toString(): String = name

        /**
         * Default's name is ROOT, so every category built through Default.child starts with
         * "VGSDK.".
         */
        object Default : LogCategory(ROOT) {
            fun get(): LogCategory = this
            fun base(): LogCategory = this
            fun create(): LogCategory = this
            fun tag(): LogCategory = this
            fun category(): LogCategory = this
            val category: LogCategory get() = this
            /**
             * This delegates to the companion's useCase(), which gives "VGSDK.UseCase".
             */
            fun useCase(): LogCategory = LogCategory.useCase()
            fun defaultCategory(): LogCategory = this
            val getMessages: LogCategory get() = child("AppInbox")
            /**
             * This produces the same name as the companion's Auth, "VGSDK.Auth". LogCategory does
             * not override equals, so compare categories by name, not by instance.
             */
            val recoveryGuest: LogCategory get() = child("Auth")
            val rewardRegistration: LogCategory get() = child("Reward")
        }

        companion object {
            /**
             * Each getter builds a new LogCategory on every read, so two reads are equal by name
             * but are separate objects.
             */
            @JvmStatic val apollo: LogCategory get() = Default.child("Apollo")
            @JvmStatic val aiHelp: LogCategory get() = Default.child("AIHelp")
            @JvmStatic val popupLogin: LogCategory get() = Default.child("PopupLogin")
            @JvmStatic val Auth: LogCategory get() = Default.child("Auth")
            @JvmStatic val Tracking: LogCategory get() = Default.child("Tracking")
            @JvmStatic val Receipts: LogCategory get() = Default.child("Receipts")
            @JvmStatic fun root(): LogCategory = Default
            @JvmStatic fun useCase(): LogCategory = Default.child("UseCase")
            @JvmStatic fun standard(): LogCategory = Default
            @JvmStatic fun forced(): LogCategory = Default.child("Forced")
            @JvmStatic fun defaultCategory(): LogCategory = Default
            @JvmStatic fun bootCategory(): LogCategory = Default.child("Boot")
            @JvmStatic fun protectAccountCategory(): LogCategory = Default.child("ProtectAccount")
            @JvmStatic fun localPushCategory(): LogCategory = Default.child("LocalPush")
            /**
             * This has the same name as Default.getMessages, "VGSDK.AppInbox".
             */
            @JvmStatic fun messageCount(): LogCategory = Default.child("AppInbox")
            @JvmStatic fun openApp(): LogCategory = Default.child("OpenApp")
            @JvmStatic fun crashlytics(): LogCategory = Default.child("Crashlytics")
        }
    }

    open class LogTag(name: String) : LogCategory(name) {
        companion object {
            /**
             * core has the same name as Default, "VGSDK", but it is a separate LogTag instance.
             */
            @JvmStatic val core: LogTag = LogTag(ROOT)
            @JvmStatic fun root(): LogTag = core
        }
    }

    object Tag {
        @JvmStatic fun root(): LogCategory = LogCategory.Default
        @JvmStatic fun defaultTag(): LogCategory = LogCategory.Default
    }

    object Category {
        object Default {
            @JvmStatic fun tag(): LogCategory = LogCategory.Default
        }
    }

    object Tags {
        /**
         * overlay() gives "VGSDK.Overlay".
         */
        @JvmStatic fun overlay(): LogCategory = LogCategory.Default.child("Overlay")
    }

    /** The logger the use cases write through, one method per level. */
    object log2 {
        /**
         * Each method passes the matching android.util.Log priority to write, so the debugEnabled
         * filter applies here too.
         */
        fun verbose(category: LogCategory, message: String) = write(Log.VERBOSE, category, message, null)
        fun debug(category: LogCategory, message: String) = write(Log.DEBUG, category, message, null)
        fun info(category: LogCategory, message: String) = write(Log.INFO, category, message, null)
        fun warn(category: LogCategory, message: String, throwable: Throwable? = null) =
            write(Log.WARN, category, message, throwable)
        fun error(category: LogCategory, message: String, throwable: Throwable? = null) =
            write(Log.ERROR, category, message, throwable)
    }

    @JvmStatic
    fun isDebugEnabled(): Boolean = debugEnabled

    @JvmStatic
    fun log(category: LogCategory, message: String) = write(Log.DEBUG, category, message, null)

    @JvmStatic
    fun info(tag: String, message: String) = write(Log.INFO, LogCategory.Default.child(tag), message, null)

    @JvmStatic
    fun warn(category: LogCategory, message: String, throwable: Throwable? = null) =
        write(Log.WARN, category, message, throwable)

    @JvmStatic
    fun error(category: LogCategory, message: String, throwable: Throwable? = null) =
        write(Log.ERROR, category, message, throwable)

    @JvmStatic
    fun logError(logCategory: LogCategory = LogCategory.Default, message: String, throwable: Throwable? = null) =
        write(Log.ERROR, logCategory, message, throwable)

    @JvmStatic
    fun logThrowable(logCategory: LogCategory, message: String, throwable: Throwable?) =
        write(Log.ERROR, logCategory, message, throwable)

    @JvmStatic
    fun logInfo(logCategory: LogCategory, message: String) = write(Log.INFO, logCategory, message, null)

    @JvmStatic
    fun logDebug(logCategory: LogCategory = LogCategory.Default, message: String) =
        write(Log.DEBUG, logCategory, message, null)

    private fun write(priority: Int, category: LogCategory, message: String, throwable: Throwable?) {
        // Android's priorities rise from VERBOSE (2) to ERROR (6), so "< WARN" catches VERBOSE,
        // DEBUG and INFO.
        if (!debugEnabled && priority < Log.WARN) return
        // The stack trace is appended after a newline, so a single println call carries both the
        // message and the trace.
        val text = if (throwable != null) message + "\n" + Log.getStackTraceString(throwable) else message
        // The category's full dotted name becomes the logcat tag.
        Log.println(priority, category.name, text)
    }
}
