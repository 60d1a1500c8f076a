/*
 * Drives a guest-account recovery form: the user enters an email and password, the view model's
 * recover call runs, and each emitted Resource is turned into a dialog whose close action decides
 * what happens next. While a request is pending, both this form and the parent fragment's content
 * are hidden; error paths and the dialog close action make them visible again. A successful
 * recovery either logs the guest in and returns the UserInfo to the caller, or returns a
 * "dcform_redirect" flag. setupViews wires the inputs, and observeState reacts to
 * viewModel.recoveryResult.
 */
package vng.com.sdk.internal.core.ui.fragments.recoveryGuest

import android.graphics.Paint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import androidx.core.os.bundleOf
import kotlinx.coroutines.flow.onEach
import vng.com.sdk.R
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.databinding.RecoveryGuestFormBinding
import vng.com.sdk.internal.core.data.models.RecoveryGuest
import vng.com.sdk.internal.core.di.components.InjectionComponent
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.currentStore
import vng.com.sdk.internal.core.helper.extensions.getStringResource
import vng.com.sdk.internal.core.helper.extensions.isNotBlank
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClickListener
import vng.com.sdk.internal.core.helper.nav.NavAction
import vng.com.sdk.internal.core.helper.nav.NavRequest
import vng.com.sdk.internal.core.payment.createDialogButton
import vng.com.sdk.internal.core.ui.dialogs.DialogHelper
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment
import vng.com.sdk.internal.core.ui.base.BaseDialog
import vng.com.sdk.internal.core.ui.fragments.forgotPassword.guestForgotPassword.GuestForgotPasswordFragment

internal class RecoveryGuestFragment :
    BaseBindingFragment<RecoveryGuestFormBinding, RecoveryGuestViewModel>() {

    // <editor-fold desc="Recovery Events">

    private fun submitRecovery() {
        (parentFragment as? BaseBindingFragment<*, *>)?.setContentVisible(false)
        // The form and the parent's content stay hidden until restoreForm or the forgot-password
        // result makes them visible again.
        binding.root.visibility = View.GONE

        // The raw field text is sent untrimmed, while loginGuest later reads the email trimmed.
        val email = binding.txtEmail.text.toString()
        val password = binding.txtPassword.text.toString()
        viewModel.recover(email, password)
    }

    /**
     * Called after every edit in either field, so the agree button is enabled only while both
     * email and password hold non-blank text.
     */
    private fun updateButtonState() {
        binding.btnAgree.isEnabled =
            binding.txtEmail.text.isNotBlank() && binding.txtPassword.text.isNotBlank()
    }

    /**
     * Undoes submitRecovery: it makes the parent's content and this form visible again.
     */
    private fun restoreForm() {
        (parentFragment as? BaseBindingFragment<*, *>)?.setContentVisible(true)
        binding.root.visibility = View.VISIBLE
    }

    // </editor-fold>

    // <editor-fold desc="Recovery Listeners">

    override fun setupViews() {

        super.setupViews()

        // Both watchers ignore the before and during callbacks and only recheck the button once an
        // edit has been applied.
        binding.txtEmail.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }
        })

        binding.txtPassword.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }
        })

        binding.btnAgree.setOnSafeClickListener {
            // Handle recovery button click
            submitRecovery()
        }

        binding.btnBack.setOnSafeClickListener {
            // The "is_back" flag lets the receiver tell a user cancel apart from the "user_info"
            // and "dcform_redirect" results sent elsewhere in this file.
            val result = Bundle().apply { putBoolean("is_back", true) }
            navigateBackWithResult(result, true)
        }

        // Navigation goes through the parent fragment, so the forgot-password screen is hosted
        // there rather than inside this form.
        binding.lblForgot.setOnClickListener {
            (parentFragment as? BaseBindingFragment<*, *>)?.navigate(
                GuestForgotPasswordFragment(), NavRequest(
                    NavAction("open_forgot_pass") { _, result ->
                        if (result?.getBoolean("is_success") == true) {
                            // Only a result carrying "is_success" true brings this form back into
                            // view; any other result leaves the visibility as it was.
                            binding.root.visibility = View.VISIBLE
                        }
                    }
                )
            )
        }
    }

    override fun underlineLabel() {

        super.underlineLabel()

        binding.lblForgot.paintFlags =
            binding.lblForgot.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }

    // </editor-fold>

    // <editor-fold desc="Recovery Observers">

    override fun observeState() {

        super.observeState()

        // Runs once per emission on flowScope. The loading flag is set from the emission type
        // first, so it also turns off for every non-loading result.
        launchFlow(viewModel.recoveryResult.onEach { result ->

            setLoading(result is Resource.ResourceLoading)

            val buttons = arrayOf(
                createDialogButton(
                    BaseDialog.ButtonLabel(getStringResource(R.string.ok)),
                    -1,
                    false,
                    BaseDialog.DialogButton(0)
                ).withBackground(R.drawable.sdk_diablog_button)
            )

            // A ResourceDialog result gets the single OK button built above, and closing it
            // restores the hidden views.
            if (result is Resource.ResourceDialog) DialogHelper.show(buttons) {
                restoreForm()
            }

            // The empty message and null action are what showDialog receives for any result that
            // none of the branches below handles.
            var dialogMessage: String? = ""
            var onCloseDialog: (() -> Unit)? = null

            if (result is Resource.ResourceSuccess) {

                val messageCode = result.code
                // The code is read before markConsumed is called, and the message choice below
                // depends on it.
                result.markConsumed()

                val data = result.data as RecoveryGuest

                // A non-empty session id, or a view model that disallows guests, leads to the
                // login path. For example, an empty sessionId with guests allowed falls to the
                // else branch and redirects instead.
                if (!data.sessionId.isNullOrEmpty() || !viewModel.isGuestAllowed()) {

                    dialogMessage = when (messageCode) {

                        // Code 1 uses the bundled success text; every other code shows the
                        // server-provided message.
                        1 -> getStringResource(R.string.recoveryGuestSuccessfullyMessage)

                        2 -> data.message

                        else -> data.message
                    }

                    // Login only runs when the success dialog is closed, using the trimmed email
                    // currently in the field. Null fields become empty strings.
                    onCloseDialog = {

                        val displayName = data.displayName ?: ""
                        val userId = data.userID ?: ""
                        val sessionId = data.sessionId ?: ""
                        val email = binding.txtEmail.text.trim().toString()
                        val sdkCountry = data.sdkCountry ?: ""

                        loginGuest(displayName, userId, sessionId, email, sdkCountry)
                    }
                } else {
                    // This key equals dcFormRedirectKey.
                    onCloseDialog = {
                        navigateBackWithResult(bundleOf("dcform_redirect" to true), true)
                    }
                }
            }

            // Error, failure and cancellation are handled the same way: the error's message is
            // shown, and closing the dialog restores the form so the user can retry.
            if (result is Resource.ErrorResource) {
                dialogMessage = result.error.message
                onCloseDialog = {
                    restoreForm()
                }
            }

            if (result is Resource.FailureResource) {
                dialogMessage = result.error.message
                onCloseDialog = {
                    restoreForm()
                }
            }

            if (result is Resource.CancelledResource) {
                dialogMessage = result.error.message
                onCloseDialog = {
                    restoreForm()
                }
            }

            if (result !is Resource.ResourceLoading && result !is Resource.ResourceDialog) {
                showDialog(message = dialogMessage, onClose = onCloseDialog)
            }

        }, flowScope())
    }

    // </editor-fold>

    // <editor-fold desc="Recovery Overrides">

    override fun getViewModelClass(): Class<RecoveryGuestViewModel> =
        RecoveryGuestViewModel::class.java

    /**
     * A value of -1 is passed as the start destination id.
     */
    override val startDestinationId: Int?
        get() = -1

    override val shouldShowBottomBar: Boolean
        get() = false

    override fun createBinding(inflater: LayoutInflater): RecoveryGuestFormBinding =
        RecoveryGuestFormBinding.inflate(layoutInflater)

    override fun inject(injectionComponent: InjectionComponent) =
        injectionComponent.inject(this)

    // </editor-fold>

    // <editor-fold desc="Recovery Helpers">

    private fun loginGuest(
        displayName: String,
        userId: String,
        sessionId: String,
        email: String,
        sdkCountry: String
    ) {
        // Builds a guest session record with lastUpdateSession stamped in epoch milliseconds at
        // the moment of login.
        val info = UserInfo()
        info.loginType = LoginType.GUEST
        info.displayName = displayName
        info.userId = userId
        info.sessionId = sessionId
        info.lastUpdateSession = System.currentTimeMillis()
        info.emailInternal = email
        info.map = true
        info.store = currentStore()
        info.sdkCountry = sdkCountry

        // The record is returned to the caller under "user_info" only from the login callback, so
        // it is not sent unless the view model invokes that callback.
        viewModel.login(info) {
            navigateBackWithResult(bundleOf("user_info" to info), true)
        }
    }

    // </editor-fold>

    companion object {
        /**
         * This is the key placed in the redirect result when a recovery succeeds without a session
         * on a guest-allowed setup.
         */
        const val dcFormRedirectKey = "dcform_redirect"
    }
}
