/*
 * Requests one storage permission through PermissionX and hands the outcome to the listener that
 * GalaPermissionManager holds, then closes itself. The permission name arrives in the "permission"
 * intent extra during onCreate, and onStart issues the request once, guarded by isInit. Only
 * READ_EXTERNAL_STORAGE and WRITE_EXTERNAL_STORAGE lead to a request; any other or empty value
 * issues none, reports nothing and leaves the activity open. When PermissionX answers,
 * finishWithCallBack finishes the activity, takes and clears the manager's listener, then calls
 * it, or logs and exits the app through GalaBaseExitActivity.ExitApp when no listener is set.
 */
package com.rendario.galabasesdk.permission;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.rendario.galabasesdk.logmanageradapter.LogManagerHelper;
import com.rendario.galabasesdk.utils.macro.GalaContext;
import com.rendario.galabasesdk.utils.ui.FixBugUtil;
import com.rendario.galabasesdk.utils.ui.GalaBaseExitActivity;
import com.permissionx.guolindev.PermissionX;
import com.permissionx.guolindev.callback.ForwardToSettingsCallback;
import com.permissionx.guolindev.callback.RequestCallback;
import com.permissionx.guolindev.request.ForwardScope;

import java.util.List;

/**
 * 权限申请透传Activity
 */
public class GalaPermissionActivity extends FragmentActivity {

    /**
     * Read from the "permission" extra; it stays null when there is no intent or no such extra,
     * and requestPermission then returns without requesting anything.
     */
    private String permission;
    /**
     * Set on the first onStart, so later onStart calls (for example when the user comes back from
     * the app settings screen) don't start a second request for the same permission.
     */
    private boolean isInit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.e("GalaLogManager", "GalaPermissionActivity:onCreate");
        FixBugUtil.hookOrientation(this);
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            permission = intent.getStringExtra("permission");
        }
    }

    @Override
    protected void onStart() {
        Log.e("GalaLogManager", "GalaPermissionActivity:onStart");
        super.onStart();
        // 只在首次启动时申请权限
        if (!isInit) {
            isInit = true;
            // Uses the field filled in onCreate, so the extra has to be on the launching intent
            // before the activity starts.
            requestPermission(permission);
        }
    }

    private void requestPermission(String permission) {
        // Null or empty input returns here with no request, no result callback and no finish.
        if (TextUtils.isEmpty(permission)) {
            return;
        }

        final GalaPermissionActivity activity = this;
        final GalaPermissionManager galaPermissionManager = GalaPermissionManager.getInstance();

        Log.e("GalaLogManager", "GalaPermissionActivity:requestPermission");
        // Any value other than the two cases below matches neither branch and falls out of the
        // switch without a request.
        switch (permission) {
            case Manifest.permission.READ_EXTERNAL_STORAGE:
                // PermissionX calls onForwardToSettings when the denied permission can only be
                // granted from the app settings. The dialog texts come from getTextByResId, so
                // strings supplied through GalaPermissionManager.updateLanguageGroup take
                // precedence over the packaged ones.
                PermissionX.init(activity)
                        .permissions(permission)
                        .onForwardToSettings(new ForwardToSettingsCallback() {
                            @Override
                            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                String message = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_message);
                                String positiveText = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_positive_hint);
                                String negativeText = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_negative_hint);
                                scope.showForwardToSettingsDialog(deniedList, message, positiveText, negativeText);
                            }
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                // allGranted alone decides the result: PERMISSION_GRANTED (2) or
                                // PERMISSION_NOT_GRANTED (3). The granted and denied lists are not
                                // inspected.
                                if (allGranted) {
                                    finishWithCallBack(GalaPermissionManager.PERMISSION_GRANTED);
                                } else {
                                    finishWithCallBack(GalaPermissionManager.PERMISSION_NOT_GRANTED);
                                }
                            }
                        });
                break;
            // Same flow and the same storage dialog texts as the read case; only the requested
            // permission differs.
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                PermissionX.init(activity)
                        .permissions(permission)
                        .onForwardToSettings(new ForwardToSettingsCallback() {
                            @Override
                            public void onForwardToSettings(@NonNull ForwardScope scope, @NonNull List<String> deniedList) {
                                String message = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_message);
                                String positiveText = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_positive_hint);
                                String negativeText = galaPermissionManager.getTextByResId(activity, R.string.gala_base_permission_storage_dialog_forward_to_settings_negative_hint);
                                scope.showForwardToSettingsDialog(deniedList, message, positiveText, negativeText);
                            }
                        })
                        .request(new RequestCallback() {
                            @Override
                            public void onResult(boolean allGranted, @NonNull List<String> grantedList, @NonNull List<String> deniedList) {
                                if (allGranted) {
                                    finishWithCallBack(GalaPermissionManager.PERMISSION_GRANTED);
                                } else {
                                    finishWithCallBack(GalaPermissionManager.PERMISSION_NOT_GRANTED);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Takes PERMISSION_GRANTED or PERMISSION_NOT_GRANTED. finish() only schedules the close, so
     * the listener below still runs while this activity is alive.
     */
    private void finishWithCallBack(int result) {
        Log.e("GalaLogManager", "GalaPermissionActivity:finishWithCallBack");
        // 透传Activity关闭
        finish();

        // 授权结果回调
        GalaPermissionListener mCheckPermissionListener= GalaPermissionManager.getInstance().mCheckPermissionListener;
        // GalaPermissionManager的listener置空, before the result is handed on, so that a request
        // started from inside the callback keeps the listener it installs
        GalaPermissionManager.getInstance().clear();
        // With no listener, the result cannot reach any caller. It is logged at level 2 through
        // LogManagerHelper and through Log, and then the app is exited.
        if (mCheckPermissionListener != null) {
            mCheckPermissionListener.onResult(result);
        } else {
            LogManagerHelper.getInstance().log(GalaContext.mainActivityContext, 2, "GalaPermissionActivity:finishWithCallBack GalaPermissionManager.getInstance().mCheckPermissionListener is null 日志触发时间:" + System.currentTimeMillis(),GalaPermissionManager.TAG);
            Log.e("GalaLogManager", "GalaPermissionActivity:finishWithCallBack GalaPermissionManager.getInstance().mCheckPermissionListener is null");
            GalaBaseExitActivity.ExitApp(this);
        }
    }
}
