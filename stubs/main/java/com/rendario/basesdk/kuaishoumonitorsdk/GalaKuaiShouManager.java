// Stand-in for the KuaiShou monitor module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.basesdk.kuaishoumonitorsdk;

import android.app.Activity;

import standin.TraceStandIn;

public class GalaKuaiShouManager extends TraceStandIn {
    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }
}
