/*
 * The login flow's state and work: the boot config's login channels as rows of buttons, a login
 * through the auth platform (CreateUserFromSocialUseCase), the policy-13 check and record, and
 * what the error dialogs' buttons do.
 */
package vng.com.sdk.internal.core.ui.fragments.login.main

import androidx.lifecycle.SavedStateHandle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import vng.com.sdk.core.data.models.SocialUserInfo
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.ErrorDetail
import vng.com.sdk.internal.core.data.models.ItemData
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.AcceptPolicyTrackingUseCase
import vng.com.sdk.internal.core.domain.usecases.BootUseCase
import vng.com.sdk.internal.core.domain.usecases.CreateUserFromSocialUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.AcceptPolicyTrackingUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.BootInfoUseCaseParam
import vng.com.sdk.internal.core.domain.usecases.interfaces.CreateUserFromSocialUseCaseParam
import vng.com.sdk.internal.core.enums.AnalyticsEvent
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.platform.AuthPlatform
import vng.com.sdk.internal.core.ui.base.BaseViewModel

/**
 * Lives longer than the fragment's view: flow is set in onContentReady and cleared in
 * onDestroyView only if it still points at that fragment, so dialog callbacks that arrive with no
 * screen attached return early.
 */
class LoginViewModel : BaseViewModel(), LoginPresenter {
    /** The screen the dialogs act on; set while it shows. */
    internal var flow: LoginFlowFragment? = null

    /**
     * A null bootInfo means the boot config was not loaded here, and performAction, retry and
     * shouldShowPolicy each branch on that.
     */
    var bootInfo: BootInfo? = null
    /**
     * Stored by login so that retry can repeat the same channel.
     */
    var lastLoginType: LoginType? = null
    /**
     * Set by showError before its dialog shows; showDetails, performAction and notifyNetworkError
     * read it.
     */
    var lastError: ErrorDetail? = null
    var policyAgreed: Boolean = false
        private set
    /**
     * The user waiting on the policy dialog; onPolicyAgreed records acceptance under this user's
     * id.
     */
    private var agreedUser: UserInfo? = null

    private val locator get() = SdkCore.getInstance().locator

    override fun restoreState(savedStateHandle: SavedStateHandle) {}

    /** The login channels of the boot config by priority, one row per priority, each by order. */
    fun getButtonRows(): List<List<ItemData>> {
        // Falls back to the cached game config's boot info; with no items at all there are no
        // rows.
        val items = (bootInfo ?: locator.gameConfig.currentValue()?.bootInfo)?.loginChannel?.items ?: return emptyList()
        // Example: (priority, order) pairs (2,1), (1,3), (1,2) sort to (1,2), (1,3), (2,1) and
        // group into rows [(1,2),(1,3)] and [(2,1)]; groupBy keeps first-seen key order, so rows
        // come in ascending priority.
        return items.sortedWith(compareBy<ItemData> { it.priority }.thenBy { it.order })
            .groupBy { it.priority }.values.toList()
    }

    /**
     * Only the game id is sent; LoginFlowFragment passes a success to handleBootInfo, which stores
     * it in bootInfo.
     */
    internal fun loadBoot(): Flow<Resource<BootInfo>> =
        locator.get(BootUseCase::class.java).execute(BootInfoUseCaseParam(requestParams = mapOf("game_id" to locator.gameInfo.gameId)))

    /** Signs in with [type]; the sign-in pages first get the boot config's channels and the SDK's language (else the device's). */
    internal fun login(type: LoginType): Flow<Resource<UserInfo>> {
        lastLoginType = type
        // The auth platform gets the channels and language before the use case runs.
        locator.get(AuthPlatform::class.java).run {
            setLoginChannels((bootInfo ?: locator.gameConfig.currentValue()?.bootInfo)?.loginChannel?.items)
            setLanguage(locator.gameConfig.currentValue()?.language() ?: Locale.getDefault().language)
        }
        return locator.get(CreateUserFromSocialUseCase::class.java)
            .execute(CreateUserFromSocialUseCaseParam(SocialUserInfo(loginType = type), locator.gameInfo))
    }

    fun shouldShowPolicy(userInfo: UserInfo): Boolean {
        // With no boot config loaded, there is no policy check and the user goes straight to
        // completeLogin.
        val boot = bootInfo ?: return false
        return locator.get(AcceptPolicyTrackingUseCase::class.java).shouldShowPolicyDialog(boot, userInfo.userId)
    }

    fun awaitingPolicy(userInfo: UserInfo) {
        agreedUser = userInfo
    }

    /**
     * policyAgreed is set even with no waiting user, but the tracking call needs a user id. It
     * runs on a fresh IO scope that is not cancelled with this view model, and its result is not
     * collected anywhere.
     */
    override fun onPolicyAgreed() {
        policyAgreed = true
        val userId = agreedUser?.userId ?: return
        val params = HashMap<String, Any>()
        params["userID"] = userId
        locator.get(AcceptPolicyTrackingUseCase::class.java).execute(AcceptPolicyTrackingUseCaseParam(params))
            .launchIn(CoroutineScope(Dispatchers.IO))
    }

    /**
     * A null user still yields the userID and login_type keys, with null values.
     */
    override fun policyParams(userInfo: UserInfo?, choice: AnalyticsEvent.PolicyChoice): HashMap<String, Any?> =
        hashMapOf("userID" to userInfo?.userId, "login_type" to userInfo?.loginType?.name, "choice" to choice.value)

    override fun setPolicyAgreed(agreed: Boolean) {
        policyAgreed = agreed
    }

    /**
     * Without boot config there are no buttons to go back to, so the flow ends with the last
     * error's message (completeLogin turns an empty one into no message); otherwise the buttons
     * show again.
     */
    override fun performAction() {
        val screen = flow ?: return
        if (bootInfo == null) screen.completeLogin(screen.baseActivity, null, lastError?.message ?: "") else screen.showButtons()
    }

    /**
     * Adds the code in brackets, so message Timeout with code 408 shows as Timeout (408).
     */
    override fun showDetails() {
        val error = lastError ?: return
        flow?.showDialog("${error.message} (${error.errorCode})", null)
    }

    override fun notifyNetworkError() {
        lastError?.report()
    }

    /**
     * With no boot config, or no channel chosen yet, retry restarts the whole flow from the boot
     * step; otherwise it repeats the login with the last channel.
     */
    override fun retry() {
        val screen = flow ?: return
        val type = lastLoginType
        if (bootInfo == null || type == null) screen.start() else screen.onLoginTypeSelected(type)
    }
}
