/*
 * Base of the activity that hosts the SDK's screens ([VB] and [VM]: the binding and view model of
 * a subclass that has its own). Screens are fragments shown in one container; back goes to the
 * screen on top, and a screen that ends the activity hands its result to [onResult].
 */
package vng.com.sdk.internal.core.ui.base

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.viewbinding.ViewBinding

abstract class BaseActivity<VB : ViewBinding, VM : ViewModel> : FragmentActivity() {
    protected var containerId: Int = View.generateViewId()
        private set
    private lateinit var loading: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        savedInstanceState?.let { containerId = it.getInt(KEY_CONTAINER_ID, containerId) }
        super.onCreate(savedInstanceState)
        val root = FrameLayout(this)
        root.addView(FrameLayout(this).apply { id = containerId })
        loading = ProgressBar(this).apply { visibility = View.GONE }
        root.addView(loading, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        setContentView(root)
        if (savedInstanceState == null) createFirstScreen()?.let { show(it, false) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_CONTAINER_ID, containerId)
    }

    private companion object {
        const val KEY_CONTAINER_ID = "base_activity_container_id"
    }

    /** The screen shown first, from the intent. */
    abstract fun createFirstScreen(): Fragment?

    /** The first screen ended with [result]. */
    open fun onResult(result: Bundle) {}

    fun show(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(containerId, fragment)
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }

    fun setLoading(isLoading: Boolean) {
        loading.visibility = if (isLoading) View.VISIBLE else View.GONE
    }

    fun finishWithResult(result: Bundle) {
        if (isFinishing) return
        onResult(result)
        finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val screen = supportFragmentManager.findFragmentById(containerId) as? BaseBindingFragment<*, *>
        if (screen == null) {
            @Suppress("DEPRECATION") super.onBackPressed()
            return
        }
        if (!screen.isCancelableOnBack) return
        screen.onUpdate(true, false)
        if (!isFinishing && screen.isAdded) screen.navigateBackWithResult(bundleOf("is_back" to true), true)
    }
}
