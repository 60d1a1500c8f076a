// Stand-in for the Google AdMob ads module (reward video), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.admob;

import standin.RewardVideoStandIn;
import standin.Unavailable;

public class AdMobManager extends RewardVideoStandIn {
    private static final AdMobManager INSTANCE = new AdMobManager();

    public static AdMobManager getInstance() {
        return INSTANCE;
    }

    public void setUserId(String userId) {
        Unavailable.log("AdMobManager", "setUserId");
    }
}
