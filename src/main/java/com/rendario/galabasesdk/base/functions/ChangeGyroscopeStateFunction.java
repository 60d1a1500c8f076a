/*
 * Turns gyroscope updates on or off for the game. The argument "true", in any letter case,
 * registers a listener through GyroscopeUtils, and any other value unregisters it. The listener
 * packs each reading into JSON and dispatches it as gala_base_sdk_gyroscope_change.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.deviceCapability.GyroscopeUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

@Keep
public class ChangeGyroscopeStateFunction implements GalaSdkIFunction {

    /**
     * One listener object per function instance is passed to both register and unregister, so an
     * unregister names the same object that this instance registered.
     */
    MySensorEventListener mySensorEventListener = new MySensorEventListener();

    @Override
    public Object call(String data, Activity activity) {
        GyroscopeUtils gyroscopeUtils = new GyroscopeUtils(activity);
        try {
            // A null data throws NullPointerException here, which the catch logs before call
            // returns an empty string.
            if (data.equalsIgnoreCase("true")) {
                gyroscopeUtils.registerListener(mySensorEventListener);
            } else {
                gyroscopeUtils.unRegisterListener(mySensorEventListener);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }

    /**
     * 陀螺仪监听
     */
    class MySensorEventListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // values[0], [1] and [2] are sent as x, y and z, and the event timestamp as TimeStamp,
            // e.g. {"x":0.1,"y":0.0,"z":-0.2,"TimeStamp":...}.
            float[] values = event.values;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("x", values[0]);
                jsonObject.put("y", values[1]);
                jsonObject.put("z", values[2]);
                jsonObject.put("TimeStamp", event.timestamp);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_gyroscope_change",
                        jsonObject.toString());
            } catch (Exception e) {
                GalaLogManager.e(e);
            }
        }

        /**
         * Accuracy changes are ignored.
         */
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
