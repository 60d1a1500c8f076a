// Stand-in for the GravityEngine module (analytics and attribution), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.gravityengine;

import standin.TraceStandIn;
import standin.Unavailable;

public class GalaGravityEngineManager extends TraceStandIn {
    /** No attribution data without the service. */
    public static String getAttribution() {
        Unavailable.log("GalaGravityEngineManager", "getAttribution");
        return "{}";
    }
}
