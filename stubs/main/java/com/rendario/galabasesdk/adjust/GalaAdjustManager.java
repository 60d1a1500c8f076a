// Stand-in for the Adjust module (analytics and attribution), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.adjust;

import standin.TraceStandIn;
import standin.Unavailable;

public class GalaAdjustManager extends TraceStandIn {
    /** No attribution data without the service. */
    public static String getAttribution() {
        Unavailable.log("GalaAdjustManager", "getAttribution");
        return "{}";
    }
}
