/*
 * Collects the configuration sections of one JSON response, each under its own key, and turns them
 * into a BootInfo model through getData. Every section is nullable and the scalar fields default
 * to 0 and false, so a missing key does not fail parsing; it reaches BootInfo as null or as the
 * default. isSuccess is fixed to true, which bypasses the BaseResponse return-code check for this
 * type. The getters and setters only read or replace single fields.
 */
package vng.com.sdk.internal.core.domain.remote.responses

import com.google.gson.annotations.SerializedName
import vng.com.sdk.internal.core.data.models.AppInboxBootInfo
import vng.com.sdk.internal.core.data.models.Appsflyer
import vng.com.sdk.internal.core.data.models.Bann
import vng.com.sdk.internal.core.data.models.BootInfo
import vng.com.sdk.internal.core.data.models.InAppMessageBootInfo
import vng.com.sdk.internal.core.data.models.LocalPush
import vng.com.sdk.internal.core.data.models.LoginChannel
import vng.com.sdk.internal.core.data.models.Notify
import vng.com.sdk.internal.core.data.models.PingPlayingTime
import vng.com.sdk.internal.core.data.models.Policy13
import vng.com.sdk.internal.core.data.models.Translate

data class BootInfoResponse(
    @SerializedName("bann")
    private var bann: Bann? = null,

    @SerializedName("notify")
    private var notify: Notify? = null,

    @SerializedName("local_push")
    private var localPush: LocalPush? = null,

    @SerializedName("login_channel")
    private var loginChannel: LoginChannel? = null,

    @SerializedName("appsflyer")
    private var appsflyer: Appsflyer? = null,

    @SerializedName("translate")
    private var translate: Translate? = null,

    @SerializedName("vn_policy_13")
    private var policy13: Policy13? = null,

    @SerializedName("secure_account_status")
    private var secureAccountStatus: Int = 0,

    @SerializedName("in_app_message")
    private var inAppMessageBootInfo: InAppMessageBootInfo? = null,

    @SerializedName("app_inbox")
    private var appInboxBootInfo: AppInboxBootInfo? = null,

    @SerializedName("force")
    private var force: Boolean = false,

    @SerializedName("ping_playing_time")
    private var pingPlayingTime: PingPlayingTime? = null
) : BaseResponse<BootInfo>() {
    /**
     * Builds a new BootInfo on each call from the current field values, so earlier setter calls
     * show up in the result. The first six sections are passed by position and the rest by name.
     * The app inbox section is not passed whole: only its dismissConfig and type go through, and
     * both are null when that section is absent.
     */
    override fun getData(): BootInfo {
        // Both flags fall back to false when in_app_message is missing or null, because they are
        // declared as non-null Boolean.
        val isAppInboxSupportPill : Boolean = inAppMessageBootInfo?.isEnabled ?: false
        val isEnableAppInbox : Boolean = inAppMessageBootInfo?.isEnabled ?: false
        // The seventh constructor argument keeps BootInfo's default value
        return BootInfo(
            bann,
            notify,
            localPush,
            loginChannel,
            appsflyer,
            translate,
            policy13 = policy13,
            secureAccountStatus = secureAccountStatus,
            isAppInboxSupportPill = isAppInboxSupportPill,
            isEnableAppInbox = isEnableAppInbox,
            appInboxDismissConfig = appInboxBootInfo?.dismissConfig,
            appInboxType = appInboxBootInfo?.type,
            force = force,
            pingPlayingTime = pingPlayingTime
        )
    }

    /**
     * Always true whatever returnCode holds, so a body without any return code still counts as
     * success; toResult is still inherited unchanged.
     */
    override val isSuccess: Boolean
        get() = true

    /**
     * Each getter returns the stored reference itself, not a copy.
     */
    fun getAppInbox(): AppInboxBootInfo? = appInboxBootInfo

    fun getAppsflyer(): Appsflyer? = appsflyer

    fun getBann(): Bann? = bann

    fun getForce(): Boolean = force

    fun getInAppMessage(): InAppMessageBootInfo? = inAppMessageBootInfo

    fun getLocalPush(): LocalPush? = localPush

    fun getLoginChannel(): LoginChannel? = loginChannel

    fun getNotify(): Notify? = notify

    fun getPingPlayingTime(): PingPlayingTime? = pingPlayingTime

    fun getPolicy13(): Policy13? = policy13

    fun getSecureAccountStatus(): Int = secureAccountStatus

    fun getTranslate(): Translate? = translate

    /**
     * Each setter replaces one field and rebuilds nothing; the change appears the next time
     * getData is called.
     */
    fun setAppInbox(value: AppInboxBootInfo?) {
        appInboxBootInfo = value
    }

    fun setAppsflyer(value: Appsflyer?) {
        appsflyer = value
    }

    fun setBann(value: Bann?) {
        bann = value
    }

    fun setForce(value: Boolean) {
        force = value
    }

    fun setInAppMessage(value: InAppMessageBootInfo?) {
        inAppMessageBootInfo = value
    }

    fun setLocalPush(value: LocalPush?) {
        localPush = value
    }

    fun setLoginChannel(value: LoginChannel?) {
        loginChannel = value
    }

    fun setNotify(value: Notify?) {
        notify = value
    }

    fun setPingPlayingTime(value: PingPlayingTime?) {
        pingPlayingTime = value
    }

    fun setPolicy13(value: Policy13?) {
        policy13 = value
    }

    fun setSecureAccountStatus(value: Int) {
        secureAccountStatus = value
    }

    fun setTranslate(value: Translate?) {
        translate = value
    }
}
