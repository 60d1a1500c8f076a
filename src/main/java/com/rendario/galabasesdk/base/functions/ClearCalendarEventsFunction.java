/*
 * Deletes calendar events before a given time from the game's JSON payload and reports through
 * on_base_call_back_sdk_clear_calendar_events, while call returns an empty string at once. As in
 * AddCalendarEventFunction, the argument is kept in a static field. The delete runs at once when
 * both calendar permissions are held, or from the permission callback otherwise. Codes are 0 when
 * CalendarUtils reports success, 1 for an empty payload, a false result or an exception, and 1001
 * when permission is not obtained.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.calendar.CalendarUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

@Keep
public class ClearCalendarEventsFunction implements GalaSdkIFunction {

    /**
     * Latest argument, read by clearCalendarEvents, possibly later from the permission callback;
     * volatile makes the write visible to the thread that runs it.
     */
    private static volatile String data;

    @Override
    public Object call(String argument, Activity activity) {
        data = argument;
        if (hasCalendarPermissions(activity)) {
            clearCalendarEvents(activity);
        } else {
            GalaPermissionRequestCoordinator.getInstance().requestPermissions(
                    activity,
                    new String[] { "android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR" },
                    (resultActivity, resultCode) -> {
                        // Only PERMISSION_GRANTED with both calendar permissions now granted proceeds;
                        // anything else reports 1001.
                        if (resultCode == GalaPermissionManager.PERMISSION_GRANTED
                                && hasCalendarPermissions(resultActivity)) {
                            clearCalendarEvents(resultActivity);
                        } else {
                            dispatchResult(1001);
                        }
                    }
            );
        }
        return "";
    }

    private static void clearCalendarEvents(Activity activity) {
        String payload = data;
        if (TextUtils.isEmpty(payload)) {
            dispatchResult(1);
            return;
        }

        // Starts false so a parse error or an exception from CalendarUtils ends in code 1.
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(payload);
            // A missing startTimeMillis is passed to CalendarUtils as -1.
            long startTimeMillis = jsonObject.optLong("startTimeMillis", -1L);
            result = CalendarUtils.deleteCalendarEventsBeforeTime(activity, startTimeMillis);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        if (result) {
            dispatchResult(0);
        } else {
            dispatchResult(1);
        }
    }

    private static boolean hasCalendarPermissions(Activity activity) {
        // A null activity counts as not granted, and both calendar permissions must be granted.
        return activity != null
                && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;
    }

    private static void dispatchResult(int code) {
        GalaBaseSdkInteractionHelper.dispatchEventToGame(
                "on_base_call_back_sdk_clear_calendar_events",
                String.valueOf(code)
        );
    }
}
