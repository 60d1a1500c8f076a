/*
 * Base class for the repositories. Construction injects dependencies and takes a snapshot of the
 * subclass's executors. observeLifecycle attaches an observer to a Lifecycle, and onDestroy and
 * cancelAll pass the call on to every collected executor.
 */
package vng.com.sdk.internal.core.data.repositories

import androidx.lifecycle.Lifecycle
import vng.com.sdk.internal.core.ServiceLocator
import vng.com.sdk.internal.core.data.DataExecutor
import vng.com.sdk.internal.core.di.components.AppComponent
import vng.com.sdk.internal.core.domain.repositories.LifecycleRepository
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.ManagedBase
import vng.com.sdk.internal.core.helper.Logger2.LogCategory

abstract class LifecycleAwareRepository : ManagedBase(), LifecycleRepository {
    private val className get() = this::class.java.simpleName
    private var lifecycle: Lifecycle? = null
    /**
     * Filled once in init, so later changes to what getExecutors would return are never seen.
     */
    private val executors = ArrayList<DataExecutor<*, *>>()

    init {
        // inject must run before getExecutors, because subclasses build that list from lateinit
        // fields, which throw if read before injection. Both are abstract calls made while the
        // subclass is still under construction.
        inject(ServiceLocator.getInstance().getComponentProvider().builder().build())
        executors.addAll(getExecutors())
    }

    abstract fun getExecutors(): ArrayList<DataExecutor<*, *>>

    abstract fun inject(component: AppComponent)

    override fun observeLifecycle(lifecycle: Lifecycle) {
        this.lifecycle = lifecycle
        lifecycle.addObserver(observer)
    }

    override fun onDestroy() {
        super.onDestroy()
        logEvent("onDestroy")
        // Removing the observer and nulling the field stops the lifecycle from calling back into
        // this object after destroy.
        lifecycle?.removeObserver(observer)
        lifecycle = null
        executors.forEach { it.onDestroy() }
    }

    override fun cancelAll() {
        logEvent("cancel")
        executors.forEach { it.cancelAll() }
    }

    // stackTrace[1] is the method that called logEvent
    private fun logEvent(text: String) =
        Logger2.log(
            LogCategory.Default.getTag(),
            className + "\n\t" + Throwable().stackTrace[1].methodName + "\n\t" + "params: $text"
        )
}
