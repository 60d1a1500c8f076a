/*
 * Builds the login screen from rows of buttons that the view model supplies once content is ready.
 * Each row becomes a horizontal LinearLayout, and margins keep a gap between neighbouring buttons.
 * Items whose login type is UNKNOWN get no view. A tap on any other button is passed as the
 * selected login type to the parent LoginFlowFragment, if the parent is one.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import vng.com.sdk.databinding.FragmentMainLoginBinding
import vng.com.sdk.internal.core.data.models.LoginButtonMode
import vng.com.sdk.internal.core.di.components.InjectionComponent
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.dpToPx
import vng.com.sdk.internal.core.helper.extensions.setOnSafeClickListener
import vng.com.sdk.internal.core.ui.base.BaseBindingFragment

class LoginButtonsFragment : BaseBindingFragment<FragmentMainLoginBinding, LoginViewModel>() {
    override fun inflateBinding(inflater: LayoutInflater): FragmentMainLoginBinding {
        return FragmentMainLoginBinding.inflate(inflater)
    }

    override val isCancelableOnBack: Boolean
        get() = false

    override fun getViewModelClass(): Class<LoginViewModel> {
        return LoginViewModel::class.java
    }

    override fun getTitleResId(): Int? {
        return -1
    }

    override fun inject(injectionComponent: InjectionComponent) {
        injectionComponent.inject(this)
    }

    override fun onContentReady() {
        super.onContentReady()
        binding.run {
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Without a base activity no rows are built, and the container's visibility is left as
            // the layout sets it.
            val context = getBaseActivity() ?: return

            viewModel.getButtonRows().forEach { buttons ->
                val rowLayout = LinearLayout(context).apply {
                    orientation = LinearLayout.HORIZONTAL
                }

                // Each button is 40 dp tall with weight 1, so the buttons in a row share its
                // width.
                buttons.forEachIndexed { index, itemData ->
                    val params = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dpToPx(40),
                        1f
                    )
                    // A row with one button keeps these margins: 4 dp above and below, and none at
                    // the sides.
                    val marginPx = dpToPx(4)
                    params.setMargins(0, marginPx, 0, marginPx)

                    // Add margins based on position in row
                    if (buttons.size > 1) {
                        // In a row of three, the first button gets 4 dp on its right and the last
                        // gets 4 dp on its left, so each outer button sits 4 dp from the middle
                        // one.
                        when (index) {
                            0 -> {
                                // First button in multi-button row
                                // Add margin to the right to create space between buttons
                                params.setMargins(0, marginPx, marginPx, marginPx)
                            }

                            buttons.size - 1 -> {
                                // Last button in multi-button row
                                // Add margin to the left to create space between buttons
                                params.setMargins(marginPx, marginPx, 0, marginPx)
                            }

                            else -> {
                                // Middle button in row
                                // Add margin on top/bottom only
                                params.setMargins(0, marginPx, 0, marginPx)
                            }
                        }
                    }

                    val loginType = itemData.loginType
                    // UNKNOWN types are dropped before any view is created, and a null result from
                    // create also skips the item.
                    loginType.takeIf { it != LoginType.UNKNOWN }
                        ?.let { LoginButtonMode.create(itemData.mode, context, loginType = itemData.loginType) }
                        ?.let { button ->
                            rowLayout.addView(button, params)
                            button.loginButtonMode = itemData.mode

                            // Each listener captures its own item's loginType, so a tap reports
                            // the type of the button that was tapped.
                            button.setOnSafeClickListener { onLoginButtonClicked(loginType = loginType, it) }
                        }
                }

                // The row is added even if every item in it was skipped.
                lltContent.addView(rowLayout, layoutParams)
            }

            // The container is shown only after all rows are in place.
            lltContent.visibility = View.VISIBLE
        }
    }


    companion object {
        /**
         * If the parent is not a LoginFlowFragment nothing happens, and the clicked view is not
         * used.
         */
        private fun LoginButtonsFragment.onLoginButtonClicked(loginType: LoginType, view: View) {
            (parentFragment as? LoginFlowFragment)?.onLoginTypeSelected(loginType)
        }
    }
}
