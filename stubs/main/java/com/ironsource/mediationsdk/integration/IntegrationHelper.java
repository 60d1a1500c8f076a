// Stand-in for IronSource mediation's IntegrationHelper (ad SDK, not in this build): the check is only logged.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public final class IntegrationHelper {
    private IntegrationHelper() {
    }

    public static void validateIntegration(Activity activity) {
        Log.w("IntegrationHelper", "validateIntegration: IronSource not available in this build");
    }
}
