// Stand-in for AppsFlyer's AppsFlyerLib (com.appsflyer:af-android-sdk), which the registry does not serve: no attribution service here, settings are only logged.
package com.appsflyer;

import android.util.Log;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setMinTimeBetweenSessions(int seconds) {
        Log.i("AppsFlyer", "AppsFlyer not available; setMinTimeBetweenSessions(" + seconds + ") ignored");
    }
}
