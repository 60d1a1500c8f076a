/*
 * The SDK's social service of one SocialType. It is valid when the outside SDK that type needs is in
 * the build (the SDK's own sign-ins, Zing ID and Apple through web pages, need none); the Meta one
 * (FACEBOOK) also shares photos: to Facebook through its share dialog, to the Instagram feed through
 * the Instagram app.
 */
package vng.com.sdk.internal.core.social

import android.app.Activity
import android.content.Intent
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil
import vng.com.sdk.core.data.models.ShareType
import vng.com.sdk.core.enums.SocialType
import vng.com.sdk.core.interfaces.SocialListener
import vng.com.sdk.internal.core.social.interfaces.Social

/**
 * Represents one social service of a given SocialType. checkValid reports whether the outside SDK
 * class that type needs can be found. Only FACEBOOK can share. Call initialize before share,
 * because the Facebook share dialog registers its callback with the CallbackManager that
 * initialize creates. Share outcomes go to the listener passed to share, not to the one held by
 * the constructor.
 */
class SocialImpl(
    override val type: SocialType,
    val listener: vng.com.sdk.internal.core.social.interfaces.SocialListener?,
) : Social {

    private var callbackManager: CallbackManager? = null

    /**
     * Names the class whose presence shows the type's outside SDK is in the build. A null value
     * means the type needs no outside SDK, and checkValid counts it as valid without any lookup.
     */
    private val sdkClass: String? = when (type) {
        SocialType.FACEBOOK -> "com.facebook.CallbackManager"
        SocialType.GOOGLE -> "com.google.android.gms.auth.api.signin.GoogleSignIn"
        SocialType.GGID -> "vn.com.quadeno.gg.ggsigninsdk.GgSignInSDK"
        SocialType.ZINGID, SocialType.APPLE -> null
    }

    /**
     * Returns (valid, reason). For example, GOOGLE without GoogleSignIn gives (false, "GOOGLE:
     * com.google.android.gms.auth.api.signin.GoogleSignIn is not in this build"). The reason is
     * empty when the type is valid.
     */
    fun checkValid(): Pair<Boolean, String> =
        if (sdkClass == null || ClassUtil.checkIfExistsClass(sdkClass)) Pair(true, "")
        else Pair(false, "$type: $sdkClass is not in this build")

    fun initialize() {
        // Only FACEBOOK gets a CallbackManager. For every other type it stays null, which never
        // matters because share rejects those types first.
        if (type == SocialType.FACEBOOK) callbackManager = CallbackManager.Factory.create()
    }

    override fun <T> share(activity: Activity, content: ShareType, listener: SocialListener<T>) {
        // Any type other than FACEBOOK fails at once with "<type> can't share". Returning the
        // listener call simply ends the function, since both return Unit.
        if (type != SocialType.FACEBOOK) return listener.onFail("$type can't share")
        when (content) {
            is ShareType.FacebookPhoto -> {
                val photo = SharePhoto.Builder().setBitmap(content.photo).setCaption(content.caption).build()
                ShareDialog(activity).apply {
                    // Maps each Facebook share outcome onto the listener. The post id is passed on
                    // as T through an unchecked cast.
                    registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                        @Suppress("UNCHECKED_CAST")
                        override fun onSuccess(result: Sharer.Result) = listener.onSuccess(result.postId as T)
                        override fun onCancel() = listener.onCancel()
                        // Uses a fixed text when Facebook's error has no message.
                        override fun onError(error: FacebookException) = listener.onFail(error.message ?: "Facebook share failed")
                    })
                }.show(SharePhotoContent.Builder().addPhoto(photo).build())
            }
            is ShareType.InstagramPhotoFeed -> {
                // Aims the add-to-feed action only at the Instagram app. The uri goes in as both
                // data and stream, with read permission granted so Instagram can open it.
                val intent = Intent("com.instagram.share.ADD_TO_FEED").setPackage("com.instagram.android")
                    .setDataAndType(content.uri, "image/*").putExtra(Intent.EXTRA_STREAM, content.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A null resolveActivity means no installed activity handles the intent, which is
                // reported as Instagram not being installed.
                if (intent.resolveActivity(activity.packageManager) == null) return listener.onFail("Instagram is not installed")
                activity.startActivity(intent)
                // Success is reported as soon as Instagram is started, with null as T. It tells
                // the caller the photo was handed to Instagram, not that it was posted.
                @Suppress("UNCHECKED_CAST")
                listener.onSuccess(null as T)
            }
        }
    }
}
