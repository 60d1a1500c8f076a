/*
 * The support center, where the player can ask for help. A game configured for the support SDK
 * (AIHelp) hands the player and the role to it (the core's AIHelpUseCase), which then opens its
 * page; any other game opens the publisher's support web page for the role (CustomerSupportInfo's
 * link) in the SDK's web view.
 */
package vng.com.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject
import vng.com.sdk.core.data.models.AIHelpApiConfig
import vng.com.sdk.core.data.models.AIHelpUserInfo
import vng.com.sdk.core.data.models.CustomerSupportInfo
import vng.com.sdk.core.data.models.VGSDKError
import vng.com.sdk.core.data.models.VGSDKSupportInfo
import vng.com.sdk.core.interfaces.VGSDKSupportCenterListener
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.domain.requests.AIHelpApiConfigRequest
import vng.com.sdk.internal.core.domain.requests.AIHelpRequest
import vng.com.sdk.internal.core.domain.requests.AIHelpUserRequest
import vng.com.sdk.internal.core.domain.resources.Resource
import vng.com.sdk.internal.core.domain.usecases.AIHelpUseCase
import vng.com.sdk.internal.core.domain.usecases.interfaces.AIHelpUseCaseParam

/**
 * Per call, takes the support web page route when the game's AIHelp entry is missing or not
 * enabled, otherwise feeds the player's data to the AIHelp use case; onAction is never called
 * here.
 */
object VGSDKSupport {

    /**
     * The Main dispatcher puts listener.onError on the main thread, and the SupervisorJob keeps
     * one failed launch from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @JvmStatic
    fun openSupportCenter(info: VGSDKSupportInfo, listener: VGSDKSupportCenterListener) {
        val locator = SdkCore.getInstance().locator
        // The != true test sends a null aiHelp entry down the web page route as well as a disabled
        // one.
        if (locator.gameInfo.aiHelp()?.isEnabled() != true) {
            val page = CustomerSupportInfo(null, null, info.roleName, info.level, info.guild, info.serverId, info.content)
            PASS.openSupportPage(page, {}, listener::onClosed) { listener.onError(VGSDKError(it)) }
            return
        }
        val user = locator.userInfo
        // org.json drops a key put with a null value, so a missing level, guild or content is
        // simply absent from the custom data.
        val custom = JSONObject().put("level", info.level).put("guild", info.guild).put("content", info.content)
        // With no signed-in user, the id, display name and login type become empty strings.
        val userInfo = AIHelpUserInfo.Builder()
            .setUserID(user?.userId.orEmpty())
            .setDisplayName(user?.displayName.orEmpty())
            .setLoginType(user?.loginType?.name.orEmpty())
            .setRoleID(locator.currentGameContext?.roleId)
            .setRoleName(info.roleName)
            .setServerID(info.serverId)
            .setCustomData(custom)
            .build()
        val useCase = locator.get(AIHelpUseCase::class.java)
        scope.launch {
            // User info is sent first, then a default API config, and each request waits for the
            // one before it.
            for (request in listOf(AIHelpUserRequest(userInfo), AIHelpApiConfigRequest(AIHelpApiConfig.Builder().build()))) {
                // first skips loading emissions and suspends until a settled result arrives.
                val result = useCase.execute(AIHelpUseCaseParam<AIHelpRequest>(request)).first { it !is Resource.ResourceLoading }
                if (result !is Resource.ResourceSuccess<*>) {
                    // Any non-success ends the loop, so a failed user request means the config
                    // request is never sent; the text is the Failed error's message, else the
                    // result's toString.
                    listener.onError(VGSDKError((result as? Resource.Failed<*>)?.error?.message ?: result.toString()))
                    return@launch
                }
            }
        }
    }
}
