/*
 * The result of a request. Each state goes by several names in the SDK; the extra names are
 * subclasses of the main one (Success of ResourceSuccess, ServerError of Error of ErrorResource,
 * NetworkError of NetworkFailure of Failure of FailureResource, ...), so a check on any name of a
 * chain holds for the most derived one, which is what producers return.
 */
package vng.com.sdk.internal.core.domain.resources

import vng.com.sdk.internal.core.data.models.ErrorDetail

abstract class Resource<out T> {

    open class ResourceSuccess<out T>(val code: Int, val message: String, val data: T) : Resource<T>() {
        operator fun component1(): Int = code
        operator fun component2(): String = message
        operator fun component3(): T = data
        fun data(): T = data

        /** Set once the screen has handled this result. */
        var isConsumed: Boolean = false
            private set

        fun markConsumed() {
            isConsumed = true
        }

        override fun toString(): String = "${javaClass.simpleName}(code=$code, message=$message, data=$data)"
    }

    class Success<out T>(code: Int, message: String, data: T) : ResourceSuccess<T>(code, message, data)

    /** Base of the states that carry an [ErrorDetail]. */
    abstract class Failed<out T>(val error: ErrorDetail) : Resource<T>() {
        val errorDetail: ErrorDetail get() = error
        @get:JvmName("detailValue")
        val detail: ErrorDetail get() = error
        val value: ErrorDetail get() = error
        fun getDetail(): ErrorDetail = error
        fun detail(): ErrorDetail = error
        fun errorDetail(): ErrorDetail = error
        fun error(): ErrorDetail = error
        override fun toString(): String = "${javaClass.simpleName}($error)"
    }

    /** The server answered with an error. */
    open class ErrorResource<out T>(error: ErrorDetail) : Failed<T>(error)
    open class Error<out T>(error: ErrorDetail) : ErrorResource<T>(error)
    open class ServerError<out T>(error: ErrorDetail) : Error<T>(error)
    open class ResourceError<out T>(errorDetail: ErrorDetail) : ServerError<T>(errorDetail)

    /** The request failed (network, exception). */
    open class FailureResource<out T>(error: ErrorDetail) : Failed<T>(error)
    open class Failure<out T>(error: ErrorDetail) : FailureResource<T>(error)
    open class NetworkFailure<out T>(error: ErrorDetail) : Failure<T>(error)
    open class NetworkError<out T>(error: ErrorDetail) : NetworkFailure<T>(error)
    open class Exception<out T>(error: ErrorDetail) : Failure<T>(error)
    open class ExceptionFailure<out T>(error: ErrorDetail) : Exception<T>(error)
    open class Unexpected<out T>(error: ErrorDetail) : ExceptionFailure<T>(error)

    /** The request was not sent (invalid input) or was cancelled. */
    open class CancelledResource<out T>(error: ErrorDetail) : Failed<T>(error)
    open class Cancelled<out T>(error: ErrorDetail) : CancelledResource<T>(error)

    /** Nothing to report (the user closed the flow, or nothing was asked yet). */
    open class EmptyResource<out T>(val message: String? = null) : Resource<T>() {
        fun detail(): String? = message
        override fun toString(): String = "${javaClass.simpleName}($message)"
    }
    open class Idle<out T>(message: String? = null) : EmptyResource<T>(message)

    /** The result needs a dialog shown to the user. */
    open class ResourceDialog<out T>(val error: ErrorDetail? = null) : Resource<T>()

    open class ResourceLoading : Resource<Nothing>()
    object LoadingResource : ResourceLoading() {
        override fun toString(): String = "LoadingResource"
    }
}
