/*
 * Switches the app's launcher icon by enabling one entry in a configured list of launcher
 * activities and disabling all the others. The list is read once from the SDK property
 * gala_base_activity_array and cached in a static field that the helper methods read directly.
 * Because of this, changeIcon has to fill the list before handleComponentEnabledSettings uses it.
 * From Android 13 (TIRAMISU) the changes are applied as one batch, and if the batch fails they are
 * applied one at a time.
 */
package com.rendario.galabasesdk.utils.appinfo;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.rendario.galabasesdk.utils.dataProcessing.FileUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述：设置app 的Icon
 * 可切换的launcher activity名称以逗号分隔，配置在SDK属性 gala_base_activity_array 中；
 * 不含"."的名称会自动加上包名前缀。
 */

public class IconChangeManager {

    /**
     * -1 means no icon type has been saved yet, and changeIcon(Context) does nothing until one is.
     */
    private static volatile int currentIconType = -1;//当前Icon配置
    private static List<String> launcherActivityNameList = null;

    /**
     * Stores the type for a later changeIcon(Context) call without changing any component now.
     */
    public static void saveIconConfig(Context context, int iconType){
        currentIconType = iconType;
    }

    public static void changeIcon(Context context, int iconType) {
        if(context == null){
            return;
        }
        currentIconType = iconType;
        // This call also fills the static list that handleComponentEnabledSettings and the setters
        // read, so it must run before them.
        List<String> launcherActivityNameList = getLauncherActivityNameList(context);
        if(launcherActivityNameList == null || launcherActivityNameList.isEmpty()){
            GalaLogManager.d("IconChangeManager","未配置ICON列表");
            return;
        }

        GalaLogManager.d("IconChangeManager","launcherActivityNameList size: " +launcherActivityNameList.size());

        handleComponentEnabledSettings(context, iconType);
    }

    /**
     * 使用已保存的icon配置进行设置
     * @param context
     */
    public static void changeIcon(Context context) {
        if (currentIconType == -1){
            return;
        }
        changeIcon(context, currentIconType);
    }

    private static void handleComponentEnabledSettings(Context context, int actionType) {
        // The type is an index into the list. For example, with "MainA,MainB" the valid types are
        // 0 and 1, and type 2 is ignored.
        if (context == null || actionType < 0 || actionType > launcherActivityNameList.size() - 1) {
            return;
        }
        String curActivityName = launcherActivityNameList.get(actionType);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setComponentEnabledSettingNew(context, curActivityName);
            } else {
                setComponentEnabledSettingOld(context, curActivityName);
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        }
    }

    /**
     * Only components whose current state differs from their target are sent. For example, with
     * type 1 and the list [MainA, MainB], MainA gets DISABLED and MainB gets ENABLED.
     * DONT_KILL_APP keeps the process running while the entries change.
     */
    private static void setComponentEnabledSettingNew(Context context, String curActivityName) {
        PackageManager pm = context.getPackageManager();
        List<PackageManager.ComponentEnabledSetting> list = new ArrayList<>();
        ComponentName componentName;
        int targetState;
        for (String activityName : launcherActivityNameList) {
            componentName = getComponentName(context, activityName);
            targetState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            if (activityName.equals(curActivityName)) {
                targetState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            }
            int currentState = pm.getComponentEnabledSetting(componentName);
            if (currentState != targetState) {
                PackageManager.ComponentEnabledSetting componentEnabledSetting = new PackageManager.ComponentEnabledSetting(componentName, targetState, PackageManager.DONT_KILL_APP);
                list.add(componentEnabledSetting);
            }
        }
        if (!list.isEmpty()) {
            try {
                pm.setComponentEnabledSettings(list);
            } catch (Exception e) {
                GalaLogManager.e(e);
                //批量设置失败时降级为逐个设置
                setComponentEnabledSettingOld(context, curActivityName);
            }
        }
    }

    /**
     * The chosen entry is enabled before the others are disabled, so no step leaves every listed
     * entry disabled. A DEFAULT state does not equal ENABLED, so the state is set explicitly.
     */
    private static void setComponentEnabledSettingOld(Context context, String curActivityName) {
        PackageManager pm = context.getPackageManager();
        ComponentName componentName = getComponentName(context, curActivityName);
        if (pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            pm.setComponentEnabledSetting(componentName,PackageManager.COMPONENT_ENABLED_STATE_ENABLED,PackageManager.DONT_KILL_APP);
        }
        for (String activityName : launcherActivityNameList) {
            if (activityName.equals(curActivityName)) {
                continue;
            }
            componentName = getComponentName(context, activityName);
            if (pm.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * A name without a dot gets the package name added in front, so "MainB" becomes
     * "<package>.MainB"; a name that contains a dot is used as it is.
     */
    private static ComponentName getComponentName(Context context, String curActivityName) {
        String realActivityName = curActivityName;
        if (!curActivityName.contains(".")) {
            realActivityName = context.getPackageName() + "." + curActivityName;
        }
        return new ComponentName(context, realActivityName);
    }

    private static List<String> getLauncherActivityNameList(Context context) {
        // If the property is empty or "unknow", the field stays null and the property is read
        // again on the next call.
        if (launcherActivityNameList == null){
            String tmpActivityName = FileUtil.readSDKPropertyInfo(context,
                    "gala_base_activity_array");
            if (!TextUtils.isEmpty(tmpActivityName) && !tmpActivityName.equals("unknow")) {
                // The split does not trim, so spaces around commas stay part of the activity
                // names.
                launcherActivityNameList= new ArrayList<>(Arrays.asList(tmpActivityName.split(",")));
            }
        }
        return launcherActivityNameList;
    }
}
