// Stand-in for the AppLovin MAX ads module (reward video), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.admob;

import standin.RewardVideoStandIn;

public class AppLovinManager extends RewardVideoStandIn {
    private static final AppLovinManager INSTANCE = new AppLovinManager();

    public static AppLovinManager getInstance() {
        return INSTANCE;
    }
}
