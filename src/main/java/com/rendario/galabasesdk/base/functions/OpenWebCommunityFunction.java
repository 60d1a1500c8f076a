/*
 * Builds a community page URL from request and device data and launches WebviewActivity with it.
 * The base URL comes from the request's "url" key, or from the game property "webCommunityUrl"
 * when that key is empty. A fixed set of query parameters is appended: token, team, device model,
 * OS release, language, game type, account, server and nickname. The activity is then launched
 * with the fixed tag "tag_community". Errors are printed and swallowed, and the result is always
 * "".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.base.ui.webCommunity.WebviewActivity;
import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DisplayUtils;
import com.rendario.galabasesdk.utils.language.LanguageUtil;
import com.rendario.galabasesdk.utils.macro.GalaContext;

import org.json.JSONObject;

public class OpenWebCommunityFunction implements GalaSdkIFunction {

    @Override
    public Object call(String jsonData, Activity activity) {
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String url = jsonObject.optString("url");

            // Falls back to the game property only when "url" is absent or empty.
            if (TextUtils.isEmpty(url)) {
                url = FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "webCommunityUrl");
            }

            boolean followCutoutSide = jsonObject.optBoolean("followCutoutSide", false);
            String token = jsonObject.optString("token");
            String teamId = jsonObject.optString("teamId");
            String model = Build.MODEL;
            String osVersion = Build.VERSION.RELEASE;
            // Language is the string form of the enum LanguageUtil returns for this activity.
            String language = LanguageUtil.getLanguageEnum(activity).toString();
            String gameType = FileUtil.readGamePropertyInfo(GalaContext.applicationContext, "gameType");
            String accountId = jsonObject.optString("accountId");
            String serverId = jsonObject.optString("serverId");
            String nickName = jsonObject.optString("nickName");

            // Picks the separator so the appended parameters join correctly: "/c" becomes
            // "/c?token=...", while "/c?a=1" becomes "/c?a=1&token=...".
            if (!url.contains("?")) {
                url += "?";
            }else {
                url += "&";
            }
            // Values are URL-encoded; a missing field still adds its key with an empty
            // value, e.g. "&serverId=".
            url += "token=" + Uri.encode(token);
            url += "&teamId=" + Uri.encode(teamId);
            url += "&model=" + Uri.encode(model);
            url += "&osVersion=" + Uri.encode(osVersion);
            url += "&language=" + Uri.encode(language);
            url += "&gameType=" + Uri.encode(gameType);
            url += "&accountId=" + Uri.encode(accountId);
            url += "&serverId=" + Uri.encode(serverId);
            url += "&nickName=" + Uri.encode(nickName);

            // The tag is fixed, so every community launch uses the same tag whatever the input.
            String tag = "tag_community";
            // The orientation flag passed is the calling activity's current one, read at launch
            // time.
            WebviewActivity.launch(
                    activity,
                    url,
                    DisplayUtils.isLandscape(activity),
                    tag,
                    followCutoutSide
            );

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
}
