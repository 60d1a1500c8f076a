/*
 * Base of the SDK's screens: inflates the screen's binding, makes its view model, injects it, then
 * runs the screen's steps (views, labels, clicks, state, web view, content ready). A screen opened
 * by [navigate] goes back to its opener with a result; the first screen of the host activity ends
 * the activity with it.
 */
package vng.com.sdk.internal.core.ui.base

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import vng.com.sdk.R
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.di.components.InjectionComponent
import vng.com.sdk.internal.core.helper.nav.NavRequest

abstract class BaseBindingFragment<VB : ViewBinding, VM : ViewModel> : Fragment() {
    private var _binding: VB? = null
    val binding: VB get() = _binding ?: throw IllegalStateException("No view yet")

    lateinit var viewModel: VM
        private set

    private var scope: CoroutineScope? = null

    /** Set by the opener's [navigate]; null for the host activity's first screen. */
    internal var navRequest: NavRequest? = null

    open val isCancelableOnBack: Boolean get() = true
    open val startDestinationId: Int? get() = null
    open val shouldShowBottomBar: Boolean get() = true

    open fun getTitleResId(): Int? = null

    abstract fun getViewModelClass(): Class<VM>

    /** The binding of the screen; a screen overrides this or [inflateBinding]. */
    open fun createBinding(inflater: LayoutInflater): VB = inflateBinding(inflater)

    open fun inflateBinding(inflater: LayoutInflater): VB = throw IllegalStateException("${javaClass.simpleName} has no binding")

    open fun inject(injectionComponent: InjectionComponent) {}

    @get:JvmName("baseActivityOrNull")
    val baseActivity: BaseActivity<*, *>? get() = activity as? BaseActivity<*, *>

    fun getBaseActivity(): Activity? = activity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = createBinding(inflater)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        viewModel = ViewModelProvider(this)[getViewModelClass()]
        (viewModel as? BaseViewModel)?.restoreState(SavedStateHandle.createHandle(null, arguments))
        inject(InjectionComponent(SdkCore.getInstance().locator.graph))
        setupViews()
        underlineLabel()
        setUpClickListeners()
        observeState()
        loadAndSetupWebView()
        onContentReady()
    }

    override fun onDestroyView() {
        scope?.cancel()
        scope = null
        super.onDestroyView()
        _binding = null
    }

    open fun setupViews() {}
    open fun underlineLabel() {}
    open fun setUpClickListeners() {}
    open fun observeState() {}
    open fun loadAndSetupWebView() {}
    open fun onContentReady() {}

    /** Called by the host when the user leaves the screen with back. */
    open fun onUpdate(isForce: Boolean, isExecutePending: Boolean) {}

    fun flowScope(): CoroutineScope = scope ?: throw IllegalStateException("No view yet")

    fun launchFlow(flow: Flow<*>, scope: CoroutineScope) {
        flow.launchIn(scope)
    }

    fun setLoading(isLoading: Boolean) {
        baseActivity?.setLoading(isLoading)
    }

    fun setContentVisible(visible: Boolean) {
        view?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /** Shows [message] with one OK button; [onClose] runs when the dialog goes. */
    fun showDialog(message: String?, onClose: (() -> Unit)?) {
        val context = activity ?: return
        AlertDialog.Builder(context)
            .setMessage(message)
            .setPositiveButton(R.string.ok, null)
            .setOnDismissListener { onClose?.invoke() }
            .show()
    }

    /** Opens [fragment] over this screen; its result goes to [request]'s action. */
    fun navigate(fragment: Fragment, request: NavRequest) {
        (fragment as? BaseBindingFragment<*, *>)?.navRequest = request
        pendingRequests[fragment] = request
        baseActivity?.show(fragment, true)
    }

    /** Goes back to the opener with [result]; the first screen ends the host activity with it. */
    fun navigateBackWithResult(result: Bundle, isClose: Boolean) {
        val request = navRequest ?: pendingRequests.remove(this)
        val host = baseActivity
        if (request != null && host != null) {
            host.supportFragmentManager.popBackStack()
            request.action.onResult(request.action.name, result)
        } else {
            host?.finishWithResult(result)
        }
    }

    fun update(result: Bundle, isClose: Boolean) = navigateBackWithResult(result, isClose)

    open class BaseWebChromeClient(val activity: Activity?) : WebChromeClient() {
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }
    }

    /** Keeps the pages the web view opens inside it. */
    open class WebViewClientImpl : WebViewClient() {
        @Deprecated("Deprecated in Java")
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = false
    }

    companion object {
        private val pendingRequests = java.util.WeakHashMap<Fragment, NavRequest>()
    }
}
