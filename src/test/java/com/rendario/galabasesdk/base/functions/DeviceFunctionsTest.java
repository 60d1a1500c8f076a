/*
 * Exercises the device-facing functions on top of `FunctionTestBase`, with Robolectric shadows
 * standing in for sensors, connectivity, location, geocoding, alarms and notifications. Some
 * functions answer directly through the value `call` returns; others answer later through a named
 * callback awaited by name, where a count waits for a later arrival. The geocoder shadow is
 * declared for the whole class, and one test adds a descriptor shadow so sockets can be bound.
 * Tests arrange device state through the shadows first, then call the function, and then trigger
 * the system side: a sensor event, a network callback, a location fix or an alarm broadcast.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.provider.Settings;

import com.rendario.galabasesdk.base.GalaActivityManager;
import com.rendario.galabasesdk.base.GalaBaseSdkManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = DeviceFunctionsTest.SaigonGeocoder.class)
public class DeviceFunctionsTest extends FunctionTestBase {
    private static final String LOCATION = "on_base_call_back_sdk_get_location_info";

    /** The geocoder service: positions near 10.8N 106.7E are in Ho Chi Minh City, others unknown. */
    @Implements(Geocoder.class)
    public static class SaigonGeocoder {
        /**
         * Knows only positions within 0.5 degrees of 10.8, 106.7 on both axes: 10.78, 106.70 gets
         * one address, while latitude -40 gets an empty list.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            if (Math.abs(latitude - 10.8) > 0.5 || Math.abs(longitude - 106.7) > 0.5) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.US);
            address.setCountryName("Vietnam");
            address.setAdminArea("Ho Chi Minh City");
            address.setLocality("District 1");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void gyroscopeChangesReachTheGameWhileRegistered() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        ChangeGyroscopeStateFunction function = (ChangeGyroscopeStateFunction) GalaBaseSdkManager
                .getGalaBaseSdkManagerInstance().getGalaBaseSdkFunction(FUNCTION_CHANGEGYROSCOPE);
        call(FUNCTION_CHANGEGYROSCOPE, "true");
        // "true" registers nothing while the device has no gyroscope.
        assertFalse("no gyroscope, nothing registered", sensors.hasListener(function.mySensorEventListener));
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        // The flag is read in any letter case.
        call(FUNCTION_CHANGEGYROSCOPE, "TRUE");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{1.5f, -2f, 0.25f}).setTimestamp(42L).build());
        // Values are written as JSON numbers, so -2f appears as -2, under the keys x, y, z and
        // "TimeStamp".
        assertEquals("{\"x\":1.5,\"y\":-2,\"z\":0.25,\"TimeStamp\":42}", await("gala_base_sdk_gyroscope_change"));
        call(FUNCTION_CHANGEGYROSCOPE, "false");
        assertFalse(sensors.hasListener(function.mySensorEventListener));
        // Null data returns an empty string.
        assertEquals("", call(FUNCTION_CHANGEGYROSCOPE, null));
    }

    @Test
    public void networkInfoMonitoringAndSocketBinding() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        // The active network is set to report only a VPN transport.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);
        // Empty data returns both flags as strings, a known key returns only that flag, and an
        // unknown key returns "{}".
        assertEquals("{\"isProxy\":\"false\",\"isVpn\":\"true\"}", call(FUNCTION_GET_NETWORK_INFO, ""));
        assertEquals("{\"isVpn\":\"true\"}", call(FUNCTION_GET_NETWORK_INFO, "isVpn"));
        assertEquals("{}", call(FUNCTION_GET_NETWORK_INFO, "isWifi"));

        ShadowConnectivityManager connectivity = shadowOf(cm);
        call(FUNCTION_START_NETWORK_MONITORING, "");
        // The one callback that monitoring registered.
        ConnectivityManager.NetworkCallback callback = connectivity.getNetworkCallbacks().iterator().next();
        callback.onAvailable(ShadowNetwork.newInstance(100));
        // A time-like number, "{#}", then the type and id of the network that came up; a loss
        // reports "0" in that place.
        assertTrue(await("on_base_call_back_network_state_change").matches("\\d+\\{#\\}cellular:100"));
        callback.onLost(ShadowNetwork.newInstance(100));
        assertTrue(await("on_base_call_back_network_state_change", 2).matches("\\d+\\{#\\}0"));
        // binding needs both values, and a cellular network that is up
        assertEquals("", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0}"));
        // The cellular network was lost above, so even a complete request returns "".
        assertEquals("", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0,\"fd\":3}"));
        call(FUNCTION_STOP_NETWORK_MONITORING, "");
        // Stopping the monitor unregisters its callback.
        assertFalse(connectivity.getNetworkCallbacks().contains(callback));
    }

    @Test
    @Config(shadows = host.Device.Descriptors.class)  // the kernel's answer: only an open descriptor can be bound
    public void aSocketIsBoundToTheCellularNetworkOnceItIsUp() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        call(FUNCTION_START_NETWORK_MONITORING, "");
        Network cellular = ShadowNetwork.newInstance(100);
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(cellular);
        try (SocketChannel socket = SocketChannel.open()) {
            // Reads the real channel's descriptor number through the JDK's internal `getFDVal`
            // method.
            Method fd = socket.getClass().getMethod("getFDVal");
            fd.setAccessible(true);
            assertEquals("true", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0,\"fd\":" + fd.invoke(socket) + "}"));
        }
        // The descriptor is not open, so this bind is not counted: the network keeps exactly one
        // bound socket.
        assertEquals("", call(FUNCTION_BIND_SOCKET, "{\"networkType\":0,\"fd\":987654}"));  // no such descriptor
        assertEquals(1, shadowOf(cellular).boundSocketCount());
    }

    @Test
    public void appAndDeviceFacts() throws Exception {
        // Returns the version name for the app's own package, and "" for a package that is not
        // installed.
        assertEquals("3.0.123", call(FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, activity.getPackageName()));
        assertEquals("", call(FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, "no.such.app"));
        JSONObject info = new JSONObject((String) call(FUNCTION_GETDEVICEIDINFO,
                "{\"galaPhoneInfos\":\"SysVersion{#}GameVersion{#}System{#}Imei{#}HasSimCard{#}GAID{#}Unknown\"}"));
        assertEquals("{\"SysVersion\":\"" + Build.VERSION.RELEASE + "\",\"GameVersion\":\"3000123\",\"System\":\"android\","
                + "\"Imei\":\"000000000000000\",\"HasSimCard\":\"true\",\"GAID\":\"\"}", info.toString());
        // A list of only separators, or data that is not JSON, both give "{}".
        assertEquals("{}", call(FUNCTION_GETDEVICEIDINFO, "{\"galaPhoneInfos\":\"{#}\"}"));
        assertEquals("{}", call(FUNCTION_GETDEVICEIDINFO, "SysVersion"));
        // attribution needs its module's switch
        assertEquals("{}", call(FUNCTION_GET_ATTRIBUTION_DATA, "Adjust"));
        call(FUNCTION_GET_SIGNATURE_INFO, "");
        // The signature arrives as a callback, "unknown" here.
        assertEquals("unknown", await("on_base_call_back_signature_info"));
    }

    @Test
    public void patchCleansUpOrReportsTheFailure() throws Exception {
        // With an empty `newApkPath`, the leftover new.apk in the external files folder is
        // deleted.
        File old = new File(activity.getExternalFilesDir(null), "new.apk");
        assertTrue(old.createNewFile());
        call(FUNCTION_GALA_PATCH, "{\"patchPath\":\"/x.patch\",\"newApkPath\":\"\"}");
        assertFalse(old.exists());
        File out = new File(activity.getCacheDir(), "out.apk");
        assertTrue(out.createNewFile());
        call(FUNCTION_GALA_PATCH, "{\"patchPath\":\"/x.patch\",\"newApkPath\":\"" + out + "\"}");
        // An output file that already exists fails at once with this message.
        assertEquals("文件已存在", await("on_base_call_back_patch_fail"));
        Thread.sleep(100);
        // After 100 ms there is still exactly one failure callback, so that case is reported once.
        assertEquals(1, all("on_base_call_back_patch_fail").size());
        // once the file is gone, the patcher's own code (the stand-in patcher: -1)
        assertTrue(out.delete());
        call(FUNCTION_GALA_PATCH, "{\"patchPath\":\"/x.patch\",\"newApkPath\":\"" + out + "\"}");
        assertEquals("-1", await("on_base_call_back_patch_fail", 2));
        // Without `patchPath` the call returns "" and reports nothing; the count stays at 2.
        assertEquals("", call(FUNCTION_GALA_PATCH, "{\"newApkPath\":\"" + out + "\"}"));
        Thread.sleep(100);
        assertEquals(2, all("on_base_call_back_patch_fail").size());
        call(FUNCTION_CLOSE_APP, "");
        // Closing the app finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLocationFixBecomesCountryProvinceAndCity() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is on, matching the fix's provider.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(10.78);
        fix.setLongitude(106.70);
        // Called before the fix is simulated so its location request is already waiting; idling
        // the main looper delivers the fix and the geocoder reply.
        call(FUNCTION_GET_LOCATION_INFO, "");
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals("{\"data\":{\"country\":\"Vietnam\",\"province\":\"Ho Chi Minh City\",\"city\":\"District 1\"},"
                + "\"code\":0,\"message\":\"\"}", await(LOCATION));
        call(FUNCTION_GET_LOCATION_INFO, "");
        fix.setLatitude(-40);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        // A fix the geocoder cannot place is answered with code 1.
        assertEquals(1, new JSONObject(await(LOCATION, 2)).getInt("code"));
    }

    @Test
    public void aRefusedLocationIsReportedAndOpensTheAppSettings() throws Exception {
        // No location permission is granted, so the call requests it under
        // `REQUEST_CODE_GET_LOCATION_INFO`.
        call(FUNCTION_GET_LOCATION_INFO, "");
        assertEquals(GetLocationInfoFunction.REQUEST_CODE_GET_LOCATION_INFO, shadowOf(activity).getLastRequestedPermission().requestCode);
        GalaActivityManager.onRequestPermissionsResult(activity, GetLocationInfoFunction.REQUEST_CODE_GET_LOCATION_INFO,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{-1});
        // A refusal reports code 1001 and opens the app's details settings page.
        assertEquals(1001, new JSONObject(await(LOCATION)).getInt("code"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void deviceTokenComesOnceTheGameActivityStarts() throws Exception {
        String info = "{\"galaPhoneInfos\":\"DeviceIdToken{#}System\"}";
        // Before the activity starts, the token is an empty string.
        assertEquals("", new JSONObject((String) call(FUNCTION_GETDEVICEIDINFO, info)).getString("DeviceIdToken"));
        // the game activity's start initialises YiDun with the config's app id and fetches the token
        GalaActivityManager.onCreate(activity);
        String token = "";
        // Polls up to 100 times 20 ms, two seconds in all, for the token to appear.
        for (int i = 0; i < 100 && token.isEmpty(); i++) {
            Thread.sleep(20);
            token = new JSONObject((String) call(FUNCTION_GETDEVICEIDINFO, info)).getString("DeviceIdToken");
        }
        assertFalse(token.isEmpty());
    }

    @Test
    public void futureMessagesBecomeAlarmsThatPostNotifications() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // One hour ahead, so it is in the future.
        long soon = System.currentTimeMillis() + 3_600_000L;
        // Keys are trigger times in milliseconds; values are a title and a text joined by "{#}".
        // The "1000" entry is already past and is not scheduled.
        call(FUNCTION_UPATENOTIFICATION, "{\"" + soon + "\":\"Kick-off{#}The final starts\",\"1000\":\"long gone\"}");
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // the message's alarm and the daily 06:00 reschedule
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The order of the two alarms is not assumed.
        ShadowAlarmManager.ScheduledAlarm message = scheduled.get(0).getTriggerAtMs() == soon ? scheduled.get(0) : scheduled.get(1);
        assertEquals(soon, message.getTriggerAtMs());
        // the alarm goes off: PushReceiver (manifest) shows the message
        activity.getApplication().sendBroadcast(shadowOf(message.operation).getSavedIntent());
        ShadowLooper.idleMainLooper();
        List<Notification> shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("Kick-off", shown.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("The final starts", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        // new data replaces the old alarms (a title alone is shown too); data that is not JSON
        // leaves only the daily one
        call(FUNCTION_UPATENOTIFICATION, "{\"" + (soon + 60_000L) + "\":\"Half-time{#}\"}");
        // The first message's alarm is gone once the new data arrives.
        assertTrue(alarms.getScheduledAlarms().stream().noneMatch(a -> a.getTriggerAtMs() == soon));
        alarms.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == soon + 60_000L).forEach(a ->
                activity.getApplication().sendBroadcast(shadowOf(a.operation).getSavedIntent()));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()
                .stream().anyMatch(n -> "Half-time".equals(n.extras.getString(Notification.EXTRA_TITLE))));
        // more than thirty messages are all replaced as well
        JSONObject many = new JSONObject();
        for (int i = 0; i < 35; i++) {
            many.put(String.valueOf(soon + i * 60_000L), "Match " + i);
        }
        call(FUNCTION_UPATENOTIFICATION, many.toString());
        // 35 message alarms plus the daily one gives 36.
        assertEquals(36, alarms.getScheduledAlarms().size());
        call(FUNCTION_UPATENOTIFICATION, "not json");
        // Every remaining alarm repeats daily.
        assertTrue(alarms.getScheduledAlarms().stream().allMatch(a -> a.getIntervalMs() == AlarmManager.INTERVAL_DAY));
    }
}
