/*
 * Reports which packages listed in the asset file interested_packages.txt are installed on the
 * device. Each asset line has the form "appName=packageName". The lines are loaded into a map
 * keyed by package name, and the installed package list is then checked against that map. Matches
 * are joined as "appName=packageName" pairs separated by "{*}", and "NIL" is returned when nothing
 * matches or nothing can be read.
 */
package com.rendario.galabasesdk.utils.appinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.util.Log;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;
import com.rendario.galabasesdk.utils.log.LogHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;

public class PackageCatchHelper {
    private static final String TAG = "PackageCatchHelper";
    private static final String RESULT_EMPTY = "NIL";

    public static String start(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return RESULT_EMPTY;
        }
        StringBuilder resultSb = new StringBuilder();
        AssetManager assets = context.getAssets();
        if (assets != null) {
            InputStream in = null;
            BufferedReader reader = null;
            // Keyed by package name, so if a package appears on more than one line, the last line
            // wins.
            HashMap<String, String> map = new HashMap<>();
            long completeInfo = System.currentTimeMillis();
            try {
                in = assets.open("interested_packages.txt");
                reader = new BufferedReader(new InputStreamReader(in));
                String line;
                while ((line = reader.readLine()) != null) {
                    int index = line.indexOf('=');
                    // A line needs an '=' that is not its last character, and it is split at the
                    // first '='. For example, "Foo=com.a.foo" maps com.a.foo to Foo, while "Foo="
                    // and lines without an '=' are skipped.
                    if (index != -1 && index < line.length() - 1) {
                        String appName = line.substring(0, index);
                        String packageName = line.substring(index + 1);
                        map.put(packageName, appName);
                    }
                }

                List<PackageInfo> list = packageManager.getInstalledPackages(0);
                for (PackageInfo packageInfo : list) {
                    String packageName = packageInfo.packageName;
                    String appName = map.get(packageName);
                    if (appName != null) {
                        // The separator goes only between entries. For example, two matches give
                        // "Foo=com.a.foo{*}Bar=com.b.bar".
                        if (resultSb.length() != 0) {
                            resultSb.append("{*}");
                        }
                        resultSb.append(appName).append('=').append(packageName);
                    }
                }
            } catch (Exception e) {
                GalaLogManager.e(e);
                LogHelper.error("竞品包名列表获取失败：" + Log.getStackTraceString(e), "竞品");
            } finally {
                IoUtil.closeQuietly(in);
                IoUtil.closeQuietly(reader);
            }
            
            GalaLogManager.i(TAG, "cost : " + (System.currentTimeMillis() - completeInfo) + "ms");
        }

        // No matches, a null AssetManager, or a failure before the first match all give
        // RESULT_EMPTY.
        return resultSb.length() == 0 ? RESULT_EMPTY : resultSb.toString();
    }
}
