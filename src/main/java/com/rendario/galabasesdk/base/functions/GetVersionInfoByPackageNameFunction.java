/*
 * Looks up the versionName of an installed package by name and returns it, or "" when the name is
 * empty or the package can't be found. The lookup goes through the activity's PackageManager, so
 * on newer Android versions a package hidden from this app by package visibility rules also counts
 * as not found.
 */
package com.rendario.galabasesdk.base.functions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rendario.galabasesdk.base.interfaces.GalaSdkIFunction;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

public class GetVersionInfoByPackageNameFunction implements GalaSdkIFunction {

    @Override
    public Object call(String packageName, Activity activity) {

        String versionName = "";
        if(!packageName.isEmpty()) {
            try {
                PackageManager packageManager = activity.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                versionName = packageInfo.versionName;
                GalaLogManager.LogD("packageName: " + packageName + ", versionName: " + versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                GalaLogManager.LogE(packageName + " not Found, perhaps has no permission");
            }
        }
        return versionName;
    }
}
