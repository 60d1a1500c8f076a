/*
 * Fans a game tracking event out to the tracking SDK managers stored in
 * GalaBaseSdkConfig.sdkManagerMap. The params JSON gives a traceWayType, either ALL for every
 * stored manager that implements IGalaTraceSDKManager or one channel mapped to its config key, and
 * a traceType that doTrace turns into the matching manager method, called with the raw params. A
 * global switch, read once per instance, can turn all tracking off, and a static flag can suppress
 * OnPay calls alone. OnLogin, OnStartPay and OnPay requests are also written to TraceLogManager so
 * their routing can be followed.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.Context;

import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.baseInterface.IGalaTraceSDKManager;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.TraceLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 打点API
 */
public class TraceFunction implements GalaSdkIFunction {

    /**
     * Null means the switch has not been read yet; after the first call the value is cached for
     * the life of this instance, so later changes to the property are not seen.
     */
    private Boolean traceOff = null;

    /**
     * 判断此 sdk 是否全程 trace off 状态，当配置项 gala_base_track_all_switch 为 false 时，不发送埋点（不调用各渠道的埋点SDK接口）。
     */
    private boolean isTraceOff(Context context) {
        if (traceOff == null) {
            // Only the exact string false turns tracking off; any other value, or a null from the
            // property read, keeps it on.
            traceOff = "false".equals(FileUtil.readSDKPropertyInfo(context, GalaBaseSdkConfig.sdkConfigNames.gala_base_track_all_switch.name()));
        }
        return traceOff;
    }

    @Override
    public Object call(String params, Activity activity) {
        // Logged before the off switch is checked, so calls that are dropped still leave a record.
        TraceLogManager.trace("trace", "TraceFunction called, data: " + params);

        if (isTraceOff(activity)) {
            return "";
        }
        // Both stay empty if params fails to parse, which then matches no channel, so nothing is
        // traced and nothing is logged to TraceLogManager.
        String traceWayType = "";
        String traceType = "";
        // 处理打点逻辑
        try {
            JSONObject jsonObject = new JSONObject(params);
            traceWayType = jsonObject.optString("traceWayType");
            traceType = jsonObject.optString("traceType");
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        GalaLogManager.LogI("traceWayType:" + traceWayType + " traceType:" + traceType);

        // 用来控制是否 trace
        boolean needTrace = "OnLogin".equals(traceType) || "OnStartPay".equals(traceType) || "OnPay".equals(traceType);
        // needTrace only decides whether routing is written to TraceLogManager; it does not stop
        // doTrace from running for other event types.
        if (needTrace) {
            TraceLogManager.trace("trace", "traceWayType:" + traceWayType + ", traceType:" + traceType);
        }

        try {
            Map<GalaBaseSdkConfig.sdkConfigNames, Object> sdkManagerMap = GalaBaseSdkConfig.sdkManagerMap;
            IGalaTraceSDKManager iGalaTraceSDKManager = null;
            List<String> traces = null;
            // For ALL, every map value that implements IGalaTraceSDKManager gets the event in the
            // map's iteration order, and other stored objects are skipped; key names are collected
            // only when needTrace is set.
            if ("ALL".equals(traceWayType)) {
                // traceWayType 为 ALL 时，对所有已加载的打点 Manager 执行打点
                if (needTrace) traces = new ArrayList<>();
                for (Map.Entry<GalaBaseSdkConfig.sdkConfigNames, Object> entry : sdkManagerMap.entrySet()) {
                    if (entry.getValue() instanceof IGalaTraceSDKManager) {
                        iGalaTraceSDKManager = (IGalaTraceSDKManager) entry.getValue();
                        if (needTrace) traces.add(entry.getKey().name());
                        doTrace(iGalaTraceSDKManager, traceType, params);
                    }
                }
                // traces is null when needTrace is false and empty when no stored manager
                // implements the interface; only a non-empty list is logged.
                if (traces != null && !traces.isEmpty()) {
                    TraceLogManager.trace("trace", "trace ALL: " + traces);
                }
            } else {
                switch (traceWayType) {
                    case "Firebase":
                        // The stored value is cast without an instanceof check; a value of another
                        // type throws ClassCastException, which the outer catch logs.
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_firebase_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_firebase_switch);
                        }
                        break;

                    case "AppsFlyer":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_appsflyer_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_appsflyer_switch);
                        }
                        break;
                    case "TalkingData":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_talkingdata_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_talkingdata_switch);
                        }
                        break;
                    case "TouTiao":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_toutiao_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_toutiao_switch);
                        }
                        break;
                    case "GravityEngine":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_gravity_engine_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_gravity_engine_switch);
                        }
                        break;
                    case "Facebook":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch);
                        }
                        break;
                    case "Adjust":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_adjust_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_adjust_switch);
                        }
                        break;
                    case "TrackingIO":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_trackingio_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_trackingio_switch);
                        }
                        break;
                    case "DouyinGBSDK":
                        if (sdkManagerMap.containsKey(GalaBaseSdkConfig.sdkConfigNames.gala_base_douyin_gbsdk_switch)) {
                            iGalaTraceSDKManager = (IGalaTraceSDKManager) sdkManagerMap.get(GalaBaseSdkConfig.sdkConfigNames.gala_base_douyin_gbsdk_switch);
                        }
                        break;
                    case "DataEye":
                        // DataEye 没有对应的打点 Manager
                        break;
                    // Unknown names leave the manager null, which is handled below.
                    default:
                        break;
                }
                // A channel whose SDK was not stored in the map, or an unknown name, ends here
                // without tracing; the miss is recorded only for the three logged event types.
                if (iGalaTraceSDKManager == null) {
                    if (needTrace) {
                        TraceLogManager.traceThenEnd("trace", "No IGalaTraceSDKManager matches the traceWayType: " + traceWayType);
                    }
                } else {
                    // traceWayType 为指定类型，只处理需要的
                    doTrace(iGalaTraceSDKManager, traceType, params);
                }
            }

        } catch (Exception e) {
            // Errors from the lookup or from a manager's method are swallowed here, so under ALL
            // an exception from one manager ends the loop and the managers after it receive
            // nothing.
            GalaLogManager.e(e);
            if (needTrace) {
                TraceLogManager.traceThenEnd("trace", "Exception occurs: " + e);
            }
        }
        return "";
    }

    /**
     * Maps a traceType string to the matching manager method, passing the full params JSON; an
     * unrecognised type matches no case and makes no call.
     */
    private void doTrace(IGalaTraceSDKManager iGalaTraceSDKManager, String traceType, String data) {
        switch (traceType) {
            case "OnLogin":
                iGalaTraceSDKManager.onLogin(data);
                break;
            case "OnRegister":
                iGalaTraceSDKManager.onRegister(data);
                break;
            case "OnMissionBegin":
                iGalaTraceSDKManager.onMissionBegin(data);
                break;
            case "OnMissionFail":
                iGalaTraceSDKManager.onMissionFail(data);
                break;
            case "OnMissionCompleted":
                iGalaTraceSDKManager.onMissionCompleted(data);
                break;
            case "OnStartPay":
                iGalaTraceSDKManager.onStartPay(data);
                break;
            case "OnPurchase":
                iGalaTraceSDKManager.onPurchase(data);
                break;
            case "OnPay":
                // isTraceOnPayByPlatform starts true; once it is set to false through
                // setTraceOnPayByPlatform, OnPay events are logged here but never reach any
                // manager.
                if (isTraceOnPayByPlatform) {
                    iGalaTraceSDKManager.onPay(data);
                } else {
                    GalaLogManager.LogI("TraceFunction 不处理 onPay 打点");
                }
                break;
            case "OnUse":
                iGalaTraceSDKManager.onUse(data);
                break;
            case "OnReward":
                iGalaTraceSDKManager.onReward(data);
                break;
            case "OnShare":
                iGalaTraceSDKManager.onShare(data);
                break;
            case "OnSetLevel":
                iGalaTraceSDKManager.onSetLevel(data);
                break;
            case "OnEvent":
                iGalaTraceSDKManager.onEvent(data);
                break;
        }
    }

    /**
     * 设置 OnPay 打点时是否调用各渠道的 onPay
     */
    private static volatile boolean isTraceOnPayByPlatform = true;

    /**
     * Static and written to a volatile field, so the choice applies to every TraceFunction
     * instance and is seen by calls on other threads.
     */
    public static void setTraceOnPayByPlatform(boolean traceOnPayByPlatform) {
        isTraceOnPayByPlatform = traceOnPayByPlatform;
    }

}
