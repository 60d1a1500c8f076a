package com.rendario.addressables.publish;

/** Where completed bundles are written. */
public enum StorageMode {
    CUSTOM_DIRECTORY,
    UNITY_CACHE
}
