/*
 * Wraps an IM event as JSON with "imType" set to the enum constant's name and "imData" set to the
 * data, with null becoming "". It then sends the JSON to the game under the event name
 * gala_base_call_im_sdk_event. Failures are only logged, and the one-argument overload sends an
 * empty data string.
 */
package com.rendario.galabasesdk.utils.dispatch;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaIMEventType;

import org.json.JSONObject;

public class IMDispatch {
    public static void dispatchIMEvent(GalaIMEventType type, String data) {
        try {
            JSONObject json = new JSONObject();
            json.put("imType", type.name());
            json.put("imData", data == null ? "" : data);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_call_im_sdk_event", json.toString());
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }

    public static void dispatchIMEvent(GalaIMEventType type) {
        dispatchIMEvent(type, "");
    }
}
