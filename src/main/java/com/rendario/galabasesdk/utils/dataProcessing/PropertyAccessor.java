/*
 * Each value type is offered in two forms, one of which takes a fallback value. hasProperty lets a
 * caller check whether a key is present before choosing a form.
 */
package com.rendario.galabasesdk.utils.dataProcessing;

/**
 * Typed reads of a properties file.
 */
public interface PropertyAccessor {
    String getString(String property);

    String getString(String property, String defaultValue);

    int getInt(String property);

    int getInt(String property, int defaultValue);

    long getLong(String property);

    long getLong(String property, long defaultValue);

    float getFloat(String property);

    float getFloat(String property, float defaultValue);

    double getDouble(String property);

    double getDouble(String property, double defaultValue);

    boolean getBoolean(String property);

    boolean getBoolean(String property, boolean defaultValue);

    /**
     * This separates a missing key from a stored value that happens to equal the default a caller
     * would pass.
     */
    boolean hasProperty(String property);
}
