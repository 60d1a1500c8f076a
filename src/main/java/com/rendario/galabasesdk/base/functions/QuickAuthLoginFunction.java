/*
 * Handles two kinds of quick-auth calls, told apart by whether jsonData is empty. An empty payload
 * is a query: it answers "false" when quick auth is not enabled, and otherwise calls
 * setQuickAuthDisabled and answers "true". A non-empty payload reports a login. That path needs a
 * non-null activity and the GalaQuickAuthManager class, parses the user fields and enforces uid
 * and nickname when whitelisting is on. It then initialises the manager with the activity and
 * notifies it of the login. Results are the strings "true" or "false", and every error path gives
 * "false".
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.text.TextUtils;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.quickauthlogin.GalaQuickAuthManager;
import com.rendario.galabasesdk.quickauthlogin.QuickAuthUserInfo;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QuickAuthLoginFunction implements GalaSdkIFunction {
    
    private static final String TAG = "QuickAuthLoginFunction";
    
    @Override
    public Object call(String jsonData, Activity activity) {
        GalaLogManager.d(TAG, "Quick auth login function called with data: " + jsonData);
        
        // 检查参数中的数据是否为空，用于判断是否需要授权
        if (TextUtils.isEmpty(jsonData)) {
            GalaLogManager.w(TAG, "判断是否需要授权");
            if (!GalaQuickAuthManager.getInstance().isQuickAuthEnabled()) {
                GalaLogManager.d(TAG, "Quick auth is not enabled, ignoring quick auth login");
                return "false";
            }
            GalaLogManager.d(TAG, "Quick auth is enabled, showing quick auth dialog");
            GalaQuickAuthManager.getInstance().setQuickAuthDisabled();
            return "true";
        } else if (activity == null) {
            GalaLogManager.w(TAG, "Activity is null");
            return "false";
        }
        
        // 检查GalaQuickAuthManager类是否存在
        if (!ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.quickauthlogin.GalaQuickAuthManager")) {
            GalaLogManager.d(TAG, "GalaQuickAuthManager not found, ignoring quick auth login");
            return "false";
        }
        
        try {
            // 解析JSON数据
            JSONObject jsonObject = new JSONObject(jsonData);
            
            // 解析登录成功返回参数
            String serverId = jsonObject.optString("serverId");
            String nickname = jsonObject.optString("nickname");
            String uid = jsonObject.optString("uid");
            // whitelistEnabled defaults to false, in which case an empty uid or nickname is still
            // reported as a login.
            boolean whitelistEnabled = jsonObject.optBoolean("whitelistEnabled", false);
            String authToken = jsonObject.optString("authToken");

            // uid is checked before nickname, so {"whitelistEnabled":true,"nickname":"a"} returns
            // "false" after logging the missing UID.
            if (whitelistEnabled && TextUtils.isEmpty(uid)) {
                GalaLogManager.w(TAG, "UID is required but not provided");
                return "false";
            }

            if (whitelistEnabled && TextUtils.isEmpty(nickname)) {
                GalaLogManager.w(TAG, "Nickname is required but not provided");
                return "false";
            }
            
            // 初始化GalaQuickAuthManager并通知登录成功
            GalaQuickAuthManager galaQuickAuthManager = GalaQuickAuthManager.getInstance();
            // init is called with this activity on every login report, before the notification.
            galaQuickAuthManager.init(activity);

            // optString gives "" for missing fields, so userInfo holds empty strings rather than
            // null.
            QuickAuthUserInfo userInfo = new QuickAuthUserInfo();
            userInfo.setServerId(serverId);
            userInfo.setNickname(nickname);
            userInfo.setUid(uid);
            userInfo.setWhitelistEnabled(whitelistEnabled);
            userInfo.setAuthToken(authToken);
            
            GalaLogManager.d(TAG, "Created user info: " + userInfo.toString());
            
            galaQuickAuthManager.notifyLoginSuccess(userInfo);
            GalaLogManager.d(TAG, "Successfully notified quick auth login success");
            return "true";
            
        } catch (JSONException e) {
            // Both JSON errors and any other exception fall through to the final "false".
            GalaLogManager.e(TAG, "Error parsing JSON data: " + jsonData, e);
        } catch (Exception e) {
            GalaLogManager.e(TAG, "Error calling GalaQuickAuthManager", e);
        }
        return "false";
    }
}
