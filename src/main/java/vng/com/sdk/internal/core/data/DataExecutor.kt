/*
 * One source of data a repository reads: executes a request into a Resource; cancelAll stops
 * the calls in flight and onDestroy ends the source.
 */
package vng.com.sdk.internal.core.data

import vng.com.sdk.internal.core.domain.resources.Resource

abstract class DataExecutor<I, O> {
    abstract suspend fun execute(request: I): Resource<O>

    open fun cancelAll() {}

    open fun onDestroy() {
        cancelAll()
    }
}
