/*
 * Builds the SDK's exceptions, each tagged with its [ErrorType].
 */
package vng.com.sdk.internal.core.exceptions

import vng.com.sdk.internal.core.enums.ErrorType

/**
 * A null message falls back to the type's label, so SdkException(ErrorType.GSON_PARSE, null,
 * null).message is "gson_parse"; a given message is kept unchanged.
 */
class SdkException(val type: ErrorType, message: String?, cause: Throwable?) :
    RuntimeException(message ?: type.label, cause)

/**
 * Every factory below builds the same SdkException from type, message and cause; they differ only
 * in name and in which parameters they take.
 */
object ErrorExceptions {
    @JvmStatic
    fun create(type: ErrorType, message: String? = null, cause: Throwable? = null): SdkException =
        SdkException(type, message, cause)

    @JvmStatic
    fun createException(type: ErrorType, message: String? = null, cause: Throwable? = null): SdkException =
        SdkException(type, message, cause)

    object ErrorExceptionFactory {
        @JvmStatic
        fun create(errorType: ErrorType): SdkException = SdkException(errorType, null, null)

        @JvmStatic
        fun create(type: ErrorType, message: String? = null, cause: Throwable? = null): SdkException =
            SdkException(type, message, cause)
    }
}
