/*
 * Forwards the game's analytics trace calls to the publisher SDK's analytics after the base
 * TraceFunction has handled them. call parses the JSON, pulls role and zone ids, and branches on
 * "traceType". Register, login, level-up, start-pay, pay and free-form event each map to one or
 * two VGSDKAnalytics calls. Seven other known types are only logged as unimplemented, and anything
 * else is logged as unknown. Parsing and analytics errors are caught and logged inside call, which
 * returns "".
 */
package com.rendario.galabasesdk.channel;

import android.app.Activity;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import vng.com.sdk.VGSDKAnalytics;
import vng.com.sdk.core.data.models.VGSDKAnalyticsPlatform;
import vng.com.sdk.core.data.models.VGSDKAnalyticsProvider;

/**
 * 游戏埋点处理类
 */
public class TraceFunction extends com.rendario.galabasesdk.base.functions.TraceFunction {
    /**
     * Log tag for the warnings and debug lines written by this class.
     */
    private static final String TAG = "VNG-TRACE";

    // Trace type constants
    private static final String TRACE_TYPE_REGISTER = "OnRegister";
    /**
     * These values are compared case-sensitively against the "traceType" field by handleTraceType.
     */
    private static final String TRACE_TYPE_LOGIN = "OnLogin";
    private static final String TRACE_TYPE_SET_LEVEL = "OnSetLevel";
    private static final String TRACE_TYPE_PURCHASE = "OnPurchase";
    private static final String TRACE_TYPE_USE = "OnUse";
    private static final String TRACE_TYPE_SHARE = "OnShare";
    private static final String TRACE_TYPE_REWARD = "OnReward";
    private static final String TRACE_TYPE_MISSION_BEGIN = "OnMissionBegin";
    private static final String TRACE_TYPE_MISSION_COMPLETED = "OnMissionCompleted";
    private static final String TRACE_TYPE_MISSION_FAIL = "OnMissionFail";
    private static final String TRACE_TYPE_PAY = "OnPay";
    private static final String TRACE_TYPE_START_PAY = "OnStartPay";
    private static final String TRACE_TYPE_EVENT = "OnEvent";

    // Constants
    private static final String KEY_TRACE_TYPE = "traceType";
    /**
     * Field names read from the params JSON; "traceType" is read through the key declared just
     * above.
     */
    private static final String KEY_LEVEL = "level";
    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_PRODUCT_NAME = "productName";
    private static final String KEY_CURRENCY_AMOUNT = "currencyAmount";
    private static final String KEY_CURRENCY_TYPE = "currencyType";
    private static final String KEY_ROLE_ID = "roleId";
    private static final String KEY_ROLE_NAME = "roleName";
    private static final String KEY_ZONE_ID = "zoneId";
    private static final String KEY_ZONE_NAME = "zoneName";
    private static final String KEY_EVENT_ID = "eventId";

    @Override
    public Object call(String paramsJson, Activity activity) {
        // The base call runs first, even for empty input; the blank check below only stops the
        // channel-specific forwarding.
        super.call(paramsJson, activity);
        // Null or whitespace-only input is logged and nothing is sent to analytics.
        if (paramsJson == null || paramsJson.trim().isEmpty()) {
            GalaLogManager.e(TAG, "TraceFunction call failed: data is empty");
            return "";
        }
        try {
            JSONObject data = new JSONObject(paramsJson);

            // Parse basic fields
            String traceTypeStr = data.optString(KEY_TRACE_TYPE);
            // optString returns "" for missing keys, so absent role or zone ids are passed on as
            // "" and never as null, and a missing traceType reaches the default branch.
            String roleId = data.optString(KEY_ROLE_ID);
            String roleName = data.optString(KEY_ROLE_NAME);
            String zoneId = data.optString(KEY_ZONE_ID);

            // Handle different trace types
            handleTraceType(traceTypeStr, data, roleId, roleName, zoneId);

        } catch (JSONException e) {
            // Reached for malformed JSON, and for pay traces missing currencyAmount; no analytics
            // event is sent.
            GalaLogManager.e("TraceFunction JSON parse error: ", e.toString());
        } catch (Exception e) {
            // Catches other failures, such as a non-numeric currencyAmount throwing
            // NumberFormatException.
            GalaLogManager.e("TraceFunction process error: ", e.toString());
        }
        return "";
    }

    /**
     * 处理不同类型的埋点事件
     */
    private void handleTraceType(String traceType, JSONObject data, String roleId, String roleName, String zoneId)
            throws JSONException {
        // traceType comes from optString and so is never null, which a switch on a String
        // requires.
        switch (traceType) {
            case TRACE_TYPE_REGISTER:
                handleRegisterTrace(roleId, zoneId);
                break;

            case TRACE_TYPE_LOGIN:
                handleLoginTrace(roleId, roleName);
                break;

            case TRACE_TYPE_SET_LEVEL:
                handleSetLevelTrace(data, roleId, zoneId);
                break;

            case TRACE_TYPE_PAY:
                handlePayTrace(data, roleId, zoneId);
                break;
            case TRACE_TYPE_START_PAY:
                // 开始购买时发送 mda 埋点
                handleStartPayTrace(data, roleId, zoneId);
                break;

            case TRACE_TYPE_EVENT:
                handleEventTrace(data);
                break;

            // These seven types are recognised but send nothing; they get a debug line, unlike the
            // warning logged for unknown types.
            case TRACE_TYPE_PURCHASE: case TRACE_TYPE_USE:
            case TRACE_TYPE_SHARE:
            case TRACE_TYPE_REWARD:
            case TRACE_TYPE_MISSION_BEGIN:
            case TRACE_TYPE_MISSION_COMPLETED:
            case TRACE_TYPE_MISSION_FAIL:
                GalaLogManager.d(TAG, "TraceFunction: unimplemented trace type - " + traceType);
                break;

            default:
                GalaLogManager.w(TAG, "TraceFunction: unknown trace type - " + traceType);
                break;
        }
    }

    /**
     * 处理注册事件埋点
     */
    private void handleRegisterTrace(String roleId, String zoneId) {
        // Passes role id and zone id, with null as the third argument.
        VGSDKAnalytics.nruCreateRoleSuccess(roleId, zoneId, null);
    }

    /**
     * 处理登录事件埋点
     */
    private void handleLoginTrace(String roleId, String roleName) {
        // Uses role id and role name; the zone id is not passed on for login.
        VGSDKAnalytics.miscConfigAnalytics(roleId, roleName);
    }

    /**
     * 处理设置等级事件埋点
     */
    private void handleSetLevelTrace(JSONObject data, String roleId, String zoneId) {
        // The level is forwarded as a string, "" when absent.
        String level = data.optString(KEY_LEVEL);
        VGSDKAnalytics.mdaLevelUp(roleId, zoneId, level, null);
    }

    /**
     * 处理开始支付事件埋点
     */
    private void handleStartPayTrace(JSONObject data, String roleId, String zoneId) throws JSONException {
        // Start-pay and pay share the same parsing: start-pay goes to mdaBuyItem and pay to
        // iapPurchasedItem, each with an empty extra map.
        PayTraceData payData = parsePayTraceData(data);

        VGSDKAnalytics.mdaBuyItem(roleId, zoneId, payData.productId,
                payData.productName, String.valueOf(payData.currencyAmount),
                payData.currencyType, "1", new HashMap<>());
    }

    /**
     * 处理支付事件埋点
     */
    private void handlePayTrace(JSONObject data, String roleId, String zoneId) throws JSONException {
        PayTraceData payData = parsePayTraceData(data);

        VGSDKAnalytics.iapPurchasedItem(roleId, zoneId,
                payData.productId,
                payData.productName, String.valueOf(payData.currencyAmount),
                payData.currencyType, new HashMap<>());
    }

    /**
     * 解析支付事件相关数据
     */
    private PayTraceData parsePayTraceData(JSONObject data) throws JSONException {
        String productId = data.optString(KEY_PRODUCT_ID);
        String productName = data.optString(KEY_PRODUCT_NAME);
        // Keeps the text before the first "-": "VND-abc" becomes "VND", a value with no dash stays
        // whole, and a missing key gives "".
        String currencyType = data.optString(KEY_CURRENCY_TYPE).split("-")[0];
        // getString throws JSONException when the key is absent, so a pay trace without
        // currencyAmount ends in call's catch.
        String currencyAmountStr = data.getString(KEY_CURRENCY_AMOUNT);

        // The amount is read in hundredths: "1999" becomes 19.99 and is sent as "19.99", while ""
        // becomes 0.0 and is sent as "0.0".
        double currencyAmount = currencyAmountStr != null && !currencyAmountStr.isEmpty() ? Double.parseDouble(currencyAmountStr) / 100.0 : 0.0;

        return new PayTraceData(productId, productName, currencyType, currencyAmount);
    }

    /**
     * 处理自定义事件埋点
     */
    private void handleEventTrace(JSONObject data) throws JSONException {
        // Events without an eventId are logged and dropped.
        if (!data.has(KEY_EVENT_ID)) {
            GalaLogManager.w(TAG, "TraceFunction: eventId is missing in event trace");
            return;
        }

        String eventId = data.getString(KEY_EVENT_ID);
        // Only eventId is removed, so every other field, traceType and roleId included, becomes a
        // param. For example {"traceType":"OnEvent","eventId":"x","step":3,"ok":true} gives params
        // {traceType:"OnEvent", step:3, ok:true}.
        data.remove(KEY_EVENT_ID);
        HashMap<String, Object> params = new HashMap<>();

        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = data.get(key);
            // Integer, Double and Boolean values stay typed; anything else, such as a Long, a
            // nested object or array, or JSON null, is sent as its string form.
            if (value instanceof Integer) {
                params.put(key, value);
            } else if(value instanceof Double){
                params.put(key, value);
            } else if (value instanceof Boolean) {
                params.put(key, value);
            } else {
                params.put(key, Objects.toString(value, ""));
            }
        }

        // Fallback if params is empty
        if (params.isEmpty()) {
            params.put("origin_event", eventId);
        }

        // Sent to AppsFlyer with the "af_" prefix and Facebook with "fb_", then again through
        // miscCustomEvent with the same params.
        VGSDKAnalytics.sendCustomEvent(eventId, params,
                new VGSDKAnalyticsPlatform(VGSDKAnalyticsProvider.appsFlyer, "af_"),
                new VGSDKAnalyticsPlatform(VGSDKAnalyticsProvider.facebook, "fb_"));

        VGSDKAnalytics.miscCustomEvent(eventId, params);
    }

    /**
     * 支付事件数据类
     */
    private static class PayTraceData {
        String productId;
        String productName;
        String currencyType;
        /**
         * Holds the amount already divided by 100 in parsePayTraceData.
         */
        double currencyAmount;

        PayTraceData(String productId, String productName, String currencyType, double currencyAmount) {
            this.productId = productId;
            this.productName = productName;
            this.currencyType = currencyType;
            this.currencyAmount = currencyAmount;
        }
    }
}
