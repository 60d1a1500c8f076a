/*
 * The alarms of the local pushes: ids kept in the SDK's preferences, one broadcast alarm each
 * (action "<package>.LOCAL_PUSH", extra "message").
 */
package vng.com.sdk.internal.core.helper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import vng.com.sdk.internal.core.SdkCore

object AlarmManagerHelper {
    private const val FILE = "vgsdk_local_push"
    private const val KEY_IDS = "alarm_ids"
    private const val EXTRA_MESSAGE = "message"

    private fun context(): Context = SdkCore.getInstance().getAppContext()

    private fun prefs() = context().getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun pendingIntent(id: Int, message: String?, flags: Int): PendingIntent? {
        val ctx = context()
        // The action is the app's package followed by ".LOCAL_PUSH", and setPackage limits
        // delivery to this app's own receivers.
        val intent = Intent(ctx.packageName + ".LOCAL_PUSH").setPackage(ctx.packageName)
        if (message != null) intent.putExtra(EXTRA_MESSAGE, message)
        // The id is the request code, so each id maps to one PendingIntent; FLAG_IMMUTABLE is
        // added to whatever flags the caller passes.
        return PendingIntent.getBroadcast(ctx, id, intent, flags or PendingIntent.FLAG_IMMUTABLE)
    }

    @JvmStatic
    fun loadAlarmIds(): List<Int> =
        prefs().getStringSet(KEY_IDS, emptySet())!!.mapNotNull { it.toIntOrNull() }

    @JvmStatic
    fun setAlarm(id: Int, message: String, delayMs: Long) {
        val manager = context().getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // FLAG_UPDATE_CURRENT puts the new message on an existing PendingIntent for this id, and
        // AlarmManager.set with a matching PendingIntent replaces the earlier alarm.
        val pi = pendingIntent(id, message, PendingIntent.FLAG_UPDATE_CURRENT) ?: return
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi)
        // The stored ids form a set, so scheduling the same id twice keeps one entry.
        val ids = loadAlarmIds().map { it.toString() }.toMutableSet().apply { add(id.toString()) }
        prefs().edit().putStringSet(KEY_IDS, ids).apply()
    }

    @JvmStatic
    fun cancelAlarm(id: Int) {
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancelling an
        // unknown id does nothing. Extras take no part in matching, so a null message is enough.
        // The id stays in the stored set after this call.
        val pi = pendingIntent(id, null, PendingIntent.FLAG_NO_CREATE) ?: return
        (context().getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        pi.cancel()
    }

    @JvmStatic
    fun clearAlarmIds() {
        // This removes only the id list, while clearAlarmData empties the whole file; neither one
        // cancels a scheduled alarm.
        prefs().edit().remove(KEY_IDS).apply()
    }

    @JvmStatic
    fun clearAlarmData() {
        prefs().edit().clear().apply()
    }
}
