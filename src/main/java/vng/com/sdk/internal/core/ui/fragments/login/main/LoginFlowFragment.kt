/*
 * The login flow: waits for the boot config (loading it when there is none), then either goes on
 * with the stored user or shows the login buttons; a chosen channel logs in through the auth
 * platform. A user goes through the policy-13 dialog when the boot config asks for it; the result
 * (user, or the error's message) is sent to the login receiver and the host closes.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import com.rendario.totalfootball.sea.R as AppR
import vng.com.sdk.R
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.broadcastReceiver.BroadcastHelper
import vng.com.sdk.internal.core.broadcastReceiver.PageEvent
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.awaitValue
import vng.com.sdk.internal.core.payment.createDialogButton
import vng.com.sdk.internal.core.ui.base.BaseActivity
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment
import vng.com.sdk.internal.core.ui.base.BaseDialog
import vng.com.sdk.internal.core.ui.dialogs.policy13.Policy13Dialog

class LoginFlowFragment : BaseBindingFragment<LoginFlowFragment.FlowBinding, LoginViewModel>() {

    class FlowBinding(private val root: FrameLayout) : ViewBinding {
        override fun getRoot(): View = root
    }

    private val containerId = View.generateViewId()

    /** The stored user's channel to go on with, or UNKNOWN to show the buttons. */
    private val loginType: LoginType
        get() = (arguments?.getSerializable(ARG_LOGIN_TYPE) as? LoginType) ?: LoginType.UNKNOWN

    override val isCancelableOnBack: Boolean get() = true

    override fun getViewModelClass(): Class<LoginViewModel> = LoginViewModel::class.java

    override fun createBinding(inflater: LayoutInflater): FlowBinding =
        FlowBinding(FrameLayout(inflater.context).apply { id = containerId })

    override fun onContentReady() {
        viewModel.flow = this
        start()
    }

    override fun onDestroyView() {
        if (viewModel.flow === this) viewModel.flow = null
        super.onDestroyView()
    }

    /** The back key ends the flow as cancelled. */
    override fun onUpdate(isForce: Boolean, isExecutePending: Boolean) {
        completeLogin(baseActivity, null, getString(R.string.needLoginToUseFeatureMessage))
    }

    fun start() {
        flowScope().launch {
            val locator = SdkCore.getInstance().locator
            val config = awaitValue(locator.gameConfig)
            if (config.bootInfo != null) {
                GameConfigBootHandler(this@LoginFlowFragment, loginType)(config)
                return@launch
            }
            viewModel.loadBoot().collect { result ->
                setLoading(result is Resource.ResourceLoading)
                when (result) {
                    is Resource.ResourceSuccess -> handleBootInfo(result.data, loginType)
                    is Resource.Failed -> showError(result.error, true)
                    else -> Unit
                }
            }
        }
    }

    suspend fun handleBootInfo(bootInfo: BootInfo, type: LoginType) {
        viewModel.bootInfo = bootInfo
        if (type == LoginType.UNKNOWN) {
            showButtons()
        } else {
            UserConfigHandler(this)(awaitValue(SdkCore.getInstance().locator.userConfig))
        }
    }

    fun showButtons() {
        if (!isAdded) return
        childFragmentManager.beginTransaction().replace(containerId, LoginButtonsFragment()).commit()
    }

    fun onLoginTypeSelected(type: LoginType) {
        launchFlow(viewModel.login(type).onEach { result ->
            setLoading(result is Resource.ResourceLoading)
            when (result) {
                is Resource.ResourceSuccess -> proceedWithUser(result.data)
                is Resource.FailureResource -> showError(result.error, true)
                is Resource.Failed -> showError(result.error, false)
                else -> Unit
            }
        }, flowScope())
    }

    /** Goes on with [userInfo]; with none, shows [message] (if any) and the buttons. */
    fun proceedWithUser(userInfo: UserInfo? = null, message: String? = null) {
        val activity = baseActivity ?: return
        if (userInfo == null) {
            message?.let { showDialog(it, null) }
            showButtons()
            return
        }
        if (viewModel.shouldShowPolicy(userInfo)) {
            viewModel.awaitingPolicy(userInfo)
            val dialog = Policy13Dialog(activity)
            dialog.listener = Policy13DialogListener(dialog, activity, userInfo, this, "")
            dialog.show()
        } else {
            completeLogin(activity, userInfo, "")
        }
    }

    /** Sends the result to the login receiver and closes the host. */
    fun completeLogin(activity: BaseActivity<*, *>?, userInfo: UserInfo?, message: String) {
        val context = activity ?: context ?: return
        if (userInfo != null) SdkCore.getInstance().locator.onLoginSuccess(userInfo, true)
        BroadcastHelper.instance(context).sendEvent(
            PageEvent(userInfo, message.ifEmpty { null }, arguments), LOGIN_ACTION
        )
        (context as? Activity)?.takeIf { !it.isFinishing }?.finish()
    }

    /**
     * Shows [error]. A retryable one offers Retry and Close (a network failure is reported and
     * shown as such); another offers OK (back to the choice) and Details.
     */
    fun showError(error: ErrorDetail, isRetryable: Boolean) {
        val activity = baseActivity ?: return
        viewModel.lastError = error
        val handlers: List<Pair<String, (BaseDialog.DialogButton) -> Unit>> = if (isRetryable) listOf(
            getString(AppR.string.sdkRetry) to PresenterRetryClickHandler(this),
            getString(AppR.string.sdkClose) to (if (viewModel.bootInfo == null) NetworkErrorClickHandler(this) else PresenterErrorClickHandler(this)),
        ) else listOf(
            getString(R.string.ok) to PresenterActionClickHandler(this),
            getString(AppR.string.sdkDetails) to PresenterDetailsClickHandler(this),
        )
        val buttons = handlers.mapIndexed { index, (label, _) ->
            createDialogButton(BaseDialog.ButtonLabel(label), -1, index == 0, BaseDialog.DialogButton(index))
        }
        val dialog = ErrorDialog(activity, error.message, buttons)
        dialog.listener = object : BaseDialog.DialogClickListener {
            override fun onClick(dialog: BaseDialog<*, *>, simpleButton: BaseDialog.DialogButton) {
                dialog.dismiss()
                handlers[simpleButton.getId()].second(simpleButton)
            }
        }
        dialog.show()
    }

    class ErrorDialog(context: android.content.Context, message: String?, buttons: List<BaseDialog.ButtonSpec>) :
        BaseDialog<ErrorDialog, BaseDialog.DialogClickListener>(context, message, null, buttons)

    companion object {
        /** The action the login result is sent under (LoginResultReceiver's key). */
        const val LOGIN_ACTION = "login_result"
        const val ARG_LOGIN_TYPE = "login_type"
    }
}
