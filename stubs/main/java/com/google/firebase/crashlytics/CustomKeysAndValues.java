// Stand-in for Firebase Crashlytics' CustomKeysAndValues (Firebase Crashlytics, crash reporting service): keys attached to reports.

package com.google.firebase.crashlytics;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CustomKeysAndValues {
    public final Map<String, String> keysAndValues;

    private CustomKeysAndValues(Map<String, String> keysAndValues) {
        this.keysAndValues = keysAndValues;
    }

    public static class Builder {
        private final Map<String, String> map = new LinkedHashMap<>();

        public Builder putString(String key, String value) {
            map.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            map.put(key, Integer.toString(value));
            return this;
        }

        public CustomKeysAndValues build() {
            return new CustomKeysAndValues(map);
        }
    }
}
