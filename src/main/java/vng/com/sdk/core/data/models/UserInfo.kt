/*
 * The signed-in account as the SDK keeps it: identity, session and the social login it came from.
 * Java reads userId and sessionId as plain fields. The record is Serializable, so it can travel in
 * a Bundle between screens.
 */
package vng.com.sdk.core.data.models

import java.io.Serializable

import vng.com.sdk.core.enums.Store
import vng.com.sdk.internal.core.data.models.GGIDAuthInfo
import vng.com.sdk.internal.core.enums.LoginType

/**
 * Information of the logged-in user
 */
class UserInfo : Serializable {

    /**
     * User ID
     */
    @JvmField
    var userId: String? = null

    /**
     * Session token of the account server
     */
    @JvmField
    var sessionId: String? = null

    /**
     * How the user logged in
     */
    var loginType: LoginType = LoginType.UNKNOWN

    var displayName: String? = null
    var openId: String? = null
    var socialID: String? = null
    var oauthen: String? = null
    var tokenForBusiness: String? = null
    var avatarUrl: String? = null
    var emailInternal: String? = null

    /**
     * True when the account is bound, false for a guest
     */
    var map: Boolean = false
    var store: Store? = null
    var sdkCountry: String? = null

    /**
     * Epoch milliseconds of the last session update, 0 when never
     */
    var lastUpdateSession: Long = 0L
    var registerExtInfoList: List<*>? = null

    /**
     * The sign-in service's tokens, null before the first sign-in
     */
    var ggAuthInfo: GGIDAuthInfo? = null

    /**
     * Fills every field this user lacks (null, blank, 0, UNKNOWN or empty) with the value [other]
     * holds, and keeps the rest. Used when a login type logs in again over its stored record.
     */
    fun copy(other: UserInfo): UserInfo {
        copySocial(other)
        userId = userId.or(other.userId)
        sessionId = sessionId.or(other.sessionId)
        if (loginType == LoginType.UNKNOWN) loginType = other.loginType
        displayName = displayName.or(other.displayName)
        openId = openId.or(other.openId)
        emailInternal = emailInternal.or(other.emailInternal)
        map = map || other.map
        store = store ?: other.store
        sdkCountry = sdkCountry.or(other.sdkCountry)
        if (lastUpdateSession == 0L) lastUpdateSession = other.lastUpdateSession
        if (registerExtInfoList.isNullOrEmpty()) registerExtInfoList = other.registerExtInfoList
        ggAuthInfo = ggAuthInfo ?: other.ggAuthInfo
        return this
    }

    /**
     * Fills only the values of the social login that this user lacks from [other]: socialID,
     * oauthen, tokenForBusiness and avatarUrl. The account server's reply to an update does not
     * carry them, so they are taken from the user that was sent.
     */
    fun copy2(other: UserInfo): UserInfo {
        copySocial(other)
        return this
    }

    private fun copySocial(other: UserInfo) {
        socialID = socialID.or(other.socialID)
        oauthen = oauthen.or(other.oauthen)
        tokenForBusiness = tokenForBusiness.or(other.tokenForBusiness)
        avatarUrl = avatarUrl.or(other.avatarUrl)
    }

    private fun String?.or(fallback: String?): String? = if (isNullOrBlank()) fallback else this

    /** The old gtsdk model, filled by identical JSON field names. */
    /** The login type as events report it ("guest", "facebook", ...). */
    fun loginTypeForTracking(): String = loginType.label()

    internal fun toOldUserInfo(): vng.com.gtsdk.core.model.UserInfo =
        vng.com.sdk.internal.core.helper.gson.GsonUtils.fromJson(
            vng.com.sdk.internal.core.helper.gson.GsonUtils.toJson(this), vng.com.gtsdk.core.model.UserInfo::class.java
        )!!

    override fun toString(): String = "UserInfo(userId=$userId, loginType=$loginType, displayName=$displayName)"
}
