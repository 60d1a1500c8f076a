package com.rendario.galabasesdk.utils.language;

import java.util.Locale;

/**
 * The languages the game's servers and web pages know, named by their language code; NONE for any
 * other locale.
 */
public enum LanguageEnum {
    NONE, zh_CN, zh_TW, en, vi, th, id, ko, ja;

    public static LanguageEnum locale2LanguageEnum(Locale locale) {
        if (locale == null) {
            return NONE;
        }
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String country = locale.getCountry();
            boolean traditional = "Hant".equals(locale.getScript())
                    || "TW".equals(country) || "HK".equals(country) || "MO".equals(country);
            return traditional ? zh_TW : zh_CN;
        }
        // Older Android versions report Indonesian as "in".
        if ("in".equals(language)) {
            return id;
        }
        for (LanguageEnum value : values()) {
            if (value.name().equals(language)) {
                return value;
            }
        }
        return NONE;
    }
}
