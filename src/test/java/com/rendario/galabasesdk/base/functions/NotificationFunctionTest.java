package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationFunctionTest {
    private Activity activity;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    private Object call(String key, String data) {
        return GameEvents.call(activity, key, data);
    }

    @Test
    public void futureMessagesBecomeAlarmsThatPostNotifications() {
        long soon = System.currentTimeMillis() + 3_600_000L;
        call(FUNCTION_UPATENOTIFICATION, "{\"" + soon + "\":\"Kick-off{#}The final starts\",\"1000\":\"long gone\"}");
        // asked once for the notification permission (Android 13+)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the message's alarm and the daily 06:00 reschedule
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        ShadowAlarmManager.ScheduledAlarm message = scheduled.get(0).getTriggerAtMs() == soon ? scheduled.get(0) : scheduled.get(1);
        assertEquals(soon, message.getTriggerAtMs());

        // the alarm goes off: PushReceiver (manifest) shows the message
        activity.getApplication().sendBroadcast(shadowOf(message.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Kick-off", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The final starts", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // new data replaces the old alarms; data that is not JSON leaves none
        call(FUNCTION_UPATENOTIFICATION, "{\"" + (soon + 60_000L) + "\":\"Half-time\"}");
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> a.getTriggerAtMs() == soon));
        call(FUNCTION_UPATENOTIFICATION, "not json");
        assertTrue(alarms.getScheduledAlarms().stream().allMatch(a -> a.getIntervalMs() == AlarmManager.INTERVAL_DAY));
    }
}
