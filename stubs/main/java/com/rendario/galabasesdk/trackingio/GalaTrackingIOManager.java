// Stand-in for the TrackingIO module (Reyun attribution), an optional module this build does not carry.
// It follows the activity lifecycle as the module does, and only logs each call; nothing is sent anywhere.
package com.rendario.galabasesdk.trackingio;

import android.content.Context;

import com.rendario.galabasesdk.lifecycle.AbstractLifecycleObserver;
import com.rendario.galabasesdk.utils.baseInterface.IGalaTraceSDKManager;

import standin.Unavailable;

public class GalaTrackingIOManager extends AbstractLifecycleObserver implements IGalaTraceSDKManager {
    private static final String NAME = "GalaTrackingIOManager";

    public static void onExit() {
    }

    @Override public void sdkInit(Context context, String appId, String traceChannel) { Unavailable.log(NAME, "sdkInit"); }
    @Override public void onLogin(String data) { Unavailable.log(NAME, "onLogin"); }
    @Override public void onRegister(String data) { Unavailable.log(NAME, "onRegister"); }
    @Override public void onMissionBegin(String data) { Unavailable.log(NAME, "onMissionBegin"); }
    @Override public void onMissionFail(String data) { Unavailable.log(NAME, "onMissionFail"); }
    @Override public void onMissionCompleted(String data) { Unavailable.log(NAME, "onMissionCompleted"); }
    @Override public void onStartPay(String data) { Unavailable.log(NAME, "onStartPay"); }
    @Override public void onPurchase(String data) { Unavailable.log(NAME, "onPurchase"); }
    @Override public void onPay(String data) { Unavailable.log(NAME, "onPay"); }
    @Override public void onUse(String data) { Unavailable.log(NAME, "onUse"); }
    @Override public void onReward(String data) { Unavailable.log(NAME, "onReward"); }
    @Override public void onShare(String data) { Unavailable.log(NAME, "onShare"); }
    @Override public void onSetLevel(String data) { Unavailable.log(NAME, "onSetLevel"); }
    @Override public void onEvent(String data) { Unavailable.log(NAME, "onEvent"); }
}
