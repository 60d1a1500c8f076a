/*
 * The device screen's edges in pixels, for sizing overlays.
 */
package vng.com.sdk.internal.core.helper

import android.content.res.Resources

object ScreenMetrics {
    private val metrics get() = Resources.getSystem().displayMetrics

    fun longEdge(): Int = maxOf(metrics.widthPixels, metrics.heightPixels)

    fun shortEdge(): Int = minOf(metrics.widthPixels, metrics.heightPixels)
}
