// Stand-in for the TrackingIO module (Reyun attribution), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.trackingio;

import standin.TraceStandIn;

public class GalaTrackingIOManager extends TraceStandIn {
    public static void onExit() {
    }
}
