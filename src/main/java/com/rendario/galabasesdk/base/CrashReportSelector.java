/*
 * Chooses a crash-report product. When only one product is available, it is used regardless of the
 * preference; when both are, the preference decides, compared case-insensitively.
 */
package com.rendario.galabasesdk.base;

public final class CrashReportSelector {

    public static final String PREFERENCE_KEY = "crashReportProductV2";

    private CrashReportSelector() {
    }

    public static Product select(boolean buglyAvailable, boolean sentryAvailable, String preference) {
        if (buglyAvailable && sentryAvailable) {
            // Null, empty or "bugly" chooses BUGLY, and "sentry" chooses SENTRY below; any other
            // text, such as "none", yields NONE.
            if (preference == null || preference.isEmpty() || "bugly".equalsIgnoreCase(preference)) {
                return Product.BUGLY;
            }
            if ("sentry".equalsIgnoreCase(preference)) {
                return Product.SENTRY;
            }
            return Product.NONE;
        }
        if (buglyAvailable) {
            return Product.BUGLY;
        }
        if (sentryAvailable) {
            return Product.SENTRY;
        }
        return Product.NONE;
    }

    public enum Product {
        NONE,
        BUGLY,
        SENTRY
    }
}
