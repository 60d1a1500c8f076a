// Stand-in for the TopOn ads module (reward video), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.topon;

import standin.RewardVideoStandIn;

public class TopOnManager extends RewardVideoStandIn {
    private static final TopOnManager INSTANCE = new TopOnManager();

    public static TopOnManager getInstance() {
        return INSTANCE;
    }
}
