/*
 * Builds the URL of a web support page and delivers it through a callback instead of a return
 * value. getLink takes user id and login type from this object's fields when both are set.
 * Otherwise it waits for the current user and SDK config. buildLink then waits for the game
 * config, signs the user id, login type and timestamp, and adds the query parameters.
 */
package vng.com.sdk.core.data.models

import android.os.Build
import java.net.URLEncoder
import vng.com.sdk.internal.core.SdkCore
import vng.com.sdk.internal.core.data.models.GameInfo
import vng.com.sdk.internal.core.data.models.ModelInfoImpl
import vng.com.sdk.internal.core.domain.remote.executors.PublisherConfig
import vng.com.sdk.internal.core.helper.Logger2
import vng.com.sdk.internal.core.helper.ValueBlock
import vng.com.sdk.internal.core.helper.extensions.observe
import vng.com.sdk.internal.core.helper.extensions.observeNonNull
import vng.com.sdk.internal.core.helper.extensions.timestamp
import vng.com.sdk.internal.core.helper.gson.GsonUtils
import vng.com.sdk.internal.core.helper.lib352.ServerSigner

/** @suppress */
open class CustomerSupportInfo(
    var userId: String? = null,
    var loginType: String? = null,
    var roleName: String? = null,
    var level: String? = null,
    var guild: String? = null,
    var serverId: String? = null,
    var content: String? = null
) : ModelInfoImpl() {

    /**
     * Each value is URL-encoded from its string form, so a null field appears in the URL as the
     * text null. Note that level is sent under the name level, and serverId under serverid.
     */
    private fun buildLink(gameInfo: GameInfo, userId: String, loginType: String, callback: (String) -> Unit) {
        SdkCore.container().gameConfig.observe(ValueBlock(onValue = {
            val ts = timestamp()
            val language = it.language()
            val sig = ServerSigner.sign(arrayOf(userId, loginType, ts))
            val urlLink = String.format(PublisherConfig.setting(PublisherConfig.KEY_SUPPORT_URL), gameInfo.gameId()).trimEnd('/')
            val platform = "android"
            val userToken = it.token()
            val pn = SdkCore.container().context().packageName
            val deviceId = it.deviceId()
            val rolename = roleName
            val server = level
            val guild = guild
            val content = content
            val serverId = serverId
            val gameId = gameInfo.gameId()
            val countryCode = it.ipInfo()?.countryCode()
            val gameVersion = gameInfo.gameVersion()
            val deviceInfo = hashMapOf("os" to "Android", "model" to "${Build.BRAND} - ${Build.MODEL}", "version" to Build.VERSION.RELEASE)
            val deviceIdEx = it.customDeviceId()?.takeIf { id -> id.trim().isNotEmpty() }
            var link = "$urlLink"
            link += "/?do=Cskh.show&token=${enc(userToken)}&accType=${enc(loginType)}&userId=${enc(userId)}&os=$platform"
            link += "&packageName=${enc(pn)}&deviceId=${enc(deviceId)}&rolename=${enc(rolename)}&level=${enc(server)}&guild=${enc(guild)}"
            link += "&content=${enc(content)}&serverid=${enc(serverId)}&sig=${enc(sig)}&ts=${enc(ts)}&gameID=${enc(gameId)}"
            link += "&lang=${enc(language)}&country_login=${enc(countryCode)}&game_version=${enc(gameVersion)}&device_info=${enc(GsonUtils.toJson(deviceInfo))}"
            link += "&device_id=${enc(deviceIdEx ?: "")}"
            Logger2.log(Logger2.Tag.defaultTag(), "Generated link: $link")
            callback(link)
        }))
    }

    private fun enc(value: Any?): String = URLEncoder.encode(value.toString(), "UTF-8")

    /**
     * Requires game info to be loaded already, because of the !! on gameInfo.
     */
    fun getLink(callback: (String) -> Unit) {
        val gameInfo = SdkCore.container().gameInfo().get()
        if (userId != null && loginType != null)
            buildLink(gameInfo!!, userId!!, loginType!!) { callback(it) }
        else {
            // Runs only after both userConfig and gameConfig hold non-null values.
            SdkCore.container().userConfig.observeNonNull(SdkCore.container().gameConfig) { userConfig, sdkConfig ->
                userConfig.userInfo()?.apply {
                    // An explicit loginType wins. Otherwise the value is the tracking login type,
                    // an underscore and the country code; with type abc and country VN that gives
                    // abc_VN, and a missing country gives abc_null.
                    val finalLoginType = this@CustomerSupportInfo.loginType ?: "${loginTypeForTracking()}_${sdkConfig.ipInfo()?.countryCode()}"
                    // The explicit field wins, then userId as resolved inside this apply scope,
                    // then an empty string.
                    val finalUserId = this@CustomerSupportInfo.userId ?: userId ?: ""
                    buildLink(gameInfo!!, finalUserId, finalLoginType) { callback(it) }
                } ?: callback("")
            }
        }
    }
}
