/*
 * Reading the data out of a successful [Resource].
 */
package vng.com.sdk.internal.core

import vng.com.sdk.internal.core.domain.resources.Resource

fun <T> Resource.ResourceSuccess<T>.unwrap(): T = data

@JvmName("unwrapOf")
fun <T> unwrap(result: Resource.ResourceSuccess<T>): T = result.data

fun <T> Resource.ResourceSuccess<T>.requireData(): T = data

fun <T> Resource.ResourceSuccess<T>.toData(): T = data

/** The data of a success; any other state has none and throws. */
fun <T> Resource<T>.unwrapData(): T =
    (this as? Resource.ResourceSuccess<T>)?.data ?: throw IllegalStateException("No data in $this")

object ResultUnwrapper {
    @JvmStatic
    fun <T> unwrap(result: Resource.ResourceSuccess<T>): T = result.data
}
