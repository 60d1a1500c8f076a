/*
 * Eager singleton of the SDK's application-wide activity callbacks. It adds nothing to its base
 * class, so every callback behaves as AbstractActivityLifecycleCallbacks defines.
 */
package com.rendario.galabasesdk.utils.authorization;

import com.rendario.galabasesdk.base.AbstractActivityLifecycleCallbacks;

/**
 * The application-wide activity callbacks the SDK registers at start-up.
 */
public class GalaBaseActivityLifecycleCallbacks extends AbstractActivityLifecycleCallbacks {
    private static final GalaBaseActivityLifecycleCallbacks INSTANCE = new GalaBaseActivityLifecycleCallbacks();

    public static GalaBaseActivityLifecycleCallbacks getInstance() {
        return INSTANCE;
    }
}
