/*
 * Starts network-state monitoring and forwards each change to the game as
 * on_base_call_back_network_state_change, with a payload of the timeout value and the network info
 * joined by {#}. A lost network, or an available one with no info, sends 0 in place of the info.
 * The start is logged through CustomFunction first, and the call returns an empty string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.network.NetworkStateManager;

public class StartNetworkMonitoringFunction implements GalaSdkIFunction {
    @Override
    public Object call(String params, Activity activity) {
        CustomFunction.call("firebase_crashlytics_log", "开始网络监听");
        NetworkStateManager.getInstance().startMonitoring(activity, new NetworkStateManager.NetworkStateCallback() {
            @Override
            public void onAvailable(int timeoutMillis, String netWorkInfo) {
                if (netWorkInfo == null) {
                    // For example a timeout of 3000 with null info sends 3000{#}0, the same
                    // payload onLost produces.
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_network_state_change", String.valueOf(timeoutMillis) + "{#}" + 0);
                } else {
                    GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_network_state_change", String.valueOf(timeoutMillis) + "{#}" + String.valueOf(netWorkInfo));
                }
            }

            @Override
            public void onLost(int timeoutMillis, String netWorkInfo) {
                GalaBaseSdkInteractionHelper.dispatchEventToGame("on_base_call_back_network_state_change", String.valueOf(timeoutMillis) + "{#}" + 0);
            }
        });
        return "";
    }
}
