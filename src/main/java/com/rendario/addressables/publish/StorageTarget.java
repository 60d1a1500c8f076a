package com.rendario.addressables.publish;

import java.io.File;

/**
 * Destination of completed bundles: a plain directory of bundle files, or Unity's cache layout
 * (bundle/version/__data).
 */
public final class StorageTarget {
    public final StorageMode mode;
    public final File root;

    public StorageTarget(StorageMode mode, File root) {
        this.mode = mode;
        this.root = root;
    }

    /** Final file of a bundle key such as "Android/ui_a.bundle". */
    public File bundleFile(String bundleKey, String contentVersion) {
        String name = bundleKey.substring(bundleKey.lastIndexOf('/') + 1);
        if (mode == StorageMode.CUSTOM_DIRECTORY) {
            return new File(root, name);
        }
        return new File(new File(new File(root, name), contentVersion), "__data");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StorageTarget && ((StorageTarget) other).mode == mode
                && ((StorageTarget) other).root.equals(root);
    }

    @Override
    public int hashCode() {
        return mode.hashCode() * 31 + root.hashCode();
    }
}
