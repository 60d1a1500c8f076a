/*
 * What to share and where: a photo with a caption to Facebook, or a photo file to the Instagram
 * feed.
 */
package vng.com.sdk.core.data.models

import android.graphics.Bitmap
import android.net.Uri

/**
 * Content to share to a social network
 */
sealed class ShareType {

    /**
     * A photo with a caption, shared to Facebook
     */
    class FacebookPhoto(val caption: String, val photo: Bitmap) : ShareType()

    /**
     * A photo file, shared to the Instagram feed
     */
    class InstagramPhotoFeed(val uri: Uri) : ShareType()
}
