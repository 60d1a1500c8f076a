/*
 * Shows a view-binding layout as a panel window added straight to an Activity's WindowManager,
 * above that Activity's decor window. A subclass supplies the binding and base layout params;
 * attach() inflates, forces panel type, decor token, translucency and non-focusable flags, adds
 * the view, then runs onBeforeShow() and onShow(). detach() cancels the coroutine scope, calls
 * onDetach() and removes the view. While attached, setWindowFocusable() and updateLayoutParams()
 * change the live window, and all four window calls must run on the main thread.
 */
package vng.com.sdk.internal.core.ui.base

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.PixelFormat
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.extensions.addOverlayView
import vng.com.sdk.internal.core.helper.extensions.removeOverlayView
import vng.com.sdk.internal.core.helper.extensions.updateOverlayView

/**
 * Base class cho SDK overlays.
 *
 * Dùng WindowManager trực tiếp.
 */
abstract class BaseOverlay<VB : ViewBinding> {

  /**
   * Set only by attach(), so reading it or rootView before the first attach throws
   * UninitializedPropertyAccessException.
   */
  lateinit var binding: VB
    private set
  private var windowManager: WindowManager? = null
  /**
   * Replaced with a fresh MainScope on each attach and cancelled on detach, so coroutines launched
   * in it live only while the window is attached.
   */
  var scope: CoroutineScope = MainScope()
    private set
  /**
   * Guards attach, detach and both window updates, so repeated calls become no-ops.
   */
  var isAttached: Boolean = false
    private set

  /**
   * dismiss() only sets this flag and attach() clears it; the window is removed only by detach().
   */
  var isDismissed: Boolean = false
    private set

  val rootView: View get() = binding.root

  abstract fun createBinding(inflater: LayoutInflater): VB

  abstract fun createLayoutParams(): WindowManager.LayoutParams

  /** Whether this overlay can be dismissed. Default: true. */
  open fun isDismissable(): Boolean = true

  /** Gọi ngay sau khi window được attach. */
  open fun onShow() {}

  /** Gọi sau khi window được attach, ngay trước onShow(). */
  open fun onBeforeShow() {}

  open fun onResume() {}

  open fun onDestroy() {}

  open fun onConfigurationChanged(newConfig: Configuration) {}

  open fun onCreate() {}
  open fun onDetach() {}

  open val isFullscreen: Boolean get() = false

  fun dismiss() {
    isDismissed = true
  }

  fun attach(activity: Activity) {
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "[SDK-1309] BaseOverlay.attach() MUST be called on the main thread. Current thread: " +
        Thread.currentThread().name
    }
    // A second attach without a detach returns here, keeping the current binding and window.
    if (isAttached) return

    binding = createBinding(LayoutInflater.from(activity))

    windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
    val layoutParams = createLayoutParams()
    // These overwrite what createLayoutParams() returned, while flags are OR'd so subclass flags
    // such as dim or not-touch-modal survive. The token ties the panel to the activity's window,
    // so the decor view must already have a window token.
    layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL
    layoutParams.token = activity.window.decorView.windowToken
    layoutParams.format = PixelFormat.TRANSLUCENT
    layoutParams.flags = layoutParams.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
      WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
    windowManager?.addOverlayView(binding.root, layoutParams)

    // State flips only after the view is added, so an exception from addOverlayView leaves
    // isAttached false.
    isAttached = true
    isDismissed = false
    scope = MainScope()

    Logger2.log(Logger2.Tags.overlay(), "[SDK-1309] BaseOverlay attached: ${this::class.java.simpleName}")
    // Hooks run after the window exists, so subclasses can use rootView and the new scope.
    onBeforeShow()
    onShow()
  }

  fun detach() {
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "[SDK-1309] BaseOverlay.detach() MUST be called on the main thread. Current thread: " +
        Thread.currentThread().name
    }
    if (!isAttached) return
    // Cleared first so a re-entrant detach from onDetach() returns early.
    isAttached = false

    // Set FLAG_NOT_FOCUSABLE before removing overlay
    try {
      // Errors in this step are swallowed so the cancel, onDetach and removal below still run.
      val params = binding.root.layoutParams as? WindowManager.LayoutParams
      if (params != null && params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0) {
        params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        windowManager?.updateOverlayView(binding.root, params)
      }
    } catch (_: Throwable) {}

    // Cancelled before onDetach(), so subclass cleanup cannot rely on coroutines in scope still
    // running.
    scope.cancel()
    onDetach()

    windowManager?.removeOverlayView(binding.root)
    windowManager = null

    Logger2.log(Logger2.Tags.overlay(), "[SDK-1309] BaseOverlay detached: ${this::class.java.simpleName}")
  }

  fun setWindowFocusable(focusable: Boolean) {
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "[SDK-1309] BaseOverlay.setWindowFocusable() MUST be called on the main thread. Current thread: " +
        Thread.currentThread().name
    }
    if (!isAttached) return
    val params = binding.root.layoutParams as? WindowManager.LayoutParams ?: return
    if (focusable) {
      // Clearing NOT_FOCUSABLE lets the panel take key input; ADJUST_RESIZE with STATE_VISIBLE
      // asks for the soft keyboard and resizes the window around it.
      params.flags = params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE.inv()
      params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or
        WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
    } else {
      // Restores the non-focusable state attach() set and leaves the keyboard state unchanged.
      params.flags = params.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
      params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED
    }
    params.flags = params.flags or 0x1000000
    // Failures are logged rather than thrown.
    try {
      windowManager?.updateViewLayout(binding.root, params)
    } catch (e: Throwable) {
      Logger2.logError(Logger2.Tags.overlay(), "[SDK-1309] Failed to toggle window focusable=$focusable", e)
    }
  }

  /**
   * lp is applied as given; the type, token and flags that attach() forced are not re-added here.
   */
  fun updateLayoutParams(lp: WindowManager.LayoutParams) {
    check(Looper.myLooper() == Looper.getMainLooper()) {
      "[SDK-1309] BaseOverlay.updateLayoutParams() MUST be called on the main thread. Current thread: " +
        Thread.currentThread().name
    }
    if (!isAttached) return
    try {
      windowManager?.updateViewLayout(binding.root, lp)
    } catch (e: Throwable) {
      Logger2.logError(Logger2.Tags.overlay(), "[SDK-1309] Failed to update overlay layout", e)
    }
  }

  companion object {
    // -------------------------------------------------------------------------
    // Shared layout-params factories
    // -------------------------------------------------------------------------

    /** Standard popup card: centered, not focusable, 50% dim. */
    fun createDefaultParams(context: Context): WindowManager.LayoutParams {
      // Size is read once from SizeCalculator.createDialogSize, so params built before a rotation
      // keep the old size.
      val orientation = context.resources.configuration.orientation
      val size = SizeCalculator.createDialogSize(orientation)
      // Type and format here are overwritten by attach(); the flags are kept.
      return WindowManager.LayoutParams(
        size.width,
        size.height,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        PixelFormat.TRANSLUCENT
      ).apply {
        gravity = Gravity.CENTER
        dimAmount = 0.5f
      }
    }

    /** Banner anchored to top of screen: full-width, no modal, no dim. */
    fun createTopParams(): WindowManager.LayoutParams =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
      ).apply {
        // FLAG_NOT_TOUCH_MODAL lets touches outside the banner reach windows behind it.
        gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
      }

    /** Full-screen: not focusable, 50% dim, centered gravity. */
    fun createFullscreenParams(): WindowManager.LayoutParams =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        PixelFormat.TRANSLUCENT
      ).apply {
        gravity = Gravity.CENTER
        dimAmount = 0.5f
      }

    /**
     * Dimmed: full-screen, not focusable, 50% dim.
     */
    fun createDimmedParams(): WindowManager.LayoutParams =
      WindowManager.LayoutParams(
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_PANEL,
        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
          WindowManager.LayoutParams.FLAG_DIM_BEHIND,
        PixelFormat.TRANSLUCENT
      ).apply {
        gravity = Gravity.CENTER
        dimAmount = 0.5f
      }
  }
}
