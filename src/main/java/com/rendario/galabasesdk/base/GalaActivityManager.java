/*
 * Static relay that a host activity calls from its own lifecycle callbacks, passing each event on
 * to optional modules. The main activity context lives in GalaContext.mainActivityContext.
 * attachBaseContext or onCreate sets it, and onResume, onPause, onStop and the three-argument
 * onActivityResult read it. Most per-module work is gated either by a GalaBaseSdkConfig switch,
 * looked up with the passed activity, or by a ClassUtil check that the module class is present.
 * onResume registers the orientation listener and onPause removes the same instance, so the two
 * calls must stay paired.
 */
package com.rendario.galabasesdk.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.rendario.basesdk.kuaishoumonitorsdk.GalaKuaiShouManager;
import com.rendario.galabasesdk.base.functions.GetLocationInfoFunction;
import com.rendario.galabasesdk.base.ui.commonWeb.WebViewManager;
import com.rendario.galabasesdk.base.util.MediaFileChooser;
import com.rendario.galabasesdk.facebook.GalaFaceBookManager;
import com.rendario.galabasesdk.galalog.log.LogManager;
import com.rendario.galabasesdk.google.GalaGoogleManager;
import com.rendario.galabasesdk.line.GalaLineManager;
import com.rendario.galabasesdk.mycard.GalaMycardManager;
import com.rendario.galabasesdk.permission.GalaPermissionRequestCoordinator;
import com.rendario.galabasesdk.qq.GalaQQManager;
import com.rendario.galabasesdk.trackingio.GalaTrackingIOManager;
import com.rendario.galabasesdk.twitter.GalaTwitterManager;
import com.rendario.galabasesdk.utils.Interaction.GalaBaseSdkInteractionHelper;
import com.rendario.galabasesdk.utils.dataProcessing.ClassUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.macro.RequestCodes;
import com.rendario.galabasesdk.utils.screen.ScreenAdapterManager;
import com.rendario.galabasesdk.utils.screen.SensorOrientationChangeNotifier;
import com.rendario.galarecord.RecordManager;
import com.rendario.yidun.YiDunManager;
import com.rendario.yidunhtp.YiDunHTPManager;

public class GalaActivityManager {
    public static void attachBaseContext(Activity mainActivityContext) {
        GalaContext.mainActivityContext = mainActivityContext;
    }

    public static void onCreate(Context mainActivityContext) {

        if (mainActivityContext != null) {
            // Only a non-null, different context replaces the stored one. Passing null therefore
            // keeps whatever attachBaseContext stored earlier.
            if (mainActivityContext != GalaContext.mainActivityContext) {
                GalaContext.mainActivityContext = mainActivityContext;
            }
        }

        // A plain Context is still stored above but skips the bypass-start initialisation, which
        // needs an Activity.
        if (mainActivityContext instanceof Activity) {
            GalaBaseInitActivity.tryInitSdksOnBypassStart((Activity) mainActivityContext);
        }

        // The class-presence check keeps YiDunManager from being touched when that module is not
        // packaged.
        if (ClassUtil.checkIfExistsClass("com.rendario.yidun.YiDunManager")) {
            YiDunManager.getInstance().init(mainActivityContext);
        }

    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onStart() {
    }

    public static void onRestart() {
    }

    public static void onResume(Activity activity) {
        // With no stored context, nothing runs. Otherwise the switch is read with the passed
        // activity, but the stored context is what gets handed on.
        if (GalaContext.mainActivityContext == null) {
            return;
        }

        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_kuaishousdk_switch.name())) {
            GalaLogManager.LogD("快手开关已打开-->onResume");
            GalaKuaiShouManager.onResume((Activity) GalaContext.mainActivityContext);
        }

        ScreenAdapterManager.getInstance().onResume();
        // This adds the same static listener instance that onPause removes. On each resume,
        // orientation changes start reaching the game again.
        SensorOrientationChangeNotifier.getInstance().addListener(orientationChangelistener);
    }

    public static void onPause(Activity activity) {
        // Mirrors onResume, so a missing stored context also skips the listener removal.
        if (GalaContext.mainActivityContext == null) {
            return;
        }

        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_kuaishousdk_switch.name())) {
            GalaLogManager.LogD("快手开关已打开-->onPause");
            GalaKuaiShouManager.onPause((Activity) GalaContext.mainActivityContext);
        }

        ScreenAdapterManager.getInstance().onPause();
        SensorOrientationChangeNotifier.getInstance().remove(orientationChangelistener);
    }

    public static void onStop() {
        // The broadcast is sent only when the recording module is present. setPackage limits
        // delivery to receivers inside this app.
        if (ClassUtil.checkIfExistsClass("com.rendario.galarecord.RecordManager")) {
            if (GalaContext.mainActivityContext != null) {
                try {
                    Intent intent = new Intent("gala.lifecycle.message");
                    intent.putExtra("message", "onStop");
                    intent.setPackage(GalaContext.mainActivityContext.getPackageName());
                    GalaContext.mainActivityContext.sendBroadcast(intent);
                } catch (Exception e) {
                    GalaLogManager.e(e);
                    LogManager.platform().error(GalaLogManager.getThrowableStackTrace(e), "SendBroadcastException");
                }
            }
        }
    }

    /**
     * Unlike onResume and onPause, this does not check the stored context. Each module is gated
     * only by its switch or its class presence.
     */
    public static void onDestroy(Activity activity) {

        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name()))
            GalaGoogleManager.onDestroy();

        if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_trackingio_switch.name()))
            GalaTrackingIOManager.onExit();

        if (ClassUtil.checkIfExistsClass("com.rendario.yidunhtp.YiDunHTPManager")) {
            YiDunHTPManager.getInstance().logout();
        }

    }

    @Deprecated
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Falls back to the stored context. When that is not an Activity, null is passed on as the
        // activity.
        Activity activity = null;
        if (GalaContext.mainActivityContext instanceof Activity) {
            activity = (Activity) GalaContext.mainActivityContext;
        }
        onActivityResult(activity, requestCode, resultCode, data);
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Request code 4097 is handled only by the media file chooser, and every other handler
        // below is skipped.
        if (requestCode == 4097) {
            MediaFileChooser.chooseImageOnActivityResult(requestCode, resultCode, data);
        } else {
            // There is no early exit in this branch: every enabled module sees every other result
            // and must ignore codes it does not own.
            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_qq_switch.name()))
                GalaQQManager.onActivityResult(requestCode, resultCode, data);

            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_facebook_switch.name())) {
                // The callback manager may still be unset when Facebook has not been initialised,
                // so the result is dropped rather than dereferencing null.
                if (GalaFaceBookManager.callbackManager != null) {
                    GalaFaceBookManager.callbackManager.onActivityResult(requestCode, resultCode, data);
                }
            }

            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_google_switch.name()))
                GalaGoogleManager.onActivityResult(requestCode, resultCode, data);

            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_mycard_switch.name()))
                GalaMycardManager.onActivityResult(requestCode, resultCode, data);

            if (GalaBaseSdkConfig.getInstance().getSdkSwitch(activity, GalaBaseSdkConfig.sdkConfigNames.gala_base_twitter_switch.name()))
                GalaTwitterManager.onActivityResult(requestCode, resultCode, data);

            if (ClassUtil.checkIfExistsClass("com.rendario.galarecord.RecordManager"))
                RecordManager.getInstance().onActivityResult(requestCode, resultCode, data);

            // WebViewManager receives every result except 4097, with no switch or class check.
            WebViewManager.getInstance().onActivityResult(requestCode, resultCode, data);
            // LINE gets only its own login code, and only when its class is packaged.
            if (requestCode == RequestCodes.Activities.LOGIN_BY_LINE) {
                if (ClassUtil.checkIfExistsClass("com.rendario.galabasesdk.line.GalaLineManager"))
                    GalaLineManager.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public static void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        ScreenAdapterManager.getInstance().onMultiWindowModeChanged(isInMultiWindowMode);
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
        ScreenAdapterManager.getInstance().onWindowFocusChanged(hasFocus);
    }

    public static void onConfigurationChanged(Configuration newConfig) {
        ScreenAdapterManager.getInstance().onConfigurationChanged(newConfig);
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // The coordinator gets the first chance. Only results it does not handle fall through to
        // the fixed codes REQUEST_CODE_GET_LOCATION_INFO and RECORD_AUDIO.
        if (!GalaPermissionRequestCoordinator.getInstance().onRequestPermissionsResult(activity, requestCode, grantResults)) {
            if (requestCode == GetLocationInfoFunction.REQUEST_CODE_GET_LOCATION_INFO) {
                GetLocationInfoFunction.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            } else if (requestCode == RequestCodes.Permissions.RECORD_AUDIO && ClassUtil.checkIfExistsClass("com.rendario.galarecord.RecordManager")) {
                RecordManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Rotation is logged only. The game receives a fixed event name with an empty payload and must
     * query the orientation itself.
     */
    private static SensorOrientationChangeNotifier.Listener orientationChangelistener = new SensorOrientationChangeNotifier.Listener() {

        @Override
        public void onOrientationChange(int rotation) {
            GalaLogManager.LogD("屏幕方向改变：" + rotation);
            GalaBaseSdkInteractionHelper.dispatchEventToGame("gala_base_on_screen_orientation_change", "");
        }
    };
}
