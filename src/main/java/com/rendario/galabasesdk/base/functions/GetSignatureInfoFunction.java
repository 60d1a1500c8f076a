/*
 * Reads the app's signature info via SignUtils on a new thread and sends it to the game as the
 * on_base_call_back_signature_info event; the call itself returns "" at once.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.appinfo.SignUtils;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

/**
 * 获取签名信息
 */
public class GetSignatureInfoFunction implements GalaSdkIFunction {
    @Override
    public Object call(String s, final Activity activity) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_signature_info", SignUtils.getSignatureInfo(activity));
                }
            }).start();
        } catch (Exception e) {
            // Reached only if creating or starting the thread fails, and the game then gets
            // "unknown"; exceptions thrown inside run() are not caught here.
            GalaLogManager.e(e);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_signature_info", "unknown");
        }
        return "";
    }
}
