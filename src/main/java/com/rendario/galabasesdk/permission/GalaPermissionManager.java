/*
 * Singleton entry point for requesting a single permission, plus text lookup for the permission
 * UI. requestPermission settles some cases immediately: storage permissions on newer Android
 * versions, permissions the manifest doesn't declare, and permissions already held. Otherwise it
 * builds a chain (an optional CheckPermissionSwitchNode, then RequestPermissionNode) and starts
 * it. One chain runs at a time, because the static isOccupied flag is claimed under the class lock
 * and released by the wrapping listener stored in mCheckPermissionListener. GalaPermissionActivity
 * reads and clears that listener when it finishes. getTextByResId prefers entries from
 * languageGroup over packaged string resources.
 */
package com.rendario.galabasesdk.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.rendario.galabasesdk.chain.Chain;
import com.rendario.galabasesdk.chain.SimpleChain;
import com.rendario.galabasesdk.permission.nodes.CheckPermissionSwitchNode;
import com.rendario.galabasesdk.permission.nodes.RequestPermissionNode;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.permissionx.guolindev.PermissionX;

import java.util.HashMap;
import java.util.Map;

public class GalaPermissionManager {
    /**
     * Log tag passed to GalaLogManager and LogManagerHelper across this package.
     */
    public static final String TAG = "权限模块";
    // 权限申请模式
    public static final int MODE_ALL = 1;
    // 简单权限申请模式
    public static final int MODE_EASY_REQUEST_PERMISSION = 100;

    // 单例
    private static volatile GalaPermissionManager instance;
    // 申请权限的回调
    public volatile GalaPermissionListener mCheckPermissionListener = null;

    /**
     * Result codes handed to every listener in this package. GalaPermissionRequestCoordinator
     * reports with these same values.
     */
    public static final int PERMISSION_GRANTED = 2;
    public static final int PERMISSION_NOT_GRANTED = 3;
    public static final String GALA_BASE_USER_AGREEMENT_GRANTED = "GalaBase_UserAgreement_Granted";
    public static final String GALA_BASE_PERMISSION_GRANTED = "GalaBase_Permission_Granted";
    public static final String CONFIG_KEY_DEFAULT_PERMISSION_SWITCH = "default_permission_switch";
    public static final String KEY_AGREEMENTS_APPROVED = "agreements_approved";
    public static final String KEY_PERMISSION_SWITCH = "permission_switch";

    // 枚举值的取值
    public static final int MODE_ONLY_REQUEST_MANIFEST_PERMISSION = 0;
    public static final int MODE_REQUEST_MANIFEST_PERMISSION_WITH_REASON = 2;
    /**
     * shouldShowPermissionAgreement is true only for MODE_ONLY_POLICY (3). shouldShowUserAgreement
     * is true for 3 and for MODE_ONLY_USER_AGREEMENT (4).
     */
    public static final int MODE_ONLY_POLICY = 3;
    public static final int MODE_ONLY_USER_AGREEMENT = 4;


    /**
     * Static and guarded by the GalaPermissionManager class lock. It is true from the moment a
     * chain is claimed until the wrapping listener runs; while it is true, each new chain request
     * is dropped without a callback.
     */
    private static boolean isOccupied;
    /**
     * Maps a string resource entry name to replacement text. Once it is non-empty,
     * requestPermission stops adding the switch-check node.
     */
    private final Map<String, String> languageGroup = new HashMap<>();

    private GalaPermissionManager() {
    }

    /**
     * Double-checked locking. The volatile instance field makes the object built inside the lock
     * visible to threads that skip the lock.
     */
    public static GalaPermissionManager getInstance() {
        if (instance == null) {
            synchronized (GalaPermissionManager.class) {
                if (instance == null) {
                    instance = new GalaPermissionManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener is called synchronously on the early-return paths. On the chain path it is
     * called later through mCheckPermissionListener. On the occupied path it is never called.
     */
    public void requestPermission(Activity activity, String permission, GalaPermissionListener permissionListener) {
        final GalaPermissionListener originListener = permissionListener;
        Log.e("GalaLogManager", "GalaPermissionManager:requestPermission");
        // Android 10 及以上：WRITE_EXTERNAL_STORAGE 直接视为已授权
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            GalaLogManager.d(GalaPermissionManager.TAG, "WRITE_EXTERNAL_STORAGE auto-granted on Android 10+ (API " + Build.VERSION.SDK_INT + ")");
            originListener.onResult(PERMISSION_GRANTED);
            return;
        }

        // Android 13 及以上：READ_EXTERNAL_STORAGE 直接视为已授权
        if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            GalaLogManager.d(GalaPermissionManager.TAG, "READ_EXTERNAL_STORAGE auto-granted on Android 13+ (API " + Build.VERSION.SDK_INT + ")");
            originListener.onResult(PERMISSION_GRANTED);
            return;
        }

        // 检测是否在AndroidManifest中声明了该权限
        if (findPermissionInManifest(activity,permission)){
            if (!PermissionX.isGranted(activity, permission)) {
                synchronized (GalaPermissionManager.class) {
                    // A second request arriving while a chain runs returns here, and its listener
                    // gets no result at all.
                    if (isOccupied) {
                        // 如果当前请求已被占用，则忽略此次请求
                        Log.e("GalaLogManager", "GalaPermissionManager:isOccupied, skipped");
                        return;
                    }
                    // 抢占之后才能被释放
                    isOccupied = true;
                }

                // 组合节点进行申请权限的系列操作
                Chain chain = new SimpleChain();

                if (languageGroup.isEmpty()) { // 未设置多语言文本时，先加入权限开关检查节点
                    chain.addNode(new CheckPermissionSwitchNode(activity, true));
                }

                chain.addNode(new RequestPermissionNode(activity, permission));

                // 申请权限的回调
                mCheckPermissionListener = new GalaPermissionListener() {
                    @Override
                    public void onResult(int result) {
                        synchronized (GalaPermissionManager.class) {
                            isOccupied = false;
                        }
                        originListener.onResult(result);
                    }
                };
                // Started after the listener is in place, so a chain that ends at once still
                // reports its result.
                chain.start();
            } else {
                originListener.onResult(PERMISSION_GRANTED);
            }
        } else {
            originListener.onResult(PERMISSION_NOT_GRANTED);
        }
    }

    /**
     * Returns true when the package's requestedPermissions contains an exact string match. A null
     * array or any exception, such as a missing package, gives false.
     */
    public boolean findPermissionInManifest(Activity activity,String targetPermission) {
        Log.e("GalaLogManager", "GalaPermissionManager:findPermissionInManifest");
        boolean permissionFound = false;
        try {
            PackageInfo packageInfo = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
            String[] permissionArray = packageInfo.requestedPermissions;
            if (permissionArray != null) {
                for (String permission : permissionArray) {
                    //遍历每个声明的权限
                    GalaLogManager.e(TAG,"GetMediaFilesFunction find permission:" + permission);
                    if (permission.equals(targetPermission)) {
                        permissionFound = true;
                        GalaLogManager.e(TAG,"GetMediaFilesFunction find permission success");
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            GalaLogManager.e(ex);
        }
        return permissionFound;
    }

    /**
     * Only nulls the listener. isOccupied is released by the wrapper's onResult, not here.
     */
    public void clear() {
        Log.e("GalaLogManager", "GalaPermissionManager:clear");
        mCheckPermissionListener = null;
    }

    /**
     * Merges into the existing map. Keys already present are overwritten, and nothing is ever
     * removed.
     */
    public void updateLanguageGroup(Map<String, String> languageGroup) {
        this.languageGroup.putAll(languageGroup);
    }

    /**
     * Example: resId = R.string.gala_base_permission_storage_dialog_forward_to_settings_message
     * gives the key "gala_base_permission_storage_dialog_forward_to_settings_message". If
     * languageGroup has that key, its value is returned; otherwise the local string of that name
     * is returned. A null context gives "".
     */
    public String getTextByResId(Context context, int resId) {
        if (context == null) {
            return "";
        }
        Resources resources = context.getResources();
        String key = resources.getResourceEntryName(resId);
        String languageValue = languageGroup.get(key);
        if (languageValue != null) {
            return languageValue;
        }
        // Resolves by name within context's own package. getIdentifier returns 0 when the name
        // isn't found there, and getString(0) then throws Resources.NotFoundException.
        int id = resources.getIdentifier(key, "string", context.getPackageName());
        String defaultValue = context.getResources().getString(id);
        GalaLogManager.LogD(TAG + ":" + key + "->使用本地默认文本:" + defaultValue);
        return defaultValue;
    }

    public boolean shouldShowPermissionAgreement(int mode) {
        return mode == MODE_ONLY_POLICY;
    }

    public boolean shouldShowUserAgreement(int mode) {
        return mode == MODE_ONLY_POLICY || mode == MODE_ONLY_USER_AGREEMENT;
    }
}
