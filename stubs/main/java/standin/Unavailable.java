// Shared part of the stand-ins for the optional channel modules (outside sign-in, billing, share, ad,
// analytics and crash services that this build does not carry): each call is logged and answered
// "not available" through the event its caller listens to. Nothing here grants a login or a payment.
package standin;

import android.util.Log;

import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;

import org.json.JSONObject;

public final class Unavailable {
    private static final String TAG = "StandIn";
    public static final String MESSAGE = "service not available in this build";

    private Unavailable() {
    }

    public static void log(String module, String call) {
        Log.w(TAG, module + "." + call + ": " + MESSAGE);
    }

    public static void loginFail(String module) {
        log(module, "sdkLogin");
        GalaBaseSdkInteractionHelper.dispatchEventToAll("gala_base_sdk_login_fail", null);
    }

    /** Unpaid: the pay request is refused. */
    public static void payFail(String module) {
        log(module, "sdkPay");
        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_fail");
    }

    public static void shareFail(String module) {
        log(module, "sdkShare");
        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_share_fail", json("code", 2002, "shareWayType", module));
    }

    public static void rewardVideoFail(String module, String action) {
        log(module, action);
        GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_reward_video_event", json("action", action, "adPlatform", module));
    }

    private static String json(String k1, Object v1, String k2, Object v2) {
        JSONObject o = new JSONObject();
        try {
            o.put(k1, v1).put(k2, v2).put("message", MESSAGE);
        } catch (Exception ignored) {
        }
        return o.toString();
    }
}
