/*
 * The guest's forgotten password: sends the reset request for the email entered
 * (GuestForgotPasswordUseCase), shows the outcome, and goes back with "is_success".
 */
package vng.com.sdk.internal.core.ui.fragments.forgotPassword.guestForgotPassword

import android.view.LayoutInflater
import androidx.core.os.bundleOf
import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach
import vng.com.sdk.databinding.GuestForgotPasswordBinding
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.GuestForgotPasswordUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.GuestForgotPasswordUseCaseParam
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClickListener
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment
import vng.com.sdk.internal.core.ui.base.BaseViewModel

class GuestForgotPasswordFragment :
    BaseBindingFragment<GuestForgotPasswordBinding, GuestForgotPasswordFragment.ForgotViewModel>() {

    /**
     * Holds no state, so restoreState has nothing to read; each send call builds a fresh flow from
     * the locator's use case with the game info and the email.
     */
    class ForgotViewModel : BaseViewModel() {
        override fun restoreState(savedStateHandle: SavedStateHandle) {}

        fun send(email: String): Flow<Resource<*>> {
            val locator = SdkCore.getInstance().locator
            return locator.get(GuestForgotPasswordUseCase::class.java)
                .execute(GuestForgotPasswordUseCaseParam(locator.gameInfo, email))
        }
    }

    override fun getViewModelClass(): Class<ForgotViewModel> = ForgotViewModel::class.java

    override fun createBinding(inflater: LayoutInflater): GuestForgotPasswordBinding =
        GuestForgotPasswordBinding.inflate(inflater)

    override fun setUpClickListeners() {
        binding.btnBack.setOnSafeClickListener {
            // Going back with is_success false lets the caller tell a cancelled screen from a sent
            // reset.
            navigateBackWithResult(bundleOf("is_success" to false), true)
        }
        binding.btnAgree.setOnSafeClickListener {
            // The email is trimmed, so spaces typed or pasted around it do not reach the request;
            // each press launches a new request flow.
            launchFlow(viewModel.send(binding.txtEmail.text.toString().trim()).onEach { result ->
                setLoading(result is Resource.ResourceLoading)
                // Loading shows only while the result is ResourceLoading. A success shows its
                // message and gives showDialog a callback that goes back with is_success true. A
                // failure passes null, so nothing navigates and the form stays for another try.
                when (result) {
                    is Resource.ResourceSuccess -> showDialog(result.message) {
                        navigateBackWithResult(bundleOf("is_success" to true), true)
                    }
                    is Resource.Failed -> showDialog(result.error.message, null)
                    else -> Unit
                }
            }, flowScope())
        }
    }
}
