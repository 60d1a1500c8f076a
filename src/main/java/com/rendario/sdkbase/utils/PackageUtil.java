/*
 * Reports, as one string, which package names from a caller's list are installed. The installed
 * names are gathered first. Plain or labelled matching is then chosen by whether the first entry
 * contains '='. The method returns "NIL" when nothing matches or there is no package manager.
 */
package com.rendario.sdkbase.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageUtil {
    private static final String RESULT_EMPTY = "NIL";

    public static String findInterestedPackages(Context context, String[] interestedPackageInfo) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return RESULT_EMPTY;
        }

        List<PackageInfo> packageList = packageManager.getInstalledPackages(0);
        List<String> installedPackageList = new ArrayList<>();
        for (PackageInfo pkg : packageList) {
            installedPackageList.add(pkg.packageName);
        }

        String result = "";
        if (interestedPackageInfo != null && interestedPackageInfo.length > 0) {
            // Only the first entry picks the mode. In labelled mode, later entries without '=' are
            // skipped.
            if (interestedPackageInfo[0].indexOf('=') == -1) {
                result = findInstalledPackages(installedPackageList, interestedPackageInfo);
            } else {
                result = findInstalledLabelledPackages(installedPackageList, interestedPackageInfo);
            }
        }

        if (result.isEmpty()) {
            result = RESULT_EMPTY;
        }

        return result;
    }

    private static String findInstalledPackages(List<String> installedPackageList, String[] interestedPackageInfo) {
        StringBuilder sb = new StringBuilder();
        for (String intPkg : interestedPackageInfo) {
            // Matches are joined with commas in input order: {"a","b","c"} with a and c installed
            // gives "a,c".
            if (installedPackageList.contains(intPkg)) {
                if (sb.length() != 0) {
                    sb.append(",");
                }
                sb.append(intPkg);
            }
        }

        return sb.toString();
    }

    private static String findInstalledLabelledPackages(List<String> installedPackageList, String[] interestedPackageInfo) {
        StringBuilder sb = new StringBuilder();
        for (String intPkg : interestedPackageInfo) {
            int equalMarkIndex = intPkg.indexOf('=');
            // Skips entries with nothing after '=', such as "Game=". For "Game=com.x.y" only
            // com.x.y is checked, but the whole entry is appended, with entries joined by "{*}".
            if (equalMarkIndex == -1 || equalMarkIndex >= intPkg.length() - 1) {
                continue;
            }
            if (installedPackageList.contains(intPkg.substring( equalMarkIndex + 1))) {
                if (sb.length() != 0) {
                    sb.append("{*}");
                }
                sb.append(intPkg);
            }
        }

        return sb.toString();
    }
}
