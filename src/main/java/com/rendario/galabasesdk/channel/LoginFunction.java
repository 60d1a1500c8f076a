/*
 * Starts the publisher SDK's auto login on the UI thread and reports the result to the game as
 * events, while call returns "" right away. On success the game gets JSON with userID, sessionID
 * and the fixed channel name "VNGGAMES". A failure, or a JSON error while building that payload,
 * sends the login-fail event with no payload.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

import vng.com.sdk.PASS;
import vng.com.sdk.core.data.models.UserInfo;
import vng.com.sdk.core.interfaces.LoginListener;

public class LoginFunction implements GalaSdkIFunction {

    @Override
    public Object call(String paramsJson, Activity activity) {
        // Posted with runOnUiThread so autoLogin runs on the main thread whatever thread call is
        // invoked from.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                sdkLogin(activity);
            }
        });
        return "";
    }

    private void sdkLogin(Activity activity) {
        PASS.autoLogin(new LoginListener() {
            @Override
            public void onSuccess(UserInfo userInfo) {
                JSONObject vgBaseAuthenticationTokenJson = new JSONObject();
                try {
                    vgBaseAuthenticationTokenJson.put("userID", userInfo.userId);
                    vgBaseAuthenticationTokenJson.put("sessionID", userInfo.sessionId);
                    vgBaseAuthenticationTokenJson.put("sdkChannelName", "VNGGAMES");
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_login_success", vgBaseAuthenticationTokenJson.toString());
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_login_fail");
                }
            }

            @Override
            public void onFail(Error error) {
                // The error is only logged; none of its detail is forwarded to the game.
                GalaLogManager.e(error);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_login_fail");
            }
        });
    }
}
