/*
 * The SDK's own key/value store (one SharedPreferences file).
 */
package vng.com.sdk.internal.core.helper

import android.content.Context
import android.content.SharedPreferences

class Preferences(context: Context) {
    /**
     * Every instance opens the same file, "vgsdk_preferences", so values written through one
     * instance are seen by all; this file is separate from the local-push file.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("vgsdk_preferences", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean = prefs.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) {
        // apply() writes to disk in the background, but a read right after sees the new value from
        // memory.
        prefs.edit().putBoolean(key, value).apply()
    }

    fun getString(key: String, defValue: String?): String? = prefs.getString(key, defValue)

    fun putString(key: String, value: String?) {
        // Passing null removes the key, so a later getString returns defValue.
        prefs.edit().putString(key, value).apply()
    }
}
