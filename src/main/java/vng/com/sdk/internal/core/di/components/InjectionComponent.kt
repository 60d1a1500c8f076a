/*
 * What the SDK's screens inject themselves from: fills their @Inject fields from the graph.
 */
package vng.com.sdk.internal.core.di.components

import vng.com.sdk.internal.core.di.Graph

class InjectionComponent(private val graph: Graph) {
    fun inject(target: Any) {
        graph.inject(target)
    }
}
