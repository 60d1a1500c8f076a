/*
 * Static helpers that gather device and app facts for the SDK: a persisted Android ID and an
 * MD5-derived device ID, model and brand, app version code, CPU name and model, battery
 * temperature and level, Bluetooth state and a Wi-Fi band label. The two identifiers are cached in
 * volatile static fields after the first lookup. The Android ID is also stored in
 * SharedPreferences, so it stays the same across launches. The other methods read system services,
 * sticky broadcasts or /proc files on every call, and several of them fall back to 0, -1, an empty
 * string or "unknown" when data is missing.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.rendario.galabasesdk.utils.dataProcessing.SharedPreferenceManager;
import com.rendario.galabasesdk.utils.dataProcessing.StringUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.UUID;

public class DeviceInfoUtil {

    public static boolean checkAndroidNotBelowN() {
        return true;
    }


    /**
     * Lazily filled caches. Volatile lets the unlocked null check in getAndroidID see a value
     * published inside the synchronized block. getDeviceId sets its cache without locking, so two
     * threads may both compute the same hash.
     */
    private volatile static String sDeviceId;
    private volatile static String sAndroidId;

    /**
     * The SharedPreferences key under which the chosen Android ID is stored and later read back.
     */
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String FALLBACK_PREFIX = "gg";

    /**
     * Hashes the Android ID with StringUtil.md5Decode32, passing false, and caches the result.
     * With a null context and an empty cache it returns null.
     */
    public static String getDeviceId(Context context) {
        if (sDeviceId == null && context != null) {
            sDeviceId = StringUtil.md5Decode32(getAndroidID(context), false);
        }
        return sDeviceId;
    }

    /**
     * 获取 Android ID：
     * <ol>
     *   <li>优先从 SharedPreferences 读取缓存（key = android_id）</li>
     *   <li>缓存无效时调用 Settings.Secure.ANDROID_ID 获取系统 ID</li>
     *   <li>校验（非空 / "null" / 全0 / 固定值 "9774d56d682e549c"）</li>
     *   <li>校验失败则生成随机兜底 "gg" + hex 并缓存</li>
     * </ol>
     * 注：不使用 MD5 哈希。
     */
    public static String getAndroidID(Context context) {
        // Double-checked locking: the outer check avoids the lock once a value exists, and the
        // inner check stops a second thread from repeating the lookup and rewriting the stored
        // value.
        if (sAndroidId == null && context != null) {
            synchronized (DeviceInfoUtil.class) {
                if (sAndroidId == null) {
                    String result = SharedPreferenceManager.getString(KEY_ANDROID_ID, "", context);
                    // A valid stored value wins even over a different system ID, so the ID never
                    // changes once saved. This includes a generated "gg" fallback, which passes
                    // isValidAndroidId.
                    if (!isValidAndroidId(result)) {
                        String sysAndroidId = null;
                        try {
                            sysAndroidId = Settings.Secure.getString(
                                    context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        } catch (Exception e) {
                            // On failure sysAndroidId stays null, which the validity check below
                            // turns into a generated fallback.
                            GalaLogManager.logE(e);
                        }

                        if (isValidAndroidId(sysAndroidId)) {
                            // Only the system value is trimmed; a stored value is used exactly as
                            // read.
                            result = sysAndroidId.trim();
                        } else {
                            result = generateFallbackId();
                            GalaLogManager.d("DeviceInfoUtil",
                                    "AndroidID 非法(system=" + sysAndroidId
                                            + "), 使用随机兜底: " + result);
                        }
                        // 持久化到 SharedPreferences（覆盖旧值或写入新值）
                        SharedPreferenceManager.putString(KEY_ANDROID_ID, result, context);
                    }
                    sAndroidId = result;
                }
            }
        }
        return sAndroidId;
    }

    /**
     * 判断 Android ID 是否合法：
     * 空 / "null" / 全0 / 固定值 "9774d56d682e549c" 均视为非法。
     */
    private static boolean isValidAndroidId(String androidId) {
        if (androidId == null) return false;
        String s = androidId.trim();
        if (s.isEmpty()) return false;
        if ("null".equalsIgnoreCase(s)) return false;
        // Rejects any string made only of '0' characters after trimming.
        if (s.matches("0+")) return false;
        if ("9774d56d682e549c".equalsIgnoreCase(s)) return false;
        return true;
    }

    /**
     * 生成随机兜底 ID：
     * "gg" + 14 位随机 hex（基于 UUID.randomUUID 低 56 bit）
     */
    private static String generateFallbackId() {
        // The mask keeps the low 56 bits, which %014x prints as exactly 14 zero-padded hex digits.
        // The result is a 16-character ID; for example, bits 0xabc give "gg00000000000abc".
        long bits = UUID.randomUUID().getLeastSignificantBits() & 0x00FFFFFFFFFFFFFFL;
        return FALLBACK_PREFIX + String.format(Locale.US, "%014x", bits);
    }

    // 获取手机已有信息唯一序列号
    public static String getIMEIStatus(Context context) {
        String deviceId = "";
        // Above Android P the method returns the fixed fifteen-zero string without touching
        // TelephonyManager. On P and below it reads tm.getDeviceId() and substitutes the same
        // string for null or empty.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            deviceId = "000000000000000";
        } else {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
            if (deviceId == null || "".equals(deviceId)) {
                deviceId = "000000000000000";
            }
        }
        return deviceId;
    }

    // 手机型号
    public static String getSystemModel() {
        return Build.MODEL;
    }

    // 手机品牌
    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    // Apk版本号
    public static int getVersionCode(Context context) {
        int verCode = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            // A NameNotFoundException is printed and leaves the result at 0.
            verCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    // 用于获取cpu型号
    public static String getCpuName() {
        try {
            // Returns the text after the first colon-plus-whitespace on the first line containing
            // "Hardware", so "Hardware\t: ABC123" gives "ABC123". Returns an empty string when
            // that line lacks the separator, no line matches, or reading fails.
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text;
            while ((text = br.readLine()) != null) {
                if (text.contains("Hardware")) {
                    String[] array = text.split(":\\s+", 2);
                    if (array.length > 1) {
                        return array[1];
                    }
                    break;
                }
            }
        } catch (Exception e) {
            Log.e("GalaLogManager", GalaLogManager.getThrowableStackTrace(e));
        }
        return "";
    }

    // 获取电池温度（读取粘性广播中的数据）
    public static int getBatteryTemperature(Context context){

        // A null receiver only fetches the last sticky ACTION_BATTERY_CHANGED intent, without
        // registering anything. A null intent means none is available, and the method returns 0.
        Intent batteryInfoIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryInfoIntent == null) {
            return 0;
        }

        // The value is returned unconverted in tenths of a degree Celsius, so 315 means 31.5 °C.
        int temperature = batteryInfoIntent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
        return temperature;

    }

    //获取实时电池电量
    public static float getBatteryLevel(Context context) {
        /**
         * 利用注册的方式获取到Battery的广播，该Intent包含了电池的状态、电量、温度等一系列信息
         */
        Intent batteryBroadcast = context.registerReceiver(null,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryBroadcast == null) {
            return -1.0f;
        }
        /**
         * 获取EXTRA_LEVEL和EXTRA_SCALE, 用EXTRA_LEVEL除上EXTRA_SCALE就能得到具体电量
         */
        int level = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_LEVEL,-1);
        int scale = batteryBroadcast.getIntExtra(BatteryManager.EXTRA_SCALE,-1);
        // The result is a fraction, not a percentage: level 45 with scale 100 gives 0.45.
        float batteryPct = level * 1.0f / scale;
        return batteryPct;
    }

    // 蓝牙状态
    public static boolean getBlueToothStatus(Context context) {
        try {
            // Returns true only when an adapter exists and is enabled. A missing adapter, a
            // disabled adapter or an exception all return false.
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                // 设备不支持蓝牙
                GalaLogManager.d("检查蓝牙状态", "设备不支持蓝牙");
            } else {

                if (!mBluetoothAdapter.isEnabled()) {
                    // 设备支持蓝牙，但是未打开
                    GalaLogManager.d("检查蓝牙状态", "蓝牙未开启");
                } else {
                    // 设备支持蓝牙,且已打开
                    GalaLogManager.d("检查蓝牙状态", "蓝牙已开启");
                    return true;
                }
            }
        } catch (Exception e) {
            GalaLogManager.e("检查蓝牙状态", "", e);
        }

        return false;
    }

    //获取wifi频率
    public static String getWifiFrequency(Context context){
        String strWifiFrequency = "";
        try{
            // Maps the connection frequency in MHz to a label. 0 gives "Unknown" and -1 gives "Not
            // connected to Wi-Fi". 2400–2499 gives "2.4GHz Wi-Fi" and 5000–5999 gives "5.0GHz
            // Wi-Fi". Any other value is divided by 1000 and shown with one decimal, so 6115 gives
            // "6.1GHz Wi-Fi". An exception leaves the result "".
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            @SuppressLint("MissingPermission") WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int frequency = wifiInfo.getFrequency();
            // 解析频率值
            if (frequency == 0) {
                // 未连接到WiFi或其他错误
                strWifiFrequency = "Unknown";
            } else if (frequency == -1) {
                // 未连接到WiFi
                strWifiFrequency = "Not connected to Wi-Fi";
            } else if (frequency >= 2400 && frequency < 2500) {
                // 2.4GHz频段
                    strWifiFrequency = "2.4GHz Wi-Fi";
            } else if (frequency >= 5000 && frequency < 6000) {
                // 5GHz频段
                strWifiFrequency = "5.0GHz Wi-Fi";
            } else {
                // 其他频率
                DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
                // Locale.US symbols keep the decimal separator a dot whatever the device locale.
                DecimalFormat df = new DecimalFormat("#0.0",dfs);
                strWifiFrequency = df.format((double) frequency / 1000) + "GHz Wi-Fi";

            }
            GalaLogManager.d("获取wifi频率",strWifiFrequency);
        }catch (Exception e){
            GalaLogManager.e("获取wifi频率","",e);
        }

        return strWifiFrequency;
    }

    // 获取CPU温度
    public static int getCPUTemperature(){
        // Returns 0 when getCpuTemperatureFinder returns null; otherwise it passes on whatever
        // getTemp reports.
        CpuUtils.CpuTemperatureResult cpuTemperatureFinder = CpuUtils.getCpuTemperatureFinder();
        int temp = 0;
        if (cpuTemperatureFinder != null){
            temp = cpuTemperatureFinder.getTemp();
        }

        return temp;
    }

    /**
     * Tries sources in order until one is non-empty: Build.SOC_MODEL on Android S and later, the
     * ro.soc.model property, a fuzzyGet lookup with "hardware.soc", Build.HARDWARE, and finally
     * the literal "unknown".
     */
    public static String getCpuModel() {
        String model = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            model = Build.SOC_MODEL;
        }
        if (TextUtils.isEmpty(model)) {
            SystemProperties systemProperties = SystemProperties.getsInstance();
            // init runs on the shared instance before every property lookup in this method.
            systemProperties.init();
            model = systemProperties.get("ro.soc.model", "");
            if (TextUtils.isEmpty(model)) {
                model = systemProperties.fuzzyGet("hardware.soc", "");
            }
        }
        if (TextUtils.isEmpty(model)) {
            model = Build.HARDWARE;
        }
        if (TextUtils.isEmpty(model)) {
            model = "unknown";
        }
        return model;
    }
}
