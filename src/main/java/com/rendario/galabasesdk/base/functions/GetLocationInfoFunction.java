/*
 * Gets the country, province and city of the device location and reports them to the game through
 * the on_base_call_back_sdk_get_location_info event, never through the return value. If
 * ACCESS_COARSE_LOCATION is declared in the manifest and granted, LocationUtil is queried at once;
 * if declared but not granted, the permission is requested and the host must forward the answer to
 * onRequestPermissionsResult. Result codes are 0 for success, 1 for a failed lookup or an
 * undeclared permission, and 1001 for a denied request.
 */
package com.rendario.galabasesdk.base.functions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.permission.GalaPermissionManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.deviceInfo.LocationUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import org.json.JSONObject;

public class GetLocationInfoFunction implements GalaSdkIFunction {
    /**
     * Sent with the permission request; the host activity should match on it before forwarding,
     * since onRequestPermissionsResult does not check requestCode.
     */
    public static final int REQUEST_CODE_GET_LOCATION_INFO = 1003;

    @Override
    public Object call(String s, Activity activity) {
        if (GalaPermissionManager.getInstance().findPermissionInManifest(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                getLocationInfo(activity);
            } else {
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_CODE_GET_LOCATION_INFO
                );
            }
        } else {
            dispatchResult(1, "获取位置信息失败", null);
        }

        return "";
    }


    /**
     * Only the last entry of grantResults decides the outcome, and an empty array counts as
     * denied. On denial the game is told code 1001 and the app's system settings page is opened so
     * the user can grant access there.
     */
    public static void onRequestPermissionsResult(final Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        boolean granted = false;
        for (int grantResult : grantResults) {
            granted = grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if (granted) {
            getLocationInfo(activity);
        } else {
            dispatchResult(1001, "用户拒绝授权", null);
            openAppLocationSettings(activity);
        }
    }

    private static void openAppLocationSettings(final Context context) {
        // Opens this app's details page in system settings; a failure to start it is only logged.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }

    private static void getLocationInfo(final Activity activity) {
        LocationUtil.getLocationInfo(activity, new LocationUtil.Callback() {
            @Override
            public void onSuccess(Address address) {
                dispatchResult(0, "", address);
            }

            @Override
            public void onFailed() {
                dispatchResult(1, "获取位置信息失败", null);
            }
        });
    }

    /**
     * data is added only when an address is known, so success gives code 0, an empty message and a
     * data object with country, province and city, while failures carry just code and message. If
     * building the JSON throws, a fixed code 1 error string is sent instead.
     */
    private static void dispatchResult(int code, String message, Address address) {
        String resJSON = "";
        JSONObject result = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            if (address != null) {
                data.put("country", address.getCountryName());
                data.put("province", address.getAdminArea());
                data.put("city", address.getLocality());

                result.put("data", data);
            }

            result.put("code", code);
            result.put("message", message);

            resJSON = result.toString();
        } catch (Exception e) {
            resJSON = "{\"code\":1,\"message\":\"异常错误\"}";
            GalaLogManager.e(e);
        }


        GalaBaseSdkInteractionHelper.dispatchEventToGame(
                "on_base_call_back_sdk_get_location_info",
                resJSON
        );
    }
}
