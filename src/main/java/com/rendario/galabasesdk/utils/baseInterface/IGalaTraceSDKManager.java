package com.rendario.galabasesdk.utils.baseInterface;

import android.content.Context;

/**
 * A trace (analytics) SDK manager: started once after consent, then fed the game's trace events.
 */
public interface IGalaTraceSDKManager {
    void sdkInit(Context context, String appId, String traceChannel);

    void onLogin(String data);

    void onRegister(String data);

    void onMissionBegin(String data);

    void onMissionFail(String data);

    void onMissionCompleted(String data);

    void onStartPay(String data);

    void onPurchase(String data);

    void onPay(String data);

    void onUse(String data);

    void onReward(String data);

    void onShare(String data);

    void onSetLevel(String data);

    void onEvent(String data);
}
