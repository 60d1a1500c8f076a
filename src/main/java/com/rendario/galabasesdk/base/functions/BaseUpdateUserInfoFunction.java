/*
 * Receives the game's account and role details as JSON, keeps them in public static fields for
 * other SDK code, and forwards parts of them to optional modules. Only keys present in the payload
 * overwrite a field, so a partial update keeps values from earlier calls. After parsing, the
 * YiDunHTPManager role update and the AdMob user id run on every call, while the log manager,
 * Bugly, Crashlytics and Sentry updates run only when type is enterServer. Each optional module is
 * reached only after a check that its class exists. A JSONException is logged, and call always
 * returns an empty string.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;

import androidx.annotation.Keep;

import com.rendario.galabasesdk.admob.AdMobManager;
import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.bugly.GalaBuglyManager;
import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.sentry.GalaSentryManager;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.yidunhtp.YiDunHTPManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class BaseUpdateUserInfoFunction implements GalaSdkIFunction {

    /**
     * Cached class-existence results: null means not yet checked, and the first check fills the
     * field so later calls skip the lookup.
     */
    private static Boolean existsFirebaseCrashlyticsClass;
    private static Boolean existsAdMooManagerClass;
    /**
     * These values persist between calls and are shared by the whole process. Fields without an
     * initializer stay null until a payload carries their key, while the party, profession and
     * gender fields start as empty strings.
     */
    public static String sdkAccountId;
    public static String type;
    public static String zoneId;
    public static String zoneName;
    public static String roleId;
    public static String roleName;
    public static String roleLevel;
    public static String power;
    public static String vip;
    public static String balanceName;
    public static String balanceNum;
    public static String rolecTime;
    public static String channel;
    public static String partyId = "";
    public static String partyName = "";
    public static String partyRoleId = "";
    public static String partyRoleName = "";
    public static String professionId = "";
    public static String profession = "";
    public static String gender = "";

    @Override
    public Object call(String data, Activity activity) {
        try {
            // Fields are assigned in order, so if a JSONException is thrown partway, the fields
            // already set keep their new values and all module updates below are skipped.
            JSONObject jsonObject = new JSONObject(data);
            if(jsonObject.has("sdkAccountId")){
                sdkAccountId = jsonObject.getString("sdkAccountId");
            }
            if(jsonObject.has("type")){
                type = jsonObject.getString("type");
            }
            if(jsonObject.has("zoneId")){
                zoneId = jsonObject.getString("zoneId");
            }
            if(jsonObject.has("zoneName")){
                zoneName = jsonObject.getString("zoneName");
            }
            if(jsonObject.has("roleId")){
                roleId = jsonObject.getString("roleId");
                // roleId is the only value also written to shared preferences, under the key
                // "roleId" in the application context.
                SharedPreferenceManager.putString("roleId",roleId,GalaContext.applicationContext);
            }
            if(jsonObject.has("roleName")){
                roleName = jsonObject.getString("roleName");
            }
            if(jsonObject.has("roleLevel")){
                roleLevel = jsonObject.getString("roleLevel");
            }
            if(jsonObject.has("power")){
                power = jsonObject.getString("power");
            }
            if(jsonObject.has("vip")){
                vip = jsonObject.getString("vip");
            }
            if(jsonObject.has("balanceName")){
                balanceName = jsonObject.getString("balanceName");
            }
            if(jsonObject.has("balanceNum")){
                balanceNum = jsonObject.getString("balanceNum");
            }
            if(jsonObject.has("rolecTime")){
                rolecTime = jsonObject.getString("rolecTime");
            }
            if(jsonObject.has("channel")){
                channel = jsonObject.getString("channel");
            }
            if(jsonObject.has("partyId")){
                partyId = jsonObject.getString("partyId");
            }
            if(jsonObject.has("partyName")){
                partyName = jsonObject.getString("partyName");
            }
            if(jsonObject.has("partyRoleId")){
                partyRoleId = jsonObject.getString("partyRoleId");
            }
            if(jsonObject.has("partyRoleName")){
                partyRoleName = jsonObject.getString("partyRoleName");
            }
            if (jsonObject.has("professionId")) {
                professionId = jsonObject.getString("professionId");
            }
            if (jsonObject.has("profession")) {
                profession = jsonObject.getString("profession");
            }
            if (jsonObject.has("gender")) {
                gender = jsonObject.getString("gender");
            }

            // 日志管理
            if ("enterServer".equals(type)
                    && GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_logmanager_switch.name())
            ) {
                // Runs only for enterServer with the gala_base_logmanager_switch config switch on;
                // roleId, zoneId and zoneName may still hold values from an earlier call.
                LogManagerHelper.getInstance().updateUserInfo(activity, roleId, zoneId, zoneName);
            }

            // Runs for every payload type. A null sdkAccountId is passed as an empty string, while
            // the other values are passed as stored, which may be null.
            if(ClassUtil.checkIfExistsClass("com.rendario.yidunhtp.YiDunHTPManager")){
                YiDunHTPManager.getInstance().updateRoleInfo(roleId,roleName,sdkAccountId == null ? "" :sdkAccountId,zoneName, zoneId);
            }

            // enterServer gates the crash-reporting updates: Bugly gets the role id, Crashlytics
            // gets it as user id, and Sentry also gets role name and zone.
            if("enterServer".equals(type)){
                if(ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.bugly.GalaBuglyManager")){
                    // bugly
                    GalaBuglyManager.updateUserInfo(roleId);
                }

                // Firebase Crashlytics
                setUserIdToFirebaseCrashlytics(roleId);

                if(ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.sentry.GalaSentryManager")){
                    // sentry
                    GalaSentryManager.updateUserInfo(roleId, roleName, zoneId, zoneName);
                }
            }

            // 设置 AdMob set user ID
            setUserIdToAdMobManager(roleId);

        } catch (JSONException e) {
            GalaLogManager.e(e);
        }
        return  "";
    }

    /**
     * 设置user id 到firebase Crashlytics
     */
    private void setUserIdToFirebaseCrashlytics(String roleId){
        // The Crashlytics class check is done once and cached in the static field, whereas the
        // Bugly and Sentry checks above run on every call.
        if (existsFirebaseCrashlyticsClass == null) {
            existsFirebaseCrashlyticsClass = ClassUtil.checkIfExistsClass("com.google.firebase.crashlytics.FirebaseCrashlytics");
        }
        // Unboxing cannot see null here because the field was just filled if it was unset.
        if (existsFirebaseCrashlyticsClass) {
            FirebaseCrashlytics.getInstance().setUserId(roleId);
        }
    }

    /**
     * Sets the AdMob user id to the current roleId on every call, whatever the type, after a
     * one-time cached check that AdMobManager exists.
     */
    private void setUserIdToAdMobManager(String roleId){
        if (existsAdMooManagerClass == null) {
            existsAdMooManagerClass = ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.admob.AdMobManager");
        }
        if (existsAdMooManagerClass) {
            AdMobManager.getInstance().setUserId(roleId);
        }
    }
}
