/*
 * Builds a JSON snapshot of device, app and identifier details for the game. The request is JSON
 * whose galaPhoneInfos field lists keys separated by "{#}"; each recognised key adds one
 * string-valued entry under the same name, and unknown keys are skipped. Identifier entries depend
 * on runtime permissions, SDK switches in GalaBaseSdkConfig, and whether the optional YiDunManager
 * and MSAManager classes are present. The object is returned as a string holding whatever was
 * added before any exception stopped the loop.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import com.rendario.galabasesdk.base.GalaBaseSdkConfig;
import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.msasdk.MSAManager;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.deviceInfo.AbScreenUtil;
import com.rendario.galabasesdk.utils.deviceInfo.DeviceInfoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.screen.ScreenInfo;
import com.rendario.yidun.YiDunManager;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDeviceSystemInfoFunction implements GalaSdkIFunction {

    @Override
    public Object call(String s, Activity activity) {
        JSONObject result = new JSONObject();
        try {
            // getString throws if galaPhoneInfos is missing, and the outer catch then leaves the
            // result as "{}".
            JSONObject data = new JSONObject(s);
            String deviceInfos = data.getString("galaPhoneInfos");
            // Example: "SysVersion{#}DevModel" splits into two keys; trailing empty pieces are
            // dropped, so a value made only of separators yields no keys and returns "{}".
            String[] infos = deviceInfos.split("\\{#\\}");

            if (infos.length == 0) {
                return result.toString();
            }

            // Keys are handled in request order, and a repeated key overwrites its earlier entry.
            // An exception not caught inside its own case ends the loop, so keys after it are
            // missing from the result.
            for (String temp : infos) {
                switch (temp) {
                    case "DeviceIdToken":
                        // Checking the class by name first avoids touching YiDunManager when that
                        // module is not packaged; in that case an empty token is reported.
                        if (ClassUtil.checkIfExistsClass("com.rendario.yidun.YiDunManager")) {
                            result.put("DeviceIdToken", YiDunManager.getInstance().getToken());
                        } else {
                            result.put("DeviceIdToken", "");
                        }
                        break;
                    // Only asks for a new token and adds nothing to the result; the token itself
                    // is read through the DeviceIdToken key.
                    case "GetDeviceIdToken":
                        if (ClassUtil.checkIfExistsClass("com.rendario.yidun.YiDunManager")) {
                            YiDunManager.getInstance().refreshToken();
                        }
                        break;
                    case "SysVersion":
                        result.put("SysVersion", android.os.Build.VERSION.RELEASE);
                        break;
                    case "DevBrand":
                        result.put("DevBrand", Build.BRAND);
                        break;
                    case "DevModel":
                        result.put("DevModel", Build.MODEL);
                        break;
                    case "CpuModel":
                        result.put("CpuModel", DeviceInfoUtil.getCpuModel());
                        break;
                    case "CPU":
                        result.put("CPU", DeviceInfoUtil.getCpuName());
                        break;
                    case "GameVersion":
                        try {
                            // versionCode is sent as a decimal string; if the package lookup fails
                            // the key is left out and the loop goes on.
                            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                            result.put("GameVersion", packageInfo.versionCode + "");
                        } catch (PackageManager.NameNotFoundException e) {
                            GalaLogManager.e(e);
                        }
                        break;
                    case "System":
                        result.put("System", "android");
                        break;
                    case "IsBand":
                        // Notch presence is sent as "true" or "false", and its height as the
                        // decimal string of whatever AbScreenUtil returns.
                        result.put("IsBand", String.valueOf(AbScreenUtil.hasNotchInScreen(activity)));
                        break;
                    case "BandHeight":
                        result.put("BandHeight", String.valueOf(AbScreenUtil.getNotchInScreenHeight(activity)));
                        break;
                    case "CameraJurisdiction":
                        result.put("CameraJurisdiction", checkCameraPermission(activity));
                        break;
                    case "Imei":
                        // Without READ_PHONE_STATE a fixed placeholder is sent instead of calling
                        // DeviceInfoUtil.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                            result.put("Imei", "000000000000000");
                        } else {
                            result.put("Imei", DeviceInfoUtil.getIMEIStatus(activity));
                        }
                        break;
                    case "SupportRePlay":
                        result.put("SupportRePlay", "false");
                        break;
                    case "GALAID":
                        result.put("GALAID", "");
                        break;
                    case "HasSimCard":
                        TelephonyManager manager = null;
                        boolean hasSimCard = false;
                        // hasSimCard stays false when the application context is not set yet, the
                        // telephony service is unavailable, or the SIM is in any state other than
                        // ready.
                        if (GalaContext.applicationContext != null) {
                            manager = (TelephonyManager) GalaContext.applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
                            if (manager != null && manager.getSimState() == TelephonyManager.SIM_STATE_READY) {
                                hasSimCard = true;
                            }
                        }
                        result.put("HasSimCard", "" + hasSimCard);
                        break;
                    case "TimeZone":
                        TimeZone curTimeZone = TimeZone.getDefault();
                        // getRawOffset is the standard offset from UTC in milliseconds, ignoring
                        // daylight saving; for UTC+8 this gives "28800000".
                        result.put("TimeZone", "" + curTimeZone.getRawOffset());
                        break;
                    case "DeviceInfoJson":
                        // Builds a nested object that is stored as a JSON string, not as a nested
                        // JSON value. androidid and an empty galaid are always included; imei,
                        // gaid and oaid appear only when their permission, switch or support check
                        // passes.
                        JSONObject deviceInfo = new JSONObject();

                        String androidId = DeviceInfoUtil.getAndroidID(activity);
                        deviceInfo.put("androidid", androidId);

                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) ==
                                PackageManager.PERMISSION_GRANTED) {
                            String imei = DeviceInfoUtil.getIMEIStatus(activity);
                            deviceInfo.put("imei", imei);
                        }

                        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity,
                                GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name())) {
                            String gaid = GalaGoogleManager.getGAID();
                            deviceInfo.put("gaid", gaid);
                        }

                        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.msasdk.MSAManager")
                                && !"".equals(MSAManager.OAID_ids)) {
                            try {
                                JSONObject oaidInfo = new JSONObject(MSAManager.OAID_ids);
                                if (oaidInfo.getBoolean("isSupport")) {
                                    deviceInfo.put("oaid", oaidInfo.getString("OAID"));
                                }
                            } catch (JSONException e) {
                                GalaLogManager.e(e);
                            }
                        }
                        deviceInfo.put("galaid", "");
                        result.put("DeviceInfoJson", deviceInfo.toString());
                        break;
                    case "CutoutPosition":
                        result.put("CutoutPosition", AbScreenUtil.getCutoutPosition(activity));
                        break;
                    // Unlike DeviceInfoJson, this key is present with "" when the module or data
                    // is missing or isSupport is false; only a parse error leaves it out.
                    case "OAID":
                        if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.msasdk.MSAManager")
                                && !"".equals(MSAManager.OAID_ids)) {
                            try {
                                JSONObject oaidInfo = new JSONObject(MSAManager.OAID_ids);
                                if (oaidInfo.getBoolean("isSupport")) {
                                    result.put("OAID", oaidInfo.getString("OAID"));
                                } else {
                                    result.put("OAID", "");
                                }
                            } catch (JSONException e) {
                                GalaLogManager.e(e);
                            }
                        } else {
                            result.put("OAID", "");
                        }
                        break;
                    case "GAID":
                        // The same Google switch gates both this key and the gaid field in
                        // DeviceInfoJson; when it is off "" is sent.
                        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity,
                                GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name())) {
                            String gaid = GalaGoogleManager.getGAID();
                            result.put("GAID", gaid);
                        } else {
                            result.put("GAID", "");
                        }
                        break;
                    case "ScreenInfo":
                        result.put("ScreenInfo", ScreenInfo.from(activity).toJson());
                        break;

                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }

        return result.toString();
    }

    /**
     * 检测相机权限
     */
    private String checkCameraPermission(Context context) {
        // Returns "true" or "false" as a string so it can go straight into the result. Apps
        // targeting API 23 or later are checked with ContextCompat; older targets go through
        // PermissionChecker, which also consults app-op state. A failed package lookup counts as
        // not granted.
        String[] permissions = new String[]{Manifest.permission.CAMERA};
        try {
            if (context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion
                    >= Build.VERSION_CODES.M) {
                //targetSdkVersion 为 6.0 及以上才用动态权限
                int permission = ContextCompat.checkSelfPermission(context, permissions[0]);
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    return "false";
                }
            } else {
                int checkResult = PermissionChecker.checkSelfPermission(context, permissions[0]);
                if (checkResult != PermissionChecker.PERMISSION_GRANTED) {
                    return "false";
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            GalaLogManager.e(e);
            return "false";
        }
        return "true";
    }
}
