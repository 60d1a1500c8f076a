/*
 * The components the SDK's classes inject themselves from: DependencyComponent for use cases,
 * AppComponent for repositories. Both fill @Inject fields from the graph.
 */
package vng.com.sdk.internal.core.di.components

import vng.com.sdk.internal.core.di.Graph

class DependencyComponent(private val graph: Graph) {
    fun inject(target: Any) = graph.inject(target)

    class Builder(private val graph: Graph) {
        fun build(): DependencyComponent = DependencyComponent(graph)
    }
}

class AppComponent(private val graph: Graph) {
    fun inject(target: Any) = graph.inject(target)

    class Builder(private val graph: Graph) {
        fun build(): AppComponent = AppComponent(graph)
    }
}

/** The root component: hands out the builders of the two components above. */
class CoreComponent(private val graph: Graph) {
    fun dependencyComponentBuilder(): DependencyComponent.Builder = DependencyComponent.Builder(graph)

    fun builder(): AppComponent.Builder = AppComponent.Builder(graph)
}
