/*
 * Deletes a calendar event the game created earlier, identified by its title and description, and
 * first asks for read and write calendar permission when either is missing. The payload is kept in
 * a static field so the permission callback, which runs later, can read it. The outcome goes to
 * the game as a numeric string: 0 deleted, 1 not found or failed, 1001 permission refused.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.calendar.CalendarUtils;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class DeleteCalendarEventFunction implements GalaSdkIFunction {
    /**
     * Holds the payload of the latest call; a second call before the permission answer replaces
     * it, and the callback reads whichever was stored last.
     */
    private static volatile String data;

    @Override
    public Object call(String data, Activity activity) {
        DeleteCalendarEventFunction.data = data;
        if (hasCalendarPermissions(activity)) {
            deleteCalendarEvent(activity);
            return "";
        }
        GalaPermissionRequestCoordinator.getInstance().requestPermissions(
                activity,
                new String[]{
                        Manifest.permission.WRITE_CALENDAR,
                        Manifest.permission.READ_CALENDAR
                },
                (requestActivity, result) -> {
                    // Permissions are checked again on the activity the coordinator hands back,
                    // not taken from the reported result alone.
                    if (result == GalaPermissionManager.PERMISSION_GRANTED && hasCalendarPermissions(requestActivity)) {
                        deleteCalendarEvent(requestActivity);
                    } else {
                        dispatchResult(1001);
                    }
                });
        return "";
    }

    private static void deleteCalendarEvent(Activity activity) {
        String calendarEventData = data;
        if (TextUtils.isEmpty(calendarEventData)) {
            dispatchResult(1);
            return;
        }

        boolean result = false;
        String key = "";
        try {
            JSONObject jsonObject = new JSONObject(calendarEventData);
            // The lookup key is the title and description joined with no separator, so "Raid" and
            // "at 8" give "Raidat 8"; the event id must have been saved under exactly that key.
            key = jsonObject.optString("title") + jsonObject.optString("description");
            long eventId = SharedPreferenceManager.getLong(key, -1L, activity);
            // -1 is the default when no id is stored, so an unknown event is reported as 1 without
            // touching the calendar.
            if (eventId != -1L) {
                result = CalendarUtils.deleteCalendarEventById(activity, eventId);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        if (result) {
            // The stored id is removed only after a successful delete, so a failed attempt can be
            // retried with the same title and description.
            if (!TextUtils.isEmpty(key)) {
                SharedPreferenceManager.remove(key, activity);
            }
            dispatchResult(0);
        } else {
            dispatchResult(1);
        }
    }

    private static boolean hasCalendarPermissions(Activity activity) {
        return activity != null
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
    }

    private static void dispatchResult(int result) {
        GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_sdk_delete_calendar_event", String.valueOf(result));
    }
}
