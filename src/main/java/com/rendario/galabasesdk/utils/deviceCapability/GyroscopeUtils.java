/*
 * Wraps the activity's SensorManager so that a caller's SensorEventListener can be attached to the
 * default gyroscope at game-rate delivery and detached later. Callers should pass the same
 * listener object to registerListener and unRegisterListener.
 */
package com.rendario.galabasesdk.utils.deviceCapability;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * Registers and unregisters a listener on the gyroscope sensor.
 */
public class GyroscopeUtils {
    private final SensorManager sensorManager;

    public GyroscopeUtils(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void registerListener(SensorEventListener listener) {
        // A missing sensor service and a device with no gyroscope both end here with an error log
        // and no registration, so the listener never gets events.
        Sensor gyroscope = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (gyroscope == null) {
            GalaLogManager.LogE("设备没有陀螺仪");
            return;
        }
        sensorManager.registerListener(listener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    public void unRegisterListener(SensorEventListener listener) {
        // This removes the listener from every sensor it is registered on, not just the gyroscope.
        if (sensorManager != null) {
            sensorManager.unregisterListener(listener);
        }
    }
}
