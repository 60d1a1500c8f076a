/*
 * An analytics destination; those with a prefix put it before each event name. Two values are
 * equal when they name the same destination.
 */
package vng.com.sdk.core.data.models

sealed class TrackingType(val prefix: String? = null) {
    object ALL : TrackingType()
    class APPSFLYER(prefix: String? = null) : TrackingType(prefix)
    class FACEBOOK(prefix: String? = null) : TrackingType(prefix)
    class FIREBASE(prefix: String? = null) : TrackingType(prefix)
    class CLEVERTAP(prefix: String? = null) : TrackingType(prefix)
    class THINKING_DATA(prefix: String? = null) : TrackingType(prefix)
    class APOLLO : TrackingType()
    class VNGGAMESID : TrackingType()

    fun name(): String = javaClass.simpleName

    override fun equals(other: Any?): Boolean = other != null && other.javaClass == javaClass

    override fun hashCode(): Int = javaClass.hashCode()

    override fun toString(): String = name()
}
