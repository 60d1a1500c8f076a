/*
 * Reads orderId and productId from the game's JSON and starts IapHelper.pay; the purchase outcome
 * reaches the game later as events.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;
import android.util.Log;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.LogUtil;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;

import org.json.JSONObject;

public class PayFunction implements GalaSdkIFunction {

    @Override
    public Object call(String paramsJson, Activity activity) {
        // Declared outside the try so the catch can report it; it stays null if parsing fails
        // before it is read.
        String orderId = null;
        try {
            JSONObject json = new JSONObject(paramsJson);
            // optString gives "" for a missing key, so an absent id is passed on as an empty
            // string.
            orderId = json.optString("orderId");
            String productId = json.optString("productId");
            IapHelper.get().pay(orderId, productId);
        } catch (Exception e) {
            LogUtil.commitPayLog("支付异常：" + Log.getStackTraceString(e));
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_fail", orderId);
        }

        return "";
    }
}
