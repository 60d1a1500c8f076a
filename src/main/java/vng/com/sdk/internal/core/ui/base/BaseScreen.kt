/*
 * Base for screens wrapping a given binding and activity; subclasses implement onInitialize(),
 * other lifecycle hooks do nothing by default.
 */
package vng.com.sdk.internal.core.ui.base

import android.app.Activity
import android.view.View
import androidx.viewbinding.ViewBinding

abstract class BaseScreen<VB : ViewBinding>(
  val binding: VB,
  val activity: Activity,
  val onFinish: (Boolean, Boolean) -> Unit,
) {
  val rootView: View get() = binding.root

  abstract fun onInitialize()
  open fun onStart() {}
  open fun onStop() {}
  open fun onDestroy() {}
}
