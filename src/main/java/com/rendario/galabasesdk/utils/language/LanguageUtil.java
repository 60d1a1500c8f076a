/*
 * Reads the first locale of the context's current configuration and maps it to a LanguageEnum,
 * which is NONE for unsupported languages.
 */
package com.rendario.galabasesdk.utils.language;

import android.content.Context;

import java.util.Locale;

/**
 * The system language.
 */
public class LanguageUtil {
    public static Locale getSystemLocale(Context context) {
        // Index 0 is the user's top preferred locale. getLocales() needs API 24.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    public static LanguageEnum getLanguageEnum(Context context) {
        return LanguageEnum.locale2LanguageEnum(getSystemLocale(context));
    }
}
