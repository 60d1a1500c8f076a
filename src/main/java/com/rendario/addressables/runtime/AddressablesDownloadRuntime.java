package com.rendario.addressables.runtime;

import android.app.Activity;

import com.rendario.addressables.background.AddressablesBackgroundController;
import com.rendario.addressables.diagnostics.AddressablesDiagnosticEvent;
import com.rendario.addressables.diagnostics.AddressablesDiagnosticSink;
import com.rendario.addressables.publish.StorageMode;
import com.rendario.addressables.publish.StorageTarget;
import com.rendario.addressables.task.AddressablesTaskController;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Entry of the download runtime: one task controller per process, its internal files under
 * files/addressables/internal, and the diagnostic sinks.
 */
public final class AddressablesDownloadRuntime {
    private static final Set<AddressablesDiagnosticSink> SINKS = new CopyOnWriteArraySet<>();
    private static AddressablesTaskController controller;

    private AddressablesDownloadRuntime() {
    }

    /** The process's controller; created on first use when create is true, otherwise null until then. */
    public static synchronized AddressablesTaskController getTaskController(Activity activity,
            boolean create) throws IOException {
        if (controller == null && create) {
            File root = new File(activity.getFilesDir(), "addressables/internal");
            if (!root.isDirectory() && !root.mkdirs()) {
                throw new IOException("cannot create " + root);
            }
            controller = new AddressablesTaskController(root);
            AddressablesBackgroundController.attach(controller);
        }
        return controller;
    }

    /** Stops every task and deletes the metadata and partial downloads; completed bundles stay. */
    public static void clearInternalCache(Activity activity) throws IOException {
        getTaskController(activity, true).clear();
    }

    /** A sink added twice is called once. */
    public static void addDiagnosticSink(AddressablesDiagnosticSink sink) {
        SINKS.add(sink);
    }

    public static void reportDiagnostic(AddressablesDiagnosticEvent event) {
        for (AddressablesDiagnosticSink sink : SINKS) {
            try {
                sink.onDiagnostic(event);
            } catch (RuntimeException ignored) {
                // A failing sink must not stop the others.
            }
        }
    }

    /** Unity's cache layout (bundle/version/__data); a relative path is taken under files/. */
    public static StorageTarget unityCacheTarget(Activity activity, File path) {
        return new StorageTarget(StorageMode.UNITY_CACHE, resolve(activity, path));
    }

    public static StorageTarget customDirectoryTarget(Activity activity, File path) {
        return new StorageTarget(StorageMode.CUSTOM_DIRECTORY, resolve(activity, path));
    }

    public static File defaultCompletedBundleRoot(Activity activity) {
        return new File(activity.getFilesDir(), "addressables/bundles");
    }

    private static File resolve(Activity activity, File path) {
        return path.isAbsolute() ? path : new File(activity.getFilesDir(), path.getPath());
    }
}
