/*
 * The game's listeners of the SDK screens' results (inbox, rewards, in-app messages, account
 * screens), each called by the receiver of that screen.
 */
package vng.com.sdk.core.interfaces

import vng.com.sdk.core.data.models.UserInfo

interface AppInboxListener {
    fun onComplete()
}

interface CheckHasRewardListener {
    fun onSuccess(hasReward: Boolean)

    fun onError(message: String)
}

interface InAppMessageListener {
    fun onComplete()

    fun onPending()
}

interface ManageAccountListener {
    fun onSwitchAccountSuccess(userInfo: UserInfo)

    fun onBoundAccountSuccess(userInfo: UserInfo)

    fun onClose()
}

interface BindAccountListener {
    fun onBoundAccountSuccess(userInfo: UserInfo)

    fun onClose()
}

interface SwitchAccountListener {
    fun onSwitchAccountSuccess(userInfo: UserInfo)

    fun onClose()
}
