/*
 * The guest recovery form's work: the recovery request (RecoveryGuestUseCase), whose results go out
 * on [recoveryResult], whether the boot config offers guest login, and storing the recovered user.
 */
package vng.com.sdk.internal.core.ui.fragments.recoveryGuest

import androidx.lifecycle.SavedStateHandle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import vng.com.sdk.core.data.models.UserInfo
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.RecoveryGuestUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.RecoveryGuestUseCaseParam
import vng.com.sdk.internal.core.enums.LoginType
import vng.com.sdk.internal.core.helper.extensions.updateValue
import vng.com.sdk.internal.core.ui.base.BaseViewModel

class RecoveryGuestViewModel : BaseViewModel() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val results = MutableSharedFlow<Resource<*>>(extraBufferCapacity = 16)
    private val locator get() = SdkCore.getInstance().locator

    val recoveryResult: Flow<Resource<*>> get() = results

    override fun restoreState(savedStateHandle: SavedStateHandle) {}

    fun recover(email: String, password: String) {
        val useCase = locator.get(RecoveryGuestUseCase::class.java)
        scope.launch {
            useCase.execute(RecoveryGuestUseCaseParam(email, password, locator.gameInfo)).collect { results.emit(it) }
        }
    }

    /** True when the boot config offers guest login. */
    fun isGuestAllowed(): Boolean =
        locator.gameConfig.currentValue()?.bootInfo?.loginChannel?.items?.any { it.loginType == LoginType.GUEST } == true

    /** Stores [userInfo] as the current user, then runs [onDone]. */
    fun login(userInfo: UserInfo, onDone: () -> Unit) {
        scope.launch {
            locator.userConfig.updateValue {
                it.userInfo = userInfo
                it.setUserByLoginType(userInfo.loginType, userInfo)
            }
            onDone()
        }
    }

    override fun onCleared() {
        scope.cancel()
    }
}
