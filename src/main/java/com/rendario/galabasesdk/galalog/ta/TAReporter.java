/*
 * Builder for a platform TA event. Chained setters fill one JSONObject under eventName and ext,
 * and commit hands that object to TAManager's singleton.
 */
package com.rendario.galabasesdk.galalog.ta;

import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 平台 TA 打点：事件名与扩展信息，commit 时交给 TAManager
 */
public class TAReporter {

    private final JSONObject jsonObject = new JSONObject();

    public TAReporter eventName(String eventName) {
        return put("eventName", eventName);
    }

    public TAReporter ext(String ext) {
        return put("ext", ext);
    }

    /**
     * A JSONException is logged and the builder is still returned, so the chain never breaks; the
     * failed key is simply absent.
     */
    private TAReporter put(String key, String value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            GalaLogManager.e(TAManager.TAG, "打点参数异常", e);
        }
        return this;
    }

    public void commit() {
        TAManager.getInstance().log(jsonObject);
    }
}
