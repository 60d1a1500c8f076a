// Stand-in for Firebase's FirebaseApp (firebase-common): named apps, each with its component runtime. initializeApp(context)
// makes the default app from the app's Firebase settings (string resources). Firebase's own content provider does that at
// process start, before the Application; Robolectric creates no manifest providers, so here getInstance() makes it on
// first ask from the process's application, and fails, as in Firebase, when there are no settings. Apps belong to the
// process's application: under Robolectric each test's new application is a new process, which starts with no apps.

package com.google.firebase;

import android.content.Context;

import com.google.firebase.components.ComponentRuntime;

import java.util.HashMap;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();
    private static Context processApplication;

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;
    private final ComponentRuntime componentRuntime;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.applicationContext = context.getApplicationContext();
        this.name = name;
        this.options = options;
        this.componentRuntime = new ComponentRuntime(this);
    }

    /** The default app, made from the app's string resources when there is none yet; null without them. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (APPS.containsKey(DEFAULT_APP_NAME)) {
            return getInstance();
        }
        FirebaseOptions options = FirebaseOptions.fromResource(context);
        if (options == null) {
            android.util.Log.w("FirebaseApp", "Default FirebaseApp failed to initialize because no default options were found");
            return null;
        }
        return initializeApp(context, options);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        forCurrentProcess();
        if (APPS.containsKey(name)) {
            throw new IllegalStateException("FirebaseApp name " + name + " already exists!");
        }
        FirebaseApp app = new FirebaseApp(context, name, options);
        APPS.put(name, app);
        return app;
    }

    public static synchronized FirebaseApp getInstance() {
        forCurrentProcess();
        FirebaseApp app = APPS.containsKey(DEFAULT_APP_NAME) ? APPS.get(DEFAULT_APP_NAME)
                : initializeApp(android.app.ActivityThread.currentApplication());
        if (app == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
        }
        return app;
    }

    private static void forCurrentProcess() {
        Context current = android.app.ActivityThread.currentApplication();
        if (current != processApplication) {
            APPS.clear();
            processApplication = current;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    public <T> T get(Class<T> type) {
        return componentRuntime.get(type);
    }
}
