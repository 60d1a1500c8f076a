/*
 * Reports whether the device uses a Wi-Fi proxy or a VPN, as string values "true" or "false" under
 * isProxy and isVpn. The caller passes the wanted keys separated by "{#}"; an empty or null string
 * asks for both, and unrecognised keys are ignored. Errors are logged and whatever was collected
 * is still returned as a JSON string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.network.NetworkUtil;

import org.json.JSONObject;

public class GetNetworkInfoFunction implements GalaSdkIFunction {
    /**
     * The accepted key names double as the output field names, so renaming one changes both the
     * request format and the response format.
     */
    private final class GalaNetWorkEnum {
        /**
         * 检查是否使用代理
         */
        private static final String IS_PROXY = "isProxy";
        /**
         * 检查是否使用VPN
         */
        private static final String IS_VPN = "isVpn";
    }

    @Override
    public Object call(String params, Activity activity) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Example: "isVpn" alone returns only the isVpn entry, while "" returns both entries.
            String[] requestArr = TextUtils.isEmpty(params) ? new String[]{GalaNetWorkEnum.IS_PROXY, GalaNetWorkEnum.IS_VPN} : params.split("\\{#\\}");
            if (requestArr != null && requestArr.length > 0) {
                for (String key : requestArr) {
                    switch (key) {
                        case GalaNetWorkEnum.IS_PROXY:
                            boolean isProxy = NetworkUtil.isWifiProxy(activity);
                            jsonObject.put(GalaNetWorkEnum.IS_PROXY, isProxy + "");
                            break;
                        case GalaNetWorkEnum.IS_VPN:
                            boolean isVPN = NetworkUtil.isVPN(activity);
                            jsonObject.put(GalaNetWorkEnum.IS_VPN, isVPN + "");
                            break;
                    }
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return jsonObject.toString();
    }
}
