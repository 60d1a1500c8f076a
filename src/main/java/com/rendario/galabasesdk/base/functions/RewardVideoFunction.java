/*
 * Dispatches reward-video ad actions to one ad manager, chosen by which provider class is present:
 * TopOn first, then AdMob, then AppLovin. With none present it returns "false" without reading the
 * request. The request's "actionName" selects init, preload, play or setting a custom string map.
 * "data" carries the preload argument or the map's JSON. Unknown actions do nothing, errors are
 * logged, and the other paths return "".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import com.rendario.galabasesdk.admob.AdMobManager;
import com.rendario.galabasesdk.admob.AppLovinManager;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.topon.TopOnManager;
import com.rendario.galabasesdk.utils.baseInterface.IGalaVideoRewardAdSdkManager;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RewardVideoFunction implements GalaSdkIFunction {
    @Override
    public Object call(String jsonData, Activity activity) {
        IGalaVideoRewardAdSdkManager iGalaVideoRewardAdSdkManager = null;

        // The check order sets priority: when both the TopOn and AdMob classes exist, AdMob is
        // never used.
        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.topon.TopOnManager")) {
            iGalaVideoRewardAdSdkManager = TopOnManager.getInstance();
        } else if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.admob.AdMobManager")) {
            iGalaVideoRewardAdSdkManager = AdMobManager.getInstance();
        } else if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.admob.AppLovinManager")) {
            iGalaVideoRewardAdSdkManager = AppLovinManager.getInstance();
        } else {
            GalaLogManager.w("", "未找到 IGalaVideoRewardAdSdkManager 接口的实现类");
            return "false";
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String actionName = jsonObject.optString("actionName");
            // "data" is a string value; for SetCustomMapForRewardVideo it must itself be JSON
            // object text, e.g. "{\"level\":\"3\"}".
            String data = jsonObject.optString("data");

            // Action names are case-sensitive, and an unmatched name makes no call and writes no
            // log.
            switch (actionName) {
                case "InitForRewardVideo":
                    iGalaVideoRewardAdSdkManager.init(activity);
                    break;
                case "PreLoadingForRewardVideo":
                    iGalaVideoRewardAdSdkManager.preLoading(activity, data);
                    break;
                case "PlayAdVideoForRewardVideo":
                    iGalaVideoRewardAdSdkManager.startPlay(activity);
                    break;
                case "SetCustomMapForRewardVideo":
                    JSONObject customMapJsonObject = new JSONObject(data);
                    Iterator<String> keys = customMapJsonObject.keys();
                    // Every value is turned into its string form by optString, so
                    // {"lvl":3,"vip":true} becomes lvl→"3", vip→"true". An empty or non-object
                    // data string makes the JSONObject constructor throw, and no map is set.
                    Map<String, String> map = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String value = customMapJsonObject.optString(key);
                        map.put(key, value);
                    }
                    iGalaVideoRewardAdSdkManager.initCustomMap(map);
                    break;
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
        return "";
    }
}
