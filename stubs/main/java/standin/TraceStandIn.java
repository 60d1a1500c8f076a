// Shared part of the stand-ins for the optional analytics/attribution modules (outside services this
// build does not carry): every trace call is only logged, nothing is sent anywhere.
package standin;

import android.content.Context;

import com.rendario.galabasesdk.utils.baseInterface.IGalaTraceSDKManager;

/**
 * Each of the fourteen trace calls ignores its arguments and logs under the concrete subclass's
 * simple name, such as GalaAppsFlyerManager, so even an empty subclass reports which module was
 * called.
 */
public abstract class TraceStandIn implements IGalaTraceSDKManager {
    private String name() {
        return getClass().getSimpleName();
    }

    @Override public void sdkInit(Context context, String appId, String traceChannel) { Unavailable.log(name(), "sdkInit"); }
    @Override public void onLogin(String data) { Unavailable.log(name(), "onLogin"); }
    @Override public void onRegister(String data) { Unavailable.log(name(), "onRegister"); }
    @Override public void onMissionBegin(String data) { Unavailable.log(name(), "onMissionBegin"); }
    @Override public void onMissionFail(String data) { Unavailable.log(name(), "onMissionFail"); }
    @Override public void onMissionCompleted(String data) { Unavailable.log(name(), "onMissionCompleted"); }
    @Override public void onStartPay(String data) { Unavailable.log(name(), "onStartPay"); }
    @Override public void onPurchase(String data) { Unavailable.log(name(), "onPurchase"); }
    @Override public void onPay(String data) { Unavailable.log(name(), "onPay"); }
    @Override public void onUse(String data) { Unavailable.log(name(), "onUse"); }
    @Override public void onReward(String data) { Unavailable.log(name(), "onReward"); }
    @Override public void onShare(String data) { Unavailable.log(name(), "onShare"); }
    @Override public void onSetLevel(String data) { Unavailable.log(name(), "onSetLevel"); }
    @Override public void onEvent(String data) { Unavailable.log(name(), "onEvent"); }
}
