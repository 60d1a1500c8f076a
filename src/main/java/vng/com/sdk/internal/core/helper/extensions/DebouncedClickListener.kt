/*
 * Forwards a click only when intervalMillis have passed since the last forwarded click, measured
 * with SystemClock.elapsedRealtime.
 */
package vng.com.sdk.internal.core.helper.extensions

import android.os.SystemClock
import android.view.View

internal class DebouncedClickListener @JvmOverloads constructor(
    private val intervalMillis: Long = 1000L,
    private val listener: ((View) -> Unit)? = null
) :
    View.OnClickListener {
    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        // With 1000 ms, clicks at 5000, 5600 and 6000 forward only the first and third.
        if (SystemClock.elapsedRealtime() - lastClickTime >= intervalMillis) {
            lastClickTime = SystemClock.elapsedRealtime()
            listener?.invoke(v)
        }
    }
}
