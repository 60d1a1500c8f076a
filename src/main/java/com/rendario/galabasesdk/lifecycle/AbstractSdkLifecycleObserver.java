/*
 * Base SDK observer whose auto-init flag is fixed at construction, with splash-end init enabled
 * and initSdk doing nothing unless overridden.
 */
package com.rendario.galabasesdk.lifecycle;

import android.app.Activity;

/**
 * Sdk生命周期观察者
 */
public abstract class AbstractSdkLifecycleObserver extends AbstractLifecycleObserver implements ISdkLifecycleObserver {

    private boolean autoInitSdk = false;

    public AbstractSdkLifecycleObserver(boolean autoInitSdk) {
        // Replaces the false field initializer, so the flag always reflects the constructor
        // argument.
        this.autoInitSdk = autoInitSdk;
    }

    @Override
    public boolean isAutoInitSdk() {
        return autoInitSdk;
    }

    /**
     * 是否在启动页结束调用 initSdk()
     */
    @Override
    public boolean callInitSdkOnSplashEnd() {
        return true;
    }

    /**
     * 初始化SDK
     */
    @Override
    public void initSdk(Activity activity) {
    }
}
