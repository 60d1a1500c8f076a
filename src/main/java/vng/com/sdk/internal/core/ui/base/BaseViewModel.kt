package vng.com.sdk.internal.core.ui.base

import androidx.lifecycle.SavedStateHandle
import vng.com.sdk.internal.core.domain.usecases.UseCase

/**
 * Base ViewModel for SDK presenters.
 *
 * - Implementations should save/restore their relevant state to the handle.
 */
abstract class BaseViewModel(open vararg var usecases: UseCase<*, *, *, *>) : androidx.lifecycle.ViewModel() {

  /**
   * Default priority is 20 unless a subclass overrides it.
   */
  open val priority: Int get() = 20

  abstract fun restoreState(savedStateHandle: SavedStateHandle)

  open fun shouldRetainState(): Boolean = false

  /**
   * Binds every use case given to the constructor to the same lifecycle; with none given, this
   * does nothing.
   */
  open fun bindLifecycle(lifecycle: androidx.lifecycle.Lifecycle) {
    usecases.forEach { usecase ->
      usecase.setLifecycle(lifecycle)
    }
  }
}
