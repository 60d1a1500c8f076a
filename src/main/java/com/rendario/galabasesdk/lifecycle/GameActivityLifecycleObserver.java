/*
 * Lifecycle observer that can also be given an SDK lifecycle observer.
 */
package com.rendario.galabasesdk.lifecycle;

public interface GameActivityLifecycleObserver extends LifecycleObserver {

    /**
     * 设置 ISdkLifecycleObserver
     */
    void setSdkLifecycleObserver(ISdkLifecycleObserver sdkLifecycleObserver);
}
