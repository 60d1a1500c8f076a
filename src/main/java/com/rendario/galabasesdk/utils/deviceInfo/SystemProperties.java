/*
 * Caches system properties in a lazily created singleton, filled by running the getprop command
 * and parsing its output line by line. init must run before get or fuzzyGet return real values;
 * until then the map is empty and every lookup yields the default. Calling init again adds or
 * overwrites entries but never removes any.
 */
package com.rendario.galabasesdk.utils.deviceInfo;

import com.rendario.galabasesdk.utils.io.IoUtil;
import com.rendario.galabasesdk.utils.log.GalaLogManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemProperties {


    /*
    * 获取系统属性
    * */

    private static volatile SystemProperties sInstance;
    /**
     * Filled only by init; get and fuzzyGet read it without copying.
     */
    private final Map<String, String> map;

    private SystemProperties() {
        map = new HashMap<>();
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to threads
     * that skip the synchronized block.
     */
    public static SystemProperties getsInstance() {
        if (sInstance == null) {
            synchronized (SystemProperties.class) {
                if (sInstance == null) {
                    sInstance = new SystemProperties();
                }
            }
        }
        return sInstance;
    }

    public void init() {
        Map<String, String> map = this.map;

        // Get all system properties
        Pattern pattern = Pattern.compile("^\\[([^\\]]+)\\]: \\[([^\\]]*)\\]$");

        InputStream inputStream = null;
        BufferedReader buffer = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("getprop");
            inputStream = process.getInputStream();
            buffer = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = buffer.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.matches()) {
                    String name = matcher.group(1);
                    String value = matcher.group(2);
                    map.put(name, value);
                }
            }
        } catch (Exception e) {
            GalaLogManager.e(e);
        } finally {
            IoUtil.closeQuietly(buffer);
            IoUtil.closeQuietly(inputStream);
            if (process != null) {
                process.destroy();
            }
        }
    }

    public String get(String name, String defaultValue) {
        String value = map.get(name);
        return value == null ? defaultValue : value;
    }

    /**
     * 一个模糊get，
     * 会遍历所有属性，找到其中包含要求属性的属性
     * */
    public String fuzzyGet(String name, String defaultValue) {
        // Returns the value of the first key containing name as a substring, e.g. "model" matches
        // any key with "model" inside it. HashMap order is unspecified, so which of several
        // matches wins is not fixed.
        for (String key : map.keySet()) {
            if (key.contains(name)) {
                return get(key, defaultValue);
            }
        }
        return defaultValue;
    }



}
