/*
 * Opens a web payment page for one order. The pay info must be JSON, and its orderSign field
 * becomes the URL handed to WebviewActivity.launch; optString gives "" when that field is absent.
 * Only a JSON parse failure is reported to the game, as the gala_base_sdk_pay_fail event.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.baseInterface.IGalaSDKManagerWithPay;

import org.json.JSONException;
import org.json.JSONObject;

public class GalaWebPayManager implements IGalaSDKManagerWithPay {

    @Override
    public void sdkPay(final Activity activity, String payInfo) {
        try {
            JSONObject infoObj = new JSONObject(payInfo);
            String orderUrl = infoObj.optString("orderSign");
            WebviewActivity.launch(activity, orderUrl, false, true,
                    "WebPay", true, true, true,true);
        } catch (JSONException e) {
            //支付失败
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_pay_fail");
        }
    }
}
