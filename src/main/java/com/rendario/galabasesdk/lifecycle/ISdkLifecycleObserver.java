/*
 * Contract for SDK setup: auto-init and splash-end flags plus the init hook.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;

public interface ISdkLifecycleObserver {

    boolean isAutoInitSdk();

    boolean callInitSdkOnSplashEnd();

    void initSdk(Activity activity);
}
