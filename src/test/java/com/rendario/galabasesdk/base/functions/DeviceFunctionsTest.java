package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.rendario.galabasesdk.base.GalaBaseSdkManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;

import static com.rendario.galabasesdk.utils.macro.GalaSdkFunctionKeys.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceFunctionsTest {
    private Activity activity;

    private Object call(String key, String data) {
        return GameEvents.call(activity, key, data);
    }

    @Before
    public void setUp() {
        GalaContext.applicationContext = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GameEvents.clear();
    }

    @Test
    public void gyroscopeChangesReachTheGameWhileRegistered() throws Exception {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        ChangeGyroscopeStateFunction function = (ChangeGyroscopeStateFunction) GalaBaseSdkManager
                .getGalaBaseSdkManagerInstance().getGalaBaseSdkFunction(FUNCTION_CHANGEGYROSCOPE);
        call(FUNCTION_CHANGEGYROSCOPE, "true");
        assertFalse("no gyroscope, nothing registered", sensors.hasListener(function.mySensorEventListener));

        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        call(FUNCTION_CHANGEGYROSCOPE, "TRUE");
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{1.5f, -2f, 0.25f}).setTimestamp(42L).build());
        JSONObject change = new JSONObject(GameEvents.await("gala_base_sdk_gyroscope_change"));
        assertEquals(1.5, change.getDouble("x"), 1e-6);
        assertEquals(-2, change.getDouble("y"), 1e-6);
        assertEquals(0.25, change.getDouble("z"), 1e-6);
        assertEquals(42L, change.getLong("TimeStamp"));

        call(FUNCTION_CHANGEGYROSCOPE, "false");
        assertFalse(sensors.hasListener(function.mySensorEventListener));
        assertEquals("", call(FUNCTION_CHANGEGYROSCOPE, null));
    }

    @Test
    public void networkInfoAnswersTheAskedFacts() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities vpn = ShadowNetworkCapabilities.newInstance();
        shadowOf(vpn).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), vpn);

        JSONObject both = new JSONObject((String) call(FUNCTION_GET_NETWORK_INFO, ""));
        assertEquals("true", both.getString("isVpn"));
        assertEquals("false", both.getString("isProxy"));
        assertEquals("{\"isVpn\":\"true\"}", call(FUNCTION_GET_NETWORK_INFO, "isVpn"));
        assertEquals("{}", call(FUNCTION_GET_NETWORK_INFO, "isWifi"));
    }

    @Test
    public void versionOfAnInstalledPackage() {
        assertEquals("3.0.123", call(FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, activity.getPackageName()));
        assertEquals("", call(FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, "no.such.app"));
        assertEquals("", call(FUNCTION_GET_VERSION_INFO_BY_PACKAGE_NAME, ""));
    }

    @Test
    public void patchCleansUpOrReportsTheFailure() throws Exception {
        File old = new File(activity.getExternalFilesDir(null), "new.apk");
        assertTrue(old.createNewFile());
        call(FUNCTION_GALA_PATCH, "{\"patchPath\":\"/x.patch\",\"newApkPath\":\"\"}");
        assertFalse(old.exists());

        File out = new File(activity.getCacheDir(), "out.apk");
        assertTrue(out.createNewFile());
        call(FUNCTION_GALA_PATCH, "{\"patchPath\":\"/x.patch\",\"newApkPath\":\"" + out + "\"}");
        assertEquals("文件已存在", GameEvents.await("on_base_call_back_patch_fail"));
        // the patcher's own code follows (the stand-in patcher is not in the build: -1)
        assertEquals("-1", GameEvents.await("on_base_call_back_patch_fail", 2));

        assertEquals("", call(FUNCTION_GALA_PATCH, "{\"newApkPath\":\"" + out + "\"}"));
        Thread.sleep(100);
        assertEquals(2, GameEvents.all("on_base_call_back_patch_fail").size());
    }

    @Test
    public void closeAppFinishesTheGame() {
        call(FUNCTION_CLOSE_APP, "");
        assertTrue(activity.isFinishing());
    }
}
