// Stand-in for the Douyin game SDK module (GBSDK: attribution), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.gbsdk;

import android.content.Context;

import standin.TraceStandIn;
import standin.Unavailable;

public class DouyinGBSDKManager extends TraceStandIn {
    private static final DouyinGBSDKManager INSTANCE = new DouyinGBSDKManager();

    public static DouyinGBSDKManager getInstance() {
        return INSTANCE;
    }

    public void onAPPCreate(Context context) {
        Unavailable.log("DouyinGBSDKManager", "onAPPCreate");
    }
}
