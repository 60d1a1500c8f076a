/*
 * The components the SDK's classes inject themselves from: DependencyComponent for use cases,
 * AppComponent for repositories. Both fill @Inject fields from the graph.
 */
package vng.com.sdk.internal.core.di.components

import com.google.firebase.components.PassCrashlyticsRegistrar
import com.google.firebase.crashlytics.internal.common.PassFirebaseCrashlytics
import vng.com.sdk.internal.core.ServiceLocator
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

    fun crashlyticsComponentBuilder(): CrashlyticsComponent.Builder = CrashlyticsComponent.Builder()

    fun socialComponentBuilder(): vng.com.sdk.internal.core.di.SocialComponent.Builder = vng.com.sdk.internal.core.di.SocialComponent.Builder()
}

/** Fills the crash-reporting patch classes with the game and its configs. */
class CrashlyticsComponent private constructor(private val locator: ServiceLocator) {
    fun injectRegistrar(registrar: PassCrashlyticsRegistrar) {
        registrar.gameId = locator.gameInfo.gameId.orEmpty()
        registrar.gameConfig = locator.gameConfig
    }

    fun injectCrashlytics(crashlytics: PassFirebaseCrashlytics) {
        crashlytics.gameId = locator.gameInfo.gameId.orEmpty()
        crashlytics.userConfig = locator.userConfig
        crashlytics.gameVersion = locator.gameInfo.gameVersion.orEmpty()
    }

    class Builder internal constructor() {
        fun build(): CrashlyticsComponent = CrashlyticsComponent(ServiceLocator.getInstance())
    }
}
