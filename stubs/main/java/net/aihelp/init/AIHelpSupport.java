// Stand-in for the AIHelp customer-support SDK (outside SaaS, not in this build): each call is logged as not available.
package net.aihelp.init;

import android.util.Log;

import net.aihelp.config.ApiConfig;
import net.aihelp.config.UserConfig;

public final class AIHelpSupport {
    private static final String TAG = "AIHelpSupport";

    private AIHelpSupport() {
    }

    public static void updateUserInfo(UserConfig config) {
        Log.w(TAG, "updateUserInfo: AIHelp not available in this build");
    }

    public static void show(ApiConfig config) {
        Log.w(TAG, "show: AIHelp not available in this build, nothing is shown");
    }
}
