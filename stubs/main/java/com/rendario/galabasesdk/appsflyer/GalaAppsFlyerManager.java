// Stand-in for the AppsFlyer module (analytics), an optional module this build does not carry.
// It logs each call and answers "not available" (see standin.Unavailable); it never fakes a success.
package com.rendario.galabasesdk.appsflyer;

import standin.TraceStandIn;

public class GalaAppsFlyerManager extends TraceStandIn {
}
