/*
 * Adds one calendar event from the game's JSON payload and reports the outcome later through the
 * on_base_call_back_sdk_add_calendar_event event, while call itself returns an empty string at
 * once. call stores the payload in a shared static field. It then adds the event immediately when
 * both calendar permissions are held, or asks GalaPermissionRequestCoordinator and adds it from
 * the callback. Result codes are 0 for success, 1 for an empty payload, a negative event id or any
 * exception, and 1001 when permission is not obtained.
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
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

@Keep
public class AddCalendarEventFunction implements GalaSdkIFunction {

    /**
     * Holds the latest argument so the static add routine can read it when it runs later from the
     * permission callback; volatile makes the write visible to whichever thread runs that
     * callback.
     */
    private static volatile String data;

    @Override
    public Object call(String argument, Activity activity) {
        data = argument;
        if (hasCalendarPermissions(activity)) {
            addCalendarEvent(activity);
        } else {
            GalaPermissionRequestCoordinator.getInstance().requestPermissions(
                    activity,
                    new String[] { "android.permission.WRITE_CALENDAR", "android.permission.READ_CALENDAR" },
                    (resultActivity, resultCode) -> {
                        // Only PERMISSION_GRANTED with both calendar permissions now granted proceeds;
                        // every other outcome reports 1001 to the game.
                        if (resultCode == GalaPermissionManager.PERMISSION_GRANTED
                                && hasCalendarPermissions(resultActivity)) {
                            addCalendarEvent(resultActivity);
                        } else {
                            dispatchResult(1001);
                        }
                    }
            );
        }
        return "";
    }

    private static void addCalendarEvent(Activity activity) {
        // The shared field is read once into a local so the whole run works on one payload.
        String payload = data;
        if (TextUtils.isEmpty(payload)) {
            dispatchResult(1);
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(payload);
            String title = jsonObject.optString("title");
            String description = jsonObject.optString("description");
            // Missing times fall back to 0 through optLong, and a missing minuteAhead becomes -1;
            // all of these reach CalendarUtils unchanged.
            long startTimeMillis = jsonObject.optLong("startTimeMillis");
            long endTimeMillis = jsonObject.optLong("endTimeMillis");
            int minuteAhead = jsonObject.optInt("minuteAhead", -1);

            // Title and description joined form the preference key that remembers the last event
            // id created for them, e.g. "Raid" and " at 8" give "Raid at 8". Sending the same pair
            // again deletes the stored event before adding the new one.
            String eventKey = title + description;
            long previousEventId = SharedPreferenceManager.getLong(eventKey, -1L, activity);
            if (previousEventId != -1) {
                CalendarUtils.deleteCalendarEventById(activity, previousEventId);
            }

            long newEventId = CalendarUtils.addCalendarEvent(
                    activity,
                    title,
                    description,
                    startTimeMillis,
                    endTimeMillis,
                    minuteAhead
            );

            // A negative id means no event was inserted; the stored id stays as it was and the
            // game gets 1.
            if (newEventId < 0) {
                dispatchResult(1);
                return;
            }

            // The new id is saved only after a successful add, so the next call with the same
            // title and description can delete this event.
            SharedPreferenceManager.putLong(eventKey, newEventId, activity);

            dispatchResult(0);
        } catch (Exception e) {
            GalaLogManager.e(e);
            dispatchResult(1);
        }
    }

    private static boolean hasCalendarPermissions(Activity activity) {
        // A null activity counts as not permitted, and both WRITE_CALENDAR and READ_CALENDAR must
        // be granted.
        return activity != null
                && ActivityCompat.checkSelfPermission(activity, "android.permission.WRITE_CALENDAR") == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, "android.permission.READ_CALENDAR") == PackageManager.PERMISSION_GRANTED;
    }

    private static void dispatchResult(int code) {
        GalaBaseSdkInteractionHelper.dispatchEventToGame(
                "on_base_call_back_sdk_add_calendar_event",
                String.valueOf(code)
        );
    }
}
