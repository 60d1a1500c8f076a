/*
 * What a screen hands back to whoever waits for its result: a value, a message (an error when no
 * value came) and extras such as "login_mode".
 */
package vng.com.sdk.internal.core.broadcastReceiver

import android.os.Bundle

class PageEvent<out T>(
    val value: T? = null,
    val message: String? = null,
    val extras: Bundle? = null,
)
