/*
 * Small helpers of the SDK's screens: sizes, clicks, tints, strings and overlay windows.
 */
package vng.com.sdk.internal.core.helper.extensions

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.view.WindowManager
import androidx.core.graphics.drawable.DrawableCompat
import vng.com.sdk.internal.core.helper.AsyncValue

fun dpToPx(dp: Int): Int = (dp * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

/** A click handler that drops a second click within a second of the first. */
fun View.setOnSafeClickListener(listener: (View) -> Unit) = setOnClickListener(DebouncedClickListener(listener = listener))

fun View.setOnSafeClick(listener: (View) -> Unit) = setOnSafeClickListener(listener)

fun View.setOnClick(listener: (View) -> Unit) = setOnSafeClickListener(listener)

/** A tinted copy of this drawable. */
fun Drawable.tint(color: Int): Drawable? = DrawableCompat.wrap(mutate()).also { DrawableCompat.setTint(it, color) }

fun resolveString(resId: Int): String = resId.getString()

fun getStringResource(resId: Int): String = resId.getString()

fun logE(throwable: Throwable) {
    Log.e("VNGSDK", throwable.message, throwable)
}

/** Runs [callback] with the value now, if there is one. */
fun <T : Any> AsyncValue<T>.onSuccess(callback: (T) -> Unit) {
    currentValue()?.let(callback)
}

fun WindowManager.addOverlayView(view: View, params: WindowManager.LayoutParams) = addView(view, params)

/** Removes [view]'s window; one already gone with its activity's windows is passed over. */
fun WindowManager.removeOverlayView(view: View) {
    if (view.parent != null) removeView(view)
}

fun WindowManager.updateOverlayView(view: View, params: WindowManager.LayoutParams) = updateViewLayout(view, params)

/** This time (ms) as [pattern] says, in the device's zone. */
fun Long.format(pattern: String): String = java.text.SimpleDateFormat(pattern, java.util.Locale.getDefault()).format(java.util.Date(this))
