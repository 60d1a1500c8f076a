package com.rendario.galabasesdk.utils.dataProcessing;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one preferences file that the SDK, the web pages and the game share.
 */
public class SharedPreferenceManager {
    private static final String NAME = "gala_base_sdk";
    /** Web pages' cache entries are kept under this prefix, apart from the SDK's and the game's own keys. */
    public static final String WEB_CACHE_PREFIX = "web_cache_";

    public static SharedPreferences getInstance(Context context) {
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue, Context context) {
        return getInstance(context).getString(key, defValue);
    }

    public static void putString(String key, String value, Context context) {
        getInstance(context).edit().putString(key, value).apply();
    }

    public static long getLong(String key, long defValue, Context context) {
        return getInstance(context).getLong(key, defValue);
    }

    public static void putLong(String key, long value, Context context) {
        getInstance(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue, Context context) {
        return getInstance(context).getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value, Context context) {
        getInstance(context).edit().putBoolean(key, value).apply();
    }

    public static void remove(String key, Context context) {
        getInstance(context).edit().remove(key).apply();
    }
}
