package com.rendario.galabasesdk.utils.language;

import java.util.Locale;

/**
 * The languages the game's servers know, by the name sent to them; NONE when the locale is none
 * of them.
 */
public enum LanguageEnum {
    NONE, EN, ZH_CN, ZH_TW, VI, TH, ID, MS, KO, JA;

    /**
     * Chinese goes to ZH_TW for the traditional script or the TW/HK/MO regions, else to ZH_CN;
     * other languages match by their language code.
     */
    public static LanguageEnum locale2LanguageEnum(Locale locale) {
        if (locale == null) {
            return NONE;
        }
        String language = locale.getLanguage();
        if ("zh".equals(language)) {
            String region = locale.getCountry();
            if ("Hant".equals(locale.getScript()) || "TW".equals(region) || "HK".equals(region) || "MO".equals(region)) {
                return ZH_TW;
            }
            return ZH_CN;
        }
        // Java reports Indonesian under its old code "in".
        if ("in".equals(language)) {
            return ID;
        }
        for (LanguageEnum value : values()) {
            if (value != NONE && value.name().equalsIgnoreCase(language)) {
                return value;
            }
        }
        return NONE;
    }
}
