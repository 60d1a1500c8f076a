/*
 * Handles the game's pay-init request. It reads "payIds" from the JSON params, splits that string
 * on the literal separator "{#}" and hands the ids to IapHelper.initPay, which reports the outcome
 * later as an event; call itself returns "" at once.
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.util.LogUtil;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class InitPayFunction implements GalaSdkIFunction {

    @Override
    public Object call(String paramsJson, Activity activity) {
        try {
            JSONObject json = new JSONObject(paramsJson);
            String allPayIds = json.optString("payIds");
            // For example, "gem1{#}gem2" gives ["gem1","gem2"]. A missing payIds yields "", which
            // splits into one empty id rather than an empty array, so length is 0 only for input
            // made of separators, such as "{#}".
            String[] productIds = allPayIds.split("\\{#\\}");
            if (productIds.length == 0) {
                LogUtil.commitPayLog("初始化支付失败，解析后 productIds 数组为空：" + paramsJson);
                GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_init_pay_fail");
            } else {
                List<String> productIdList = Arrays.asList(productIds);
                IapHelper.get().initPay(productIdList);
            }
        } catch (Exception e){
            LogUtil.commitPayLog("获取商品列表失败："+GalaLogManager.getThrowableStackTrace(e));
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_sdk_init_pay_fail");
        }
        return "";
    }

}
