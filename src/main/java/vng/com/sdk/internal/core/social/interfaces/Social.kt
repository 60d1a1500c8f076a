/*
 * One social service of the SDK (see [vng.com.sdk.core.enums.SocialType]), made and kept by
 * SocialManager once it is valid.
 */
package vng.com.sdk.internal.core.social.interfaces

import android.app.Activity
import vng.com.sdk.core.data.models.ShareType
import vng.com.sdk.core.enums.SocialType

interface Social {
    val type: SocialType

    /** Shares [content] from [activity]; the outcome goes to [listener]. */
    fun <T> share(activity: Activity, content: ShareType, listener: vng.com.sdk.core.interfaces.SocialListener<T>)
}
